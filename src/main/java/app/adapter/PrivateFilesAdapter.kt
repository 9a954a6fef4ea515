/*
 * Shows a caller-supplied video list in a RecyclerView, and updateFiles swaps in a new list and
 * redraws every row. A row tap passes the current list and the tapped index to PlaybackConstants
 * and starts the player. A tap on the favourite icon reports the item and its position to
 * favouriteClickListener.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.FavouriteClickListener
import app.options.PlaybackConstants
import com.bumptech.glide.Glide
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity

class PrivateFilesAdapter(
    private var files: List<FilesModel>,
    private val context: Context,
    val favouriteClickListener: FavouriteClickListener
) : RecyclerView.Adapter<PrivateFilesAdapter.PrivateFileViewHolder>() {

    /**
     * The new list is stored by reference rather than copied. notifyDataSetChanged is needed
     * because the adapter cannot tell which rows changed; without it the RecyclerView keeps
     * showing the old rows.
     */
    fun updateFiles(filterdNames: List<FilesModel>) {
        files = filterdNames
        notifyDataSetChanged()
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PrivateFileViewHolder, position: Int) {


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
        holder.lockView.visibility=View.GONE
        holder.favView.visibility=View.VISIBLE
        // The Intent has no extras, so the player's list and start index go through the shared
        // PlaybackConstants object, which is set before startActivity. For files [a, b, c],
        // tapping row 2 sets currentIndex 2, with the whole list as playlist.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            PlaybackConstants.apply {
                this.playlist = this@PrivateFilesAdapter.files
                this.currentIndex = position
                // An empty stream URL tells the player this is a local list, not a stream.
                this.videoUrl = ""
            }
            context.startActivity(intent)

        }

    }








    override fun getItemCount(): Int {
        return files.size
    }








    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivateFileViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_layout_private_files, parent, false)

        return PrivateFileViewHolder(view)
    }

    /**
     * Finds each row view once per holder. The favourite listener reads files when tapped, so
     * after updateFiles it uses the new list even before the row is rebound.
     */
    inner class PrivateFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById(R.id.imgFile_private)
        val lockView: ImageView = itemView.findViewById(R.id.imglock_private)
        val favView:ImageView=itemView.findViewById(R.id.imgfav_item)
        val nameView: TextView = itemView.findViewById(R.id.tvVideoName_private)
        val durationView: TextView = itemView.findViewById(R.id.tvDuration_private)
        val dateView: TextView = itemView.findViewById(R.id.tvDate_private)
        val sizeView: TextView = itemView.findViewById(R.id.tvVideoSize_private)

        init {
            favView.setOnClickListener {
                // adapterPosition is -1 while a layout is pending, so a tap at that moment is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    favouriteClickListener.onFavouriteClick(files[adapterPosition], adapterPosition)
            }
        }
    }
}
