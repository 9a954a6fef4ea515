/*
 * Shows a list of video files in a RecyclerView and narrows it by a case-insensitive name search.
 * setFavouriteFiles loads the full list into unfilteredFiles and files together. The filter builds
 * a subset from unfilteredFiles, and publishResults swaps that subset into files, which every
 * bind, count and click reads. A row tap hands files and the tapped index to PlaybackConstants
 * before starting the player, so playback follows the filtered list. A favourite tap reports the
 * item and its filtered position to favouriteClickListener.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.FavouriteClickListener
import app.options.PlaybackConstants
import com.bumptech.glide.Glide
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import java.util.Locale

class FilterableFilesAdapter(
    private val context: Context,
    val favouriteClickListener: FavouriteClickListener
) : RecyclerView.Adapter<FilterableFilesAdapter.FileViewHolder>(), Filterable {

     /**
      * files is what is displayed and unfilteredFiles is the full source list.
      */
     var files: ArrayList<FilesModel> = ArrayList()
     var unfilteredFiles: ArrayList<FilesModel> = ArrayList()


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {


        val uri = Uri.parse(files[position].videoUri)
        if (uri!=null) {
            Glide.with(context)
                .load(Uri.parse(files[position].videoUri))
                .into(holder.thumbnailView)
        }else{
            Glide.with(context)
                .load(files[position].storagePath)
                .into(holder.thumbnailView)
        }

        holder.nameView.text = files[position].displayName
        holder.dateView.text = files[position].date
        holder.sizeView.text = files[position].size
        holder.durationView.text = files[position].duration
        // Both visibilities are set on every bind because holders are recycled; a holder reused
        // from another row would otherwise keep whatever visibility it had before.
        holder.lockView.visibility=View.GONE
        holder.favView.visibility=View.VISIBLE
        // The Intent carries no extras, so the list and start index travel through the shared
        // PlaybackConstants object, which is filled before startActivity. The listener captures
        // this bind's position, and playlist gets the filtered list. For example, if a search
        // leaves [a, c], tapping row 1 sets currentIndex 1 and plays c.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            PlaybackConstants.apply {
                this.playlist = this@FilterableFilesAdapter.files
                this.currentIndex = position
                this.videoUrl = ""
            }
            context.startActivity(intent)

        }

    }

    override fun getItemCount(): Int {
        return files.size
    }

    /**
     * The parent is passed so the row gets its layout params. attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_layout_private_files, parent, false)
        return FileViewHolder(view)
    }



    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults? {
                val filteredFiles: ArrayList<FilesModel>
                val searchString = charSequence.toString()

                // An empty query publishes the unfilteredFiles instance itself, so files and
                // unfilteredFiles become the same list again, as they are after setFavouriteFiles.
                filteredFiles = if (searchString.isEmpty()) {
                    this@FilterableFilesAdapter.unfilteredFiles
                } else {
                    val matches = ArrayList<FilesModel>()
                    // Search the complete list, not the result of the previous query
                    val allFiles = this@FilterableFilesAdapter.unfilteredFiles
                    for (i in allFiles.indices) {
                        // Both sides are lowercased with Locale.ROOT, so the query "Cat" matches
                        // "my cat.mp4" but not "dog.mp4". displayName must be non-null, or the !!
                        // throws on the filter thread.
                        val fileName = allFiles[i].displayName!!.lowercase(Locale.ROOT)
                        val query = searchString.lowercase(Locale.ROOT)

                        if (fileName.contains(query)) {
                            matches.add(allFiles[i])
                        }
                    }
                    matches
                }

                // The adapter's files are assigned only in publishResults, on the main thread.
                return FilterResults().apply {
                    values = filteredFiles
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // performFiltering always stores an ArrayList in values, which is what makes this
                // cast hold. notifyDataSetChanged redraws every row because no per-row diff is
                // computed.
                files = filterResults?.values as ArrayList<FilesModel>
                notifyDataSetChanged()
            }
        }
    }


    /**
     * After this call files and unfilteredFiles are the same instance, so clearing or adding to one
     * changes the other.
     */
    fun setFavouriteFiles(favouriteFileList: List<FilesModel>) {
        try {
            // A new list, so a filter still reading the old one on its thread is not changed under it.
            files = ArrayList(favouriteFileList)
           unfilteredFiles = this.files
            notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Looks up each row view once, when the holder is created; onBindViewHolder only fills them.
     * The favourite listener set in init reads files at tap time, so it follows a new filter
     * result without a rebind.
     */
    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById(R.id.imgFile_private)
        val lockView: ImageView = itemView.findViewById(R.id.imglock_private)
        val favView:ImageView=itemView.findViewById(R.id.imgfav_item)
        val nameView: TextView = itemView.findViewById(R.id.tvVideoName_private)
        val durationView: TextView = itemView.findViewById(R.id.tvDuration_private)
        val dateView: TextView = itemView.findViewById(R.id.tvDate_private)
        val sizeView: TextView = itemView.findViewById(R.id.tvVideoSize_private)

        init {
            favView.setOnClickListener {
                // The row is looked up in the filtered list, so the index matches what the user
                // tapped; a row without a position (layout pending) ignores the tap.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    favouriteClickListener.onFavouriteClick(files[adapterPosition], adapterPosition)
            }
        }
    }
}
