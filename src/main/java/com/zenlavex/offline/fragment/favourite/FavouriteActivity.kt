/*
 * Lists the files stored as favourites in the Sugar ORM table and lets the user search them or
 * remove them. onCreate sets up navigation and analytics, then initViews binds the views and
 * initToolbar attaches the search watcher and calls loadFavourites, which queries the database and
 * builds the adapter. When the adapter reports a favourite click, a bottom sheet opens over a
 * blurred screen, and confirming it deletes the matching records and reloads the list. The
 * favourites field is the list that search filters over, and every reload replaces it.
 */
package com.zenlavex.offline.fragment.favourite

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PrivateFilesAdapter
import app.options.FavouriteClickListener
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.home.HomeActivityNew
import com.zenlavex.offline.model.FilesModel
import eightbitlab.com.blurview.BlurView
import app.ui.BaseActivity
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import eightbitlab.com.blurview.RenderScriptBlur

class FavouriteActivity : BaseActivity(), FavouriteClickListener {
    private lateinit var firebaseAnalytics : FirebaseAnalytics
    /**
     * Stays null until a load finds at least one favourite, so searching before then changes
     * nothing.
     */
    private var adapter: PrivateFilesAdapter?=null
    /**
     * Holds the latest query result. filterFavourites reads it, and loadFavourites and
     * unfavouriteMatching overwrite it.
     */
    private var favourites: MutableList<FilesModel> = ArrayList()
    private lateinit var editTextSearch :TextInputEditText
    private lateinit var linEditText :LinearLayout
    private lateinit var rvListFavourite :RecyclerView
    private lateinit var tvNoFavourites :MaterialTextView
    private lateinit var favouriteFile : FilesModel
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var viewBlur: View
    private lateinit var blurLayout: BlurView
    lateinit var bottomNavigation: BubbleNavigationLinearView
    private lateinit var allFiles: MutableList<FilesModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourite)

        initNavigation(this)
        selectNavItem(2)

        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FavoriteFragment")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        initViews()
    }

    /**
     * Matches display names as case-insensitive substrings against the full favourites list, not
     * the rows currently shown, so widening a query brings items back. For example, "CAT" matches
     * "my_cat.mp4", and an empty query matches every item.
     */
    private fun filterFavourites(query: String) {
        val filteredList = favourites.filter {
            it.displayName!!.lowercase().contains(query.lowercase())
        }

        adapter?.updateFiles(filteredList)
    }

    private fun initViews() {
        favouriteFile = FilesModel()
        editTextSearch = findViewById(R.id.editTextSearch)
        rvListFavourite = findViewById(R.id.rvList_favourite)
        tvNoFavourites = findViewById(R.id.tv_no_favourites)
        linEditText = findViewById(R.id.linEditText)
        val layoutMain: RelativeLayout = findViewById(R.id.rlRootMain)
        bottomNavigation = findViewById(R.id.bottom_navigation_view_linear)
        bottomNavigation.currentActiveItemPosition

        initToolbar()
    }

    private fun initToolbar() {
        val tvAppBarText = findViewById<MaterialTextView>(R.id.tv_text_toolbar)
        val ivBackToolbar = findViewById<ImageView>(R.id.iv_back_toolbar)
        val ivSearchToolbar = findViewById<ImageView>(R.id.iv_search_toolbar)

        tvAppBarText.text = resources.getString(R.string.menu_my_favourites)

        ivBackToolbar.visibility = View.VISIBLE
        ivSearchToolbar.visibility = View.VISIBLE

        // Opens the home screen as a new activity with no transition instead of finishing this
        // one.
        ivBackToolbar.setOnClickListener{
            startActivity(Intent(this,HomeActivityNew::class.java))
            overridePendingTransition(0, 0)
        }

        // The search field stays hidden until the search icon is tapped.
        linEditText.visibility = View.GONE
        ivSearchToolbar.setOnClickListener {
            linEditText.visibility = View.VISIBLE
        }

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                // Not needed for our implementation
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // This callback is triggered when the text changes
            }

            override fun afterTextChanged(editable: Editable) {
                // Called after text has changed
                filterFavourites(editable.toString())
            }
        })

       loadFavourites()
    }

    /**
     * Reloads from the database on every call and builds a fresh adapter, which drops any search
     * filter in effect. The isfavourite column is compared with the text "true".
     */
    private fun loadFavourites(){
        allFiles = SugarRecord.listAll(FilesModel::class.java)
        favourites = SugarRecord.find(FilesModel::class.java,"isfavourite = ?","true")
        // Logs each favourite's name, URI and storage path at error level under the RENAME tag.
        for (model in favourites){
            Log.e("RENAME", "RENAME --- fav displayname -> ${model.displayName} --- vUri -> ${model.videoUri} --- vPath -> ${model.storagePath}")
        }

        // With no favourites, the empty message replaces the list. The previous adapter, if any,
        // stays attached to the hidden list.
        if (favourites.size == 0){
            tvNoFavourites.visibility = View.VISIBLE
            rvListFavourite.visibility = View.GONE

        }else{
            adapter = PrivateFilesAdapter(favourites,this, this)
            rvListFavourite.adapter = adapter

            layoutManager = LinearLayoutManager(this)
            rvListFavourite.layoutManager= layoutManager

            tvNoFavourites.visibility = View.GONE
            rvListFavourite.visibility = View.VISIBLE
        }

    }
    /**
     * Logs a generic Click event tagged with a screen class, then asks for confirmation.
     */
    override fun onFavouriteClick(item: FilesModel,position: Int) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "UnfavoriteClick")
        firebaseAnalytics.logEvent("Click", bundle)
        showUnfavouriteDialog(item)
    }

    private fun showUnfavouriteDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(this,R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)

        // Fires when the sheet is cancelled by back or by an outside touch, but not by dismiss(),
        // so the buttons below clear the blur themselves.
        dialog.setOnCancelListener {
            hideBlur()
        }

        showBlur()

        var tvCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        var tvRemove = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!

        tvCancel.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }

        // Order matters here: records are deleted before loadFavourites re-queries, so the removed
        // file drops out of the rebuilt list.
        tvRemove.setOnClickListener {
            dialog.dismiss()
            unfavouriteMatching(model.displayName!!)
            loadFavourites()
            hideBlur()
        }

        dialog.show()
    }

    /**
     * Re-queries the favourites and deletes every record whose display name exactly equals the
     * given one, case-sensitively. Two favourited files that share a name are therefore both
     * removed.
     */
    private fun unfavouriteMatching(displayName: String) {
        favourites = SugarRecord.find(FilesModel::class.java,"isfavourite = ?","true")

        val listSize = favourites.size

        for (i in 0 until listSize){
            val entity = favourites[i]
            favouriteFile = entity

            if(favouriteFile.displayName!! == displayName){
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }

    /**
     * Lays a blur over the activity content behind the dialog, clearing frames with the window
     * background, using radius 5 and auto-update so the blur follows content changes. The views
     * are looked up on each call rather than in initViews.
     */
    private fun showBlur(){
        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)
        viewBlur.visibility = View.VISIBLE
        blurLayout.visibility = View.VISIBLE
        val rootView: ViewGroup = window.decorView.findViewById(android.R.id.content)
        val windowBackground: Drawable = window.decorView.background

        blurLayout.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(5f)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)

        blurLayout.setBlurEnabled(true)
    }

    /**
     * Undoes showBlur by hiding both overlay views and turning the blur off. It is called from the
     * cancel listener and from both dialog buttons.
     */
    private fun hideBlur(){
        viewBlur = findViewById<View>(R.id.viewBlur)
        blurLayout = findViewById<BlurView>(R.id.blurLayout)
        viewBlur.visibility = View.GONE
        blurLayout.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }

    /**
     * Suppresses the transition animation when this screen is left.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

}
