/*
 * Shows FolderModel entries as grid or list rows with the folder name, a count of its videos and a
 * size string, and opens AlbumActivity for the tapped folder. Layout choice and the last-row
 * bottom margin follow the grid flag given at construction, using the same two-per-row rule as
 * FileAdapter. The folders list is fixed for the adapter's life, because there is no method to
 * replace it, so showing different folders needs a new adapter.
 */
package app.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FolderModel
import com.zenlavex.offline.ui.album.AlbumActivity

/**
 * context must be an Activity, because the click handler casts it to Activity for
 * overridePendingTransition; any other Context makes that cast throw on tap.
 */
class FolderAdapter(
        private val folders: List<FolderModel>,
        private val context: Context,
        private val grid: Boolean
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

    /**
     * These ids must exist in both layout_folder_grid and layout_folder_list, since this holder
     * serves either one.
     */
    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val folderName: TextView = itemView.findViewById(R.id.tvFolderName)
        val videoCountView: TextView = itemView.findViewById(R.id.tvVideoCount)
        val sizeView: TextView = itemView.findViewById(R.id.tvVideoSize)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {

        // Extra bottom margin under the items of the last row
        if (grid) {
            // With 4 folders, positions 2 and 3 share the last row and get the 300 px margin; with
            // 3 folders, only position 2 does.
            if ((folders.size) % 2 == 0) {
                if (position == folders.lastIndex || position == folders.lastIndex - 1) {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        it.bottomMargin = 300
                        holder.itemView.layoutParams = it
                    }
                } else {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).let {
                        // Recycled holders would otherwise keep a 300 px margin from an earlier
                        // last-row binding.
                        it.bottomMargin = 0
                        holder.itemView.layoutParams = it
                    }
                }
            } else {
                if (position == folders.lastIndex) {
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
            if (position == folders.lastIndex) {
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

        // The count is the number of entries in videoPath, so 12 paths show "12", two spaces and
        // the localized videos string; videoPath must not be null, or the !! throws during
        // binding.
        holder.videoCountView.setText(folders[position].videoPath!!.size.toString() + "  " + context.getString(R.string.videos))
        holder.folderName.setText(folders[position].bucketName)
        holder.sizeView.setText(folders[position].size)
        holder.folderName.setSelected(true)

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only bucketId and bucketName reach AlbumActivity, under these exact key strings,
                // and overridePendingTransition(0, 0) called right after the start turns off the
                // open animation.
                context.startActivity(
                        Intent(context, AlbumActivity::class.java)
                                .putExtra("bucketId", folders[position].bucketId)
                                .putExtra("bucketName", folders[position].bucketName)
                )
                (context as Activity).overridePendingTransition(0, 0)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val binding: View = if (grid) {
            LayoutInflater.from(context).inflate(R.layout.layout_folder_grid, parent, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_folder_list, parent, false)
        }
        return FolderViewHolder(binding)
    }

    override fun getItemCount(): Int = folders.size
}
