/*
 * Binds a list of FilesModel entries to RecyclerView rows, showing a Glide-loaded thumbnail plus
 * name, date, size and duration. Tapping a row fills shared PlaybackConstants state and then
 * starts VideoPlayerActivity. Tapping a row's option button passes that row's model and position
 * to the FileItemClickListener. The list is swapped by setFiles, which keeps the caller's list
 * object, or by replaceFiles, which refills the current one. Both redraw every row.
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
import com.bumptech.glide.Glide
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import app.options.FileItemClickListener
import app.options.PlaybackConstants

class FileListAdapter(
    private val context: Context,
    val optionMenuListener: FileItemClickListener
) :
    RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

    /**
     * Read from outside, but assigned only inside the adapter. Row count and every bind read this
     * list.
     */
    var files: ArrayList<FilesModel> = ArrayList()
       private set

    fun setFiles(filterdNames: ArrayList<FilesModel>) {
        this.files = filterdNames
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        if (Uri.parse(files[position].videoUri) != null) {
            Glide.with(context).load(Uri.parse(files[position].videoUri)).into(holder.thumbnail)
        } else {
            Glide.with(context).load(files[position].storagePath).into(holder.thumbnail)
        }
        holder.nameText.text = files[position].displayName
        holder.dateText.text = files[position].date
        holder.sizeText.text = files[position].size
        holder.durationText.text  = files[position].duration

        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The apply block runs while the Intent is built, so the shared playlist and index
                // are set before the activity starts. The playlist is the adapter's own list
                // object, and the index is the position captured when this row was bound.
                context.startActivity(Intent(context,VideoPlayerActivity::class.java).putExtra(PlaybackConstants.extraKey,PlaybackConstants.extraKey).apply {
                    PlaybackConstants.playlist = files
                    PlaybackConstants.currentIndex = position
                    PlaybackConstants.videoUrl = ""
                })
            }

        })
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        return FileViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.layout_file_list, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return files.size
    }


    /**
     * This clears and refills whichever list object files holds. After setFiles, that is the list
     * the caller passed in.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun replaceFiles(newList: ArrayList<FilesModel>) {
        try {
            files.clear()
            files.addAll(newList)
            notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imgFile)
        private val optionButton: ImageView = itemView.findViewById(R.id.imgOption)
        val nameText: TextView = itemView.findViewById(R.id.tvVideoName)
         val durationText: TextView = itemView.findViewById(R.id.tvDuration)
        val dateText: TextView = itemView.findViewById(R.id.tvDate)
        val sizeText: TextView = itemView.findViewById(R.id.tvVideoSize)

        init {
            optionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read when the button is clicked, not when the row was bound,
                    // and NO_POSITION is skipped, for example while the row is being removed.
                    if (adapterPosition != RecyclerView.NO_POSITION) optionMenuListener.onFileMenuClick(
                        files[adapterPosition],
                        adapterPosition
                    )
                }
            })

        }
    }

}
