/*
 * Shows the saved stream links in a vertical list under a toolbar whose back arrow acts as the
 * system back. The list is read once, when the screen is created, so links saved later appear only
 * after the screen is opened again.
 */
package com.zenlavex.offline.ui.stream_video

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.StreamAdapter
import app.ui.BaseActivity
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.StreamListModel

/**
 * Stream history: the links saved by StreamVideoActivity, newest first; a tap replays one through
 * StreamAdapter.
 */
class StreamVideoListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_video_list)

        val ivBack: ImageView = findViewById(R.id.iv_back_toolbar)
        val tvTitle: TextView = findViewById(R.id.tv_text_toolbar)
        tvTitle.text = getString(R.string.menu_stream_video_player)
        ivBack.setOnClickListener { onBackPressed() }

        val rvStreamList: RecyclerView = findViewById(R.id.rvStreamList)
        rvStreamList.layoutManager = LinearLayoutManager(this)
        // Reversing what listAll returns puts the rows it returns last at the top.
        rvStreamList.adapter = StreamAdapter(this, SugarRecord.listAll(StreamListModel::class.java).reversed())
    }
}
