/*
 * Binds a list of FilesModel entries to RecyclerView rows in either a grid or a list layout,
 * chosen once by the grid flag. Each bind loads a thumbnail with Glide, fills the text fields and
 * sets a bottom margin that only rows on the last line receive. Tapping a row writes the whole
 * current list and the tapped index into the shared PlaybackConstants object before starting
 * VideoPlayerActivity, so that state is set before the activity starts. Tapping the option icon
 * hands the item and its position to the FileItemClickListener, and updateFiles swaps the backing
 * list and redraws every row.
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
import app.options.FileItemClickListener
import app.options.PlaybackConstants
import com.bumptech.glide.Glide
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity

/**
 * grid is fixed for the adapter's life: it picks the row layout in onCreateViewHolder and the
 * last-row margin rule in onBindViewHolder.
 */
class FileAdapter(
        private var files: List<FilesModel>,
        private val context: Context,
        private val grid: Boolean,
        val fileOptionListener: FileItemClickListener
) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    /**
     * Keeps a reference to the passed list rather than a copy; notifyDataSetChanged then rebinds
     * every visible row, which also recomputes the last-row margins for the new size.
     */
    fun updateFiles(filterdNames: java.util.ArrayList<FilesModel>) {
        files = filterdNames
        notifyDataSetChanged()
    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These ids must exist in both layout_file_grid and layout_file_list, because the same
         * holder serves either layout and each lookup is stored in a non-null property.
         */
        val thumbnail: ImageView = itemView.findViewById(R.id.imgFile)
        val optionButton: ImageView = itemView.findViewById(R.id.imgOption)
        val nameView: TextView = itemView.findViewById(R.id.tvVideoName)
        val durationView: TextView = itemView.findViewById(R.id.tvDuration)
        val dateView: TextView = itemView.findViewById(R.id.tvDate)
        val sizeView: TextView = itemView.findViewById(R.id.tvVideoSize)

        init {
            optionButton.setOnClickListener {
                // adapterPosition is read at click time, so it follows the row if it has been
                // rebound; it is NO_POSITION (-1) while the row is detached, and the tap is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    fileOptionListener.onFileMenuClick(files[adapterPosition], adapterPosition)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        if (Uri.parse(files[position].videoUri) != null) {
            Glide.with(context).load(Uri.parse(files[position].videoUri)).into(holder.thumbnail)
        } else {
            Glide.with(context).load(files[position].storagePath).into(holder.thumbnail)
        }

        val fileName = files[position].displayName
        holder.nameView.setText(fileName)
        holder.dateView.setText(files[position].date)
        holder.sizeView.setText(files[position].size)
        holder.durationView.setText(files[position].duration)
        holder.nameView.setSelected(true)

        // Extra bottom margin under the items of the last row
        if (grid) {
            // Treats the grid as two items per row: with 6 files (lastIndex 5), positions 4 and 5
            // get the 300 px margin; with 5 files, only position 4 does, since it sits alone on
            // the last row.
            if ((files.size) % 2 == 0) {
                if (position == files.lastIndex || position == files.lastIndex - 1) {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        it.bottomMargin = 300
                        holder.itemView.layoutParams = it
                    }
                } else {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        // Resetting to 0 matters because holders are recycled; a view that once
                        // held a last-row item would otherwise keep its 300 px margin at another
                        // position.
                        it.bottomMargin = 0
                        holder.itemView.layoutParams = it
                    }
                }
            } else {
                if (position == files.lastIndex) {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        it.bottomMargin = 300
                        holder.itemView.layoutParams = it
                    }
                } else {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        it.bottomMargin = 0
                        holder.itemView.layoutParams = it
                    }
                }
            }
        } else {
            if (position == files.lastIndex) {
                (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                    it.bottomMargin = 300
                    holder.itemView.layoutParams = it
                }
            } else {
                (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                    it.bottomMargin = 0
                    holder.itemView.layoutParams = it
                }
            }
        }

        // A new listener replaces the old one on every bind, so a recycled row opens the item it
        // now shows; position is captured at bind time while files is read at click time.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val videoIntent = Intent(context, VideoPlayerActivity::class.java)
                // Playback input goes through the shared PlaybackConstants object, not intent
                // extras: the full list plus the start index, with videoUrl emptied. StreamAdapter
                // uses the opposite setup, an empty playlist with a URL.
                PlaybackConstants.playlist = files
                PlaybackConstants.currentIndex = position
                PlaybackConstants.videoUrl = ""
                context.startActivity(videoIntent)
            }
        })
    }

    /**
     * Inflating with the parent but attachToRoot false lets RecyclerView attach the row itself,
     * while the row still gets the RecyclerView.LayoutParams that onBindViewHolder casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val data: View = if (grid) {
            LayoutInflater.from(context).inflate(R.layout.layout_file_grid, parent, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_file_list, parent, false)
        }
        return FileViewHolder(data)
    }

    override fun getItemCount(): Int = files.size
}
