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
import com.bumptech.glide.Glide
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import app.options.FileItemClickListener
import app.options.PlaybackConstants
import java.util.Locale

/**
 * Same rows and click behaviour as FileListAdapter, plus filtering of the shown list by display
 * name.
 */
class FilterableFileListAdapter(
    private val context: Context,
    val optionMenuListener: FileItemClickListener
) :
    RecyclerView.Adapter<FilterableFileListAdapter.FilterableFileViewHolder>(), Filterable {

    /**
     * files is the list that is shown and counted. unfilteredFiles keeps the list set by
     * replaceFiles, so that an empty query can bring it back.
     */
    var files: ArrayList<FilesModel> = ArrayList()
    var unfilteredFiles: ArrayList<FilesModel> = ArrayList()
        private set

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FilterableFileViewHolder, position: Int) {
        if (Uri.parse(files[position].videoUri) != null) {
            Glide.with(context).load(Uri.parse(files[position].videoUri)).into(holder.thumbnail)
        } else {
            Glide.with(context).load(files[position].storagePath).into(holder.thumbnail)
        }

        holder.nameText.text = files[position].displayName
        holder.dateText.text = files[position].date
        holder.sizeText.text = files[position].size
        holder.durationText.text = files[position].duration

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                context.startActivity(
                    Intent(
                        context,
                        VideoPlayerActivity::class.java
                    ).putExtra(
                        PlaybackConstants.extraKey,
                        PlaybackConstants.extraKey
                    ).apply {
                        PlaybackConstants.playlist = files
                        PlaybackConstants.currentIndex = position
                        PlaybackConstants.videoUrl = ""
                    })
            }

        })

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterableFileViewHolder {
        return FilterableFileViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.layout_file_list, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * The Filter framework runs performFiltering off the main thread and publishResults on
             * it. Only publishResults assigns the adapter's files.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val result = FilterResults()
                // An empty query restores the list kept by replaceFiles
                if (constraint.toString().isEmpty()) {
                    result.values = unfilteredFiles
                } else {
                    val filterd = ArrayList<FilesModel>()
                    // Both the name and the query are lowercased with Locale.ROOT, so the match
                    // does not depend on the device locale. A FilesModel whose displayName is null
                    // throws here because of !!.
                    unfilteredFiles.filterTo(filterd) {
                        it.displayName!!.lowercase(Locale.ROOT).contains(
                            constraint.toString().lowercase(Locale.ROOT),
                            false
                        )
                    }
                    // Each non-empty query filters the full list kept by replaceFiles, so deleting
                    // a character brings back the rows it had hidden.
                    result.values = filterd

                }
                return result
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // This unchecked cast holds only because performFiltering always puts an
                // ArrayList<FilesModel> into values.
                @Suppress("UNCHECKED_CAST")
                this@FilterableFileListAdapter.files = results?.values as ArrayList<FilesModel>
                notifyDataSetChanged()
            }

        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun replaceFiles(newList: ArrayList<FilesModel>) {
        try {
            // A new list, so a filter still reading the old one on its thread is not changed under it.
            files = ArrayList(newList)
            // unfilteredFiles now refers to the same list object as files, not to a separate copy.
            unfilteredFiles = files
            notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The row views are looked up once per holder. The option click indexes files with
     * adapterPosition at click time, so it follows whatever list is shown at that moment.
     */
    inner class FilterableFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imgFile)
        private val optionButton: ImageView = itemView.findViewById(R.id.imgOption)
        val nameText: TextView = itemView.findViewById(R.id.tvVideoName)
         val durationText: TextView = itemView.findViewById(R.id.tvDuration)
        val dateText: TextView = itemView.findViewById(R.id.tvDate)
        val sizeText: TextView = itemView.findViewById(R.id.tvVideoSize)

        init {
            optionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) optionMenuListener.onFileMenuClick(
                        files[adapterPosition],
                        adapterPosition
                    )
                }
            })

        }
    }

}
