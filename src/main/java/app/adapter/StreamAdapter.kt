/*
 * Lists saved stream entries, showing each URI and its date, and sends a tap to one of two players
 * based on the URI text. URIs containing either YouTube prefix open YoutubeVideoPlayerActivity
 * with the URI as an intent extra. Any other URI goes to VideoPlayerActivity through the shared
 * PlaybackConstants state, as a single URL with an empty playlist.
 */
package app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import com.zenlavex.offline.R
import com.zenlavex.offline.model.StreamListModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import com.zenlavex.offline.ui.player.YoutubeVideoPlayerActivity

class StreamAdapter(
        val context: Context,
        private val streams: List<StreamListModel>
) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {

    private var youtubeUrl: String = "https://www.youtube.com"
    private var shortUrl: String = "https://youtu.be"

    inner class StreamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvVideoName)
        val dateView: TextView = itemView.findViewById(R.id.tvDate)
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {

        holder.dateView.setText(streams[position].date)
        // The name line shows the raw URI, as only videoUri and date are read from StreamListModel
        // here.
        holder.nameView.setText(streams[position].videoUri)

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // videoUri must be non-null or this throws on click.
                if (streams[position].videoUri!!.contains(youtubeUrl) || streams[position].videoUri!!.contains(shortUrl)) {
                    val intent = Intent(context, YoutubeVideoPlayerActivity::class.java)
                    intent.putExtra(PlaybackConstants.videoUrlKey, streams[position].videoUri!!)
                    context.startActivity(intent)
                } else {
                    val videoIntent = Intent(context, VideoPlayerActivity::class.java)
                    // Replacing the playlist drops any list left by a FileAdapter tap, so the
                    // shared state carries only this URL at index 0.
                    PlaybackConstants.playlist = ArrayList()
                    PlaybackConstants.currentIndex = 0
                    PlaybackConstants.videoUrl = streams[position].videoUri!!
                    context.startActivity(videoIntent)
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_stream_list, parent, false)
        return StreamViewHolder(itemView)
    }

    override fun getItemCount(): Int = streams.size
}
