/*
 * Shows the videos of one album bucket, named by the intent, in a RecyclerView whose list or grid
 * layout is stored in preferences. The videos are loaded off the main thread through
 * VideoFileManager. Tapping an item's menu opens a bottom sheet of actions; each action closes it
 * and may open a follow-up sheet, while a blur overlay covers the screen until that chain ends.
 * Favourite and watched entries are separate Sugar ORM rows matched to a video by display name, so
 * delete and rename query those tables and drop or rewrite the matching rows. Paths under
 * /storage/emulated go through VideoFileManager's direct calls; other paths need a document-tree
 * URI picked through ACTION_OPEN_DOCUMENT_TREE, kept in PlaybackConstants.treeUri and flagged by
 * the renameexternalboolean preference.
 */
package com.zenlavex.offline.ui.album

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FileAdapter
import app.options.FileItemClickListener
import app.options.PrefsHelper
import app.options.PlaybackConstants
import app.options.VideoFileManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.Search.SearchActivity
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import eightbitlab.com.blurview.BlurView
import java.util.Locale
import app.ui.BaseActivity
import base.FilePathParts
import app.decoration.GridSpacingDecoration
import app.decoration.LinearSpacingDecoration
import eightbitlab.com.blurview.RenderScriptBlur

/**
 * Activity that handles toolbar and view-mode clicks itself and receives item-menu callbacks as a
 * FileItemClickListener; it passes itself to FileAdapter in two constructor arguments.
 */
class AlbumActivity :
    BaseActivity(),
    View.OnClickListener,
    FileItemClickListener {

    // -------- Views --------
    private lateinit var ivBack: ImageView
    private lateinit var ivMenu: ImageView
    private lateinit var ivSearch: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvViewMode: TextView
    private lateinit var relListView: RelativeLayout
    private lateinit var relGridView: RelativeLayout
    private lateinit var imgListView: ImageView
    private lateinit var imgGridView: ImageView
    private lateinit var rvList: RecyclerView
    private lateinit var pbFileList: ProgressBar
    /**
     * Current layout choice; initViews restores it from prefIsGrid, and the list and grid buttons
     * in onClick write it back before setupAdapter rebuilds the list.
     */
    private var isGridMode = false

    // -------- Data --------
    private var bucketId: String? = ""
    /**
     * Shown as the toolbar title and in a log line; bucketId above starts as an empty string and
     * is replaced only when the intent carries a bucketId extra.
     */
    private var bucketName: String? = ""

    /**
     * Replaced by a new GridLayoutManager or LinearLayoutManager on every setupAdapter call.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * Holds the last favourite row inspected by removeFavouriteByName's loop.
     */
    lateinit var favouriteFile: FilesModel

    /**
     * Built by setupAdapter over allFiles; stays null until loadFiles posts its result back to the
     * main thread.
     */
    private var adapter: FileAdapter? = null

    /**
     * Blurs the activity's content root while a bottom sheet is open; showBlurOverlay configures
     * it on each show and hideBlurOverlay hides it and turns blurring off.
     */
    private lateinit var blurLayout: BlurView
    private lateinit var viewBlur: View

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Spacing decoration currently attached to rvList; setGridMode removes this instance before
     * adding a new one, so decorations do not pile up across mode switches.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    private val logTag = "AlbumActivity"
    /**
     * Read in onResume, together with the accessper preference, to reopen the rename or delete
     * sheet for PlaybackConstants.selectedFile.
     */
    private var pendingRename = false
    private var pendingDelete = false

    /**
     * Videos of this bucket in display order. setupAdapter hands this list to FileAdapter, delete
     * removes entries from it by adapter position, and rename checks its titles for clashes.
     * loadFiles replaces the whole list reference.
     */
    private var allFiles: MutableList<FilesModel> = arrayListOf()
    /**
     * Scratch lists refilled from Sugar queries on isfavourite = "true" and iswatched = "true"
     * whenever a menu, delete or rename needs them; they are not kept current between queries.
     */
    private var favouriteFiles: MutableList<FilesModel> = arrayListOf()
    private var watchedFiles: MutableList<FilesModel> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)

        // Analytics
        firebaseAnalytics = Firebase.analytics
        // Logs a screen_view under screen_class; the Click events elsewhere in this class reuse
        // the screen_class key to name the action tapped.
        val bundle = Bundle()
        bundle.putString("screen_class", "AlbumActivity")
        firebaseAnalytics.logEvent("screen_view", bundle)

        // Init managers
        sharedPref = PrefsHelper(this)
        // Both helpers must be assigned before initViews reads prefIsGrid and before loadFiles
        // queries videos.
        commonUtils = VideoFileManager(this)

        // Data from intent
        if (intent.hasExtra("bucketId")) bucketId = intent.getStringExtra("bucketId")
        intent.getIntExtra("videoCount", 0)
        bucketName = intent.getStringExtra("bucketName")

        // Setup UI
        initViews()
        // isGridMode has just been restored in initViews, so the icons show the saved mode while
        // the list is still loading.
        updateViewModeColors()

        // Load first data
        loadFiles()
    }

    // --------------------------------------------------------------------------------------
    // Init view + UI wiring
    // --------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // Every lateinit view is bound here before any listener, title or later method touches it.
        ivBack = findViewById(R.id.iv_back_toolbar)
        ivMenu = findViewById(R.id.iv_menu_toolbar)
        ivSearch = findViewById(R.id.iv_search_toolbar)
        tvTitle = findViewById(R.id.tv_text_toolbar)
        tvViewMode = findViewById(R.id.tvViewMode)
        pbFileList = findViewById(R.id.pbFileList)

        relListView = findViewById(R.id.relListView)
        imgListView = findViewById(R.id.imgListView)
        relGridView = findViewById(R.id.relGridView)
        imgGridView = findViewById(R.id.imgGridView)
        rvList = findViewById(R.id.rvList)

        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)

        // Restore view mode
        isGridMode = sharedPref.getBoolean("prefIsGrid")

        // Toolbar
        tvTitle.text = bucketName
        // Only back and search act from this toolbar; the menu icon is hidden.
        ivBack.visibility = View.VISIBLE
        ivSearch.visibility = View.VISIBLE
        ivMenu.visibility = View.GONE

        // Listeners
        ivBack.setOnClickListener(this)
        ivSearch.setOnClickListener(this)

        // Both mode buttons route to onClick, which saves the mode and rebuilds the adapter and
        // layout manager.
        relListView.setOnClickListener(this)
        relGridView.setOnClickListener(this)
    }

    // loadFiles
    private fun loadFiles() {
        Log.e("ALBUM", "ALBUM --- BucketId -> $bucketId , BucketName -> $bucketName")
        // The progress bar stays visible until the background thread posts its result back.
        pbFileList.visibility = View.VISIBLE
        // getVideoList runs on a plain thread so the query does not block the UI; the sort order
        // comes from the prefSortName preference and the bucket from bucketId.
        Thread {
            // allFiles is replaced from the background thread and read again only inside the
            // runOnUiThread block below.
            allFiles =
                commonUtils.getVideoList(
                    sharedPref.getString("prefSortName"),
                    true,
                    bucketId!!
                ).toMutableList()

            // UI work returns to the main thread; the adapter is created only here, which is why
            // adapter is null before loading completes.
            runOnUiThread {
                pbFileList.visibility = View.GONE

                setupAdapter()
                // Count label, e.g. 12 loaded videos give "12 " followed by the videos string.
                tvViewMode.text = "${allFiles.size} " + getString(R.string.videos)
            }
        }.start()
    }

    /**
     * Builds a new FileAdapter on every call, so a mode switch recreates item views with the
     * current isGridMode. Grid mode uses 2 columns, the same span count setGridMode gives
     * GridSpacingDecoration.
     */
    private fun setupAdapter() {
        adapter = FileAdapter(
            allFiles,
            this,
            isGridMode,
            this
        )
        rvList.adapter = adapter

        if (isGridMode) {
            layoutManager =
                GridLayoutManager(this, 2)
            setGridMode(true)
        } else {
            layoutManager = LinearLayoutManager(this)
            setGridMode(false)
        }
        // RecyclerView lays out no items until a layout manager is attached, so this assignment
        // completes the switch.
        rvList.layoutManager = layoutManager
    }

    /**
     * Tints the icon of the active mode teal_200 and the other icon_color_grey; PorterDuff SRC_IN
     * keeps each icon's shape and replaces only its colour.
     */
    private fun updateViewModeColors() {
        if (isGridMode) {
            imgListView.setColorFilter(
                ContextCompat.getColor(this, R.color.icon_color_grey),
                PorterDuff.Mode.SRC_IN
            )

            imgGridView.setColorFilter(
                ContextCompat.getColor(this, R.color.teal_200),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            imgListView.setColorFilter(
                ContextCompat.getColor(this, R.color.teal_200),
                PorterDuff.Mode.SRC_IN
            )

            imgGridView.setColorFilter(
                ContextCompat.getColor(this, R.color.icon_color_grey),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    // --------------------------------------------------------------------------------------
    // FILE MENU HANDLING
    // --------------------------------------------------------------------------------------

    private fun showFileOptionsDialog(
        model: FilesModel,
        position: Int
    ) {
        // Action sheet for one video and its adapter position. The blur overlay is raised here;
        // Play, Share and Properties hide it themselves, and the other actions leave it for the
        // sheet they open next.
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_options)
        showBlurOverlay()

        // The cancel listener fires on back press or an outside tap but not on dismiss(), which is
        // why each action below that dismisses the sheet deals with the overlay itself.
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }

        // Each id must exist in dialog_file_options; the non-null assertions throw otherwise.
        val layPlay = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
        val layLockPrivateFiles = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
        val layAddFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
        val layRename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
        val layDelete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
        val layShare = dialog.findViewById<LinearLayout>(R.id.layShare)!!
        val layProperties = dialog.findViewById<LinearLayout>(R.id.layProperties)!!
        val layRemoveFavourite = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

        // Decide favourite / remove favourite state
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        // A favourite is detected when its display name equals the model's display name.
        if (favouriteFiles.size != 0) {
            // The loop does not stop at the first match, but repeated matches set the same
            // visibility. With no match, both rows keep the visibility given by the layout, e.g. a
            // second clip.mp4 in another folder still shows Remove if the first is a favourite.
            for (i in favouriteFiles.indices) {
                if (favouriteFiles[i].displayName!! == model.displayName!!) {
                    layRemoveFavourite.visibility = View.VISIBLE
                    layAddFavourite.visibility = View.GONE
                }
            }
        }

        // Play
        layPlay.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "PlayClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            hideBlurOverlay()

            // If a player is in picture-in-picture, VideoPlayerActivity is launched with
            // isFinishRequested set to true before the notification service starts below.
            if (PlaybackConstants.inPip) {
                val playerIntent = Intent(this, VideoPlayerActivity::class.java)
                PlaybackConstants.isFinishRequested = true
                startActivity(playerIntent)
            }

            val serviceIntent = Intent(this, PlayerNotificationService::class.java)

            // The service receives its playlist through shared PlaybackConstants state rather than
            // the intent, so playlist and currentIndex must be set before it starts; position
            // indexes into allFiles.
            PlaybackConstants.playlist = allFiles
            PlaybackConstants.currentIndex = position

            // From Android O (API 26) a service started this way must use startForegroundService,
            // which obliges the service to call startForeground promptly; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }

        // Lock / Private folder
        layLockPrivateFiles.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddPrivateClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()

            // No private folder yet: the coming_soon message goes through showErrorDialog, whose
            // OK or cancel clears the blur.
            val toastText = resources.getString(R.string.coming_soon)
            showErrorDialog(toastText)
        }

        // Add to favourites
        layAddFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            // The add sheet inherits the blur overlay, which stays up until that sheet is
            // answered.
            showAddFavouriteDialog(model, position)
        }

        // Remove from favourites
        layRemoveFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "RemoveFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            showRemoveFavouriteDialog(model)
        }

        // Rename
        layRename.setOnClickListener {
            // Rename, and delete below in the same way, run only below Android R (API 30); from R
            // onward they show the coming_soon message instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString("screen_class", "AddRenameClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showRenameDialog(model)
            } else {
                dialog.dismiss()
                val toastText = resources.getString(R.string.coming_soon)
                showErrorDialog(toastText)
            }
        }

        // Delete
        layDelete.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString("screen_class", "DeleteClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showDeleteDialog(model, position)
            } else {
                dialog.dismiss()
                val toastText = resources.getString(R.string.coming_soon)
                showErrorDialog(toastText)
            }
        }

        // Share
        layShare.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "ShareClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            // The overlay is removed before the chooser opens, since no follow-up sheet will clear
            // it.
            hideBlurOverlay()
            shareFile(model)
        }

        // Properties
        layProperties.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "PropertiesClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            hideBlurOverlay()
            // The properties display is delegated to VideoFileManager with the same model and
            // position.
            commonUtils.showVideoProperties(
                this,
                model,
                position
            )
        }

        dialog.show()
    }

    /**
     * FileItemClickListener callback for an item's menu; logs the tap and opens the action sheet
     * for that item and position.
     */
    override fun onFileMenuClick(
        item: FilesModel,
        position: Int
    ) {
        // Show file options dialog
        val bundle = Bundle()
        bundle.putString("screen_class", "MenuClick")
        firebaseAnalytics.logEvent("Click", bundle)

        showFileOptionsDialog(item, position)
    }

    // --------------------------------------------------------------------------------------
    // BLUR OVERLAY
    // --------------------------------------------------------------------------------------
    private fun hideBlurOverlay() {
        // Hides the dimming view and the BlurView and turns blurring off, which also stops the
        // auto-update started in showBlurOverlay. Calling it while already hidden repeats the same
        // settings.
        viewBlur.visibility = View.GONE
        blurLayout.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }

    private fun showBlurOverlay() {
        // Show overlay + ensure blur layout is visible
        viewBlur.visibility = View.VISIBLE
        blurLayout.visibility = View.VISIBLE

        // The blur source is the content root (android.R.id.content); the decor view's background
        // is used to fill each frame before blurring wherever the content draws nothing.
        val window: Window = getWindow()
        val decorView: View = window.getDecorView()
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup

        val windowBackground: Drawable? = decorView.getBackground()

        // setupWith runs on every show; radius 5 with auto-update lets the blur follow changes in
        // the content beneath while the sheet is open.
        blurLayout.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(5.0f)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)

        // Enabled last, once the blur pipeline is configured.
        blurLayout.setBlurEnabled(true)
    }

    // --------------------------------------------------------------------------------------
    // DIALOGS / FEATURES
    // --------------------------------------------------------------------------------------
    private fun showAddFavouriteDialog(
        model: FilesModel,
        position: Int
    ) {
        // Confirm sheet for marking a video as favourite.
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)

        dialog.setOnCancelListener { hideBlurOverlay() }

        val txtCancelBtn = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_fav)!!
        val txtAddBtn = dialog.findViewById<MaterialTextView>(R.id.tv_add_btn_fav)!!

        // CANCEL
        txtCancelBtn.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        // ADD TO FAVOURITE
        txtAddBtn.setOnClickListener {
            // Favourites are stored as a new Sugar row copied field by field from the model, id
            // included, with isfavourite set to the string "true" that every favourite query in
            // this class matches; the model itself is left unchanged.
            hideBlurOverlay()

            val video = FilesModel()

            video.id = model.id
            video.size = model.size
            video.date = model.date
            video.displayName = model.displayName
            video.title = model.title
            video.duration = model.duration
            video.bucketName = model.bucketName
            video.resolution = model.resolution
            video.width = model.width
            video.height = model.height
            video.videoUri = model.videoUri
            video.isfavourite = "true"
            video.storagePath = model.storagePath
            video.save()

            // Dismissed rather than cancelled, so the cancel listener does not run; the overlay
            // was hidden directly above.
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showRemoveFavouriteDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)

        dialog.setOnCancelListener { hideBlurOverlay() }

        val txtCancelBtn = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        val txtRemoveBtn = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!

        // CANCEL
        txtCancelBtn.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        // REMOVE FROM FAVOURITE
        txtRemoveBtn.setOnClickListener {
            // Removes every favourite row with this display name, then refreshes the list;
            // rvList.adapter and adapter both refer to the adapter set in setupAdapter.
            hideBlurOverlay()

            removeFavouriteByName(model.displayName!!)
            rvList.adapter!!.notifyDataSetChanged()
            adapter!!.notifyDataSetChanged()

            dialog.dismiss()
            Toast.makeText(
                this,
                getString(R.string.remove_favourite_success),
                Toast.LENGTH_SHORT
            ).show()
        }

        dialog.show()
    }

    /**
     * Re-queries favourites and deletes each row whose displayName equals name exactly, case
     * included, e.g. "Clip.mp4" does not remove "clip.mp4", whereas the rename paths match
     * ignoring case; the row is removed by delete().
     */
    private fun removeFavouriteByName(name: String) {
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        for (i in favouriteFiles.indices) {
            favouriteFile = favouriteFiles[i]
            if (favouriteFile.displayName!! == name) {
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showDeleteDialog(
        model: FilesModel,
        position: Int
    ) {
        // Confirm sheet for deleting the video at position; position must still index that same
        // video in allFiles when Delete is tapped, because removal is by index.
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)

        dialog.setOnCancelListener { hideBlurOverlay() }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel)!!
        val btnDelete = dialog.findViewById<MaterialButton>(R.id.btnDelete)!!

        // CANCEL
        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        // DELETE
        btnDelete.setOnClickListener {
            // Paths under /storage/emulated are deleted through deleteVideo with the media id,
            // content URI and path; any other path, e.g. a removable volume under /storage, goes
            // through deleteFile and the document-tree grant.
            val deleted = if (model.storagePath!!.startsWith("/storage/emulated")) {
                commonUtils.deleteVideo(
                    model.id!!,
                    Uri.parse(model.videoUri!!),
                    model.storagePath!!
                )
            } else {
                deleteFile(model, dialog)
            }

            // Only a result of 1 counts as deleted; any other value leaves allFiles, the list and
            // the database rows as they were.
            if (deleted == 1) {
                dialog.dismiss()
                // The entry leaves the backing list before the notifications: notifyItemRemoved
                // animates the removal and notifyItemRangeChanged rebinds the rows that moved up,
                // e.g. deleting position 3 rebinds from position 3 onward.
                allFiles.removeAt(position)
                rvList.adapter!!.notifyItemRemoved(position)
                rvList.adapter!!.notifyItemRangeChanged(position, allFiles.size)

                // Every row is also rebound one second later, posted on the main looper.
                Handler(Looper.getMainLooper()).postDelayed({
                    adapter?.notifyDataSetChanged()
                }, 1000)

                // Watched and favourite rows are separate records matched by exact displayName;
                // each match is deleted so the removed video leaves neither list.
                watchedFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "iswatched = ?",
                    "true"
                )
                if (!watchedFiles.isEmpty()) {
                    for (i in watchedFiles.indices) {
                        if (watchedFiles[i].displayName == model.displayName) {
                            watchedFiles[i].delete()
                        }
                    }
                }

                favouriteFiles =
                    SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                if (!favouriteFiles.isEmpty()) {
                    for (i in favouriteFiles.indices) {
                        if (favouriteFiles[i].displayName == model.displayName) {
                            favouriteFiles[i].delete()
                        }
                    }
                }
            }

            // Runs whether or not the delete succeeded, so the count label is always rewritten.
            hideBlurOverlay()
            // Update count text
            tvViewMode.text =
                allFiles.size.toString() + " " + getString(R.string.videos)
        }

        dialog.show()
    }

    private fun shareFile(model: FilesModel) {
        val share = Intent()
        share.setAction(Intent.ACTION_SEND)
        // The stream extra carries the video's media-store content URI, readable by the receiver.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(model.videoUri))
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.setType("video/*")
        startActivity(Intent.createChooser(share, ""))
    }

    /**
     * Deletes a video outside primary storage through the document tree and returns 1 on success
     * or 0 otherwise, the value showDeleteDialog tests.
     */
    private fun deleteFile(
        model: FilesModel,
        dialog: BottomSheetDialog
    ): Int {
        var success = 0
        // Joins FilePathParts' fileName() and extension() of storagePath with a dot; that name is
        // passed to deleteDocument with the content URI.
        val fileName = FilePathParts(
            model.storagePath,
            '/',
            '.'
        ).fileName() + "." + FilePathParts(
            model.storagePath,
            '/',
            '.'
        ).extension()
        // renameexternalboolean is set in onActivityResult once a tree is granted; while it is
        // false the permission sheet is shown and 0 is returned.
        if (sharedPref.getBoolean("renameexternalboolean")) {
            // Without storage permission, the request is made and 0 is returned without deleting.
            if (!commonUtils.hasStoragePermission()) {
                hideBlurOverlay()
                commonUtils.requestStoragePermission(this)
            } else {
                // Grants this package read and write on the saved tree URI and takes a persistable
                // grant so access survives restarts; takePersistableUriPermission throws
                // SecurityException if the URI offers no persistable grant.
                grantUriPermission(
                    packageName, PlaybackConstants.treeUri,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
                contentResolver
                    .takePersistableUriPermission(
                        PlaybackConstants.treeUri,
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    )
                success = if (commonUtils.deleteDocument(Uri.parse(model.videoUri!!), fileName)) 1 else 0
            }
            dialog.dismiss()
        } else {
            dialog.dismiss()
            val uri: Uri = Uri.parse(model.videoUri!!)
            val errorMessage =
                getString(R.string.delete_video_title)
            // Without a saved tree, the permission sheet offers to open the folder picker at this
            // video's URI.
            showPermissionDialog(uri, errorMessage)
        }
        return success
    }

    // --------------------------------------------------------------------------------------
    // RENAME (VIDEO WALA)
    // --------------------------------------------------------------------------------------
    private fun showRenameDialog(file: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_video)

        dialog.setOnCancelListener { hideBlurOverlay() }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val btnEditText = dialog.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val edtTxt = dialog.findViewById<EditText>(R.id.etFileName_rename)!!

        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        btnEditText.setOnClickListener {
            // The name is trimmed; an empty result shows filename_is_mandatory while this sheet
            // stays open, as only the overlay is hidden.
            val newName = edtTxt.text.toString().trim()

            if (validation.isEmpty(newName)) {
                hideBlurOverlay()
                val errorMessage =
                    resources.getString(R.string.filename_is_mandatory)
                showErrorDialog(errorMessage)
            } else {
                dialog.dismiss()
                var duplicateFound = false

                // The clash check compares every title in allFiles with the new name ignoring case
                // in the default locale, e.g. "Holiday" clashes with an existing "holiday"; a
                // title equal to the new name, the file's own included, reports a clash.
                allFiles.forEachIndexed { _, existing ->
                    if (existing.title.toString().lowercase(Locale.getDefault()) ==
                        newName.lowercase(Locale.getDefault())
                    ) {
                        duplicateFound = true
                    }
                }

                if (duplicateFound) {
                    showRenameErrorDialog()
                } else {
                    // Same storage split as delete: primary storage renames through
                    // renameVideoFile, other paths through the document tree.
                    if (file.storagePath!!.startsWith("/storage/emulated")) {
                        hideBlurOverlay()
                        renameInternal(file, newName)
                    } else {
                        hideBlurOverlay()
                        renameExternal(file, newName)
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * Rename-clash message sheet; its OK button clears the blur.
     */
    private fun showRenameErrorDialog() {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)

        val okButton = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!

        okButton.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }

        dialog.show()
    }

    // --------------------------------------------------------------------------------------
    // COMMON DIALOGS FOR PERMISSIONS
    // --------------------------------------------------------------------------------------
    private fun requestTreeAccess(uri: Uri) {
        // Opens the system folder picker starting at uri where the provider honours
        // EXTRA_INITIAL_URI; request code 123 must match the check in onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        startActivityForResult(intent, 123)
    }

    /**
     * Reuses the rename-error layout with new text: message as the error line, detect_sdcard_path
     * as the explanation and grant_access on the button, which opens the tree picker at uri.
     */
    private fun showPermissionDialog(uri: Uri?, message: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)

        val grantButton = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        val permissionMsg = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!
        val permissionErr = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        permissionErr.text = message
        permissionMsg.text = getString(R.string.detect_sdcard_path)
        grantButton.text = getString(R.string.grant_access)

        grantButton.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
            requestTreeAccess(uri!!)
        }

        dialog.show()
    }

    /**
     * Renames a file outside primary storage through the document tree, then, one second later,
     * rewrites the matching database rows and the model to the new name; it is gated by the same
     * preference and permission checks as deleteFile.
     */
    private fun renameExternal(
        file: FilesModel,
        newName: String
    ) {
        if (sharedPref.getBoolean("renameexternalboolean")) {
            if (!commonUtils.hasStoragePermission()) {
                commonUtils.requestStoragePermission(this)
            } else {
                // sdcardDocFile is the DocumentFile root of the saved tree; renameDocument
                // receives it with the file's path, content URI and new name.
                val sdcardDocFile: DocumentFile? = DocumentFile.fromTreeUri(
                    this,
                    PlaybackConstants.treeUri
                )
                grantUriPermission(
                    packageName, PlaybackConstants.treeUri,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
                contentResolver
                    .takePersistableUriPermission(
                        PlaybackConstants.treeUri,
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    )

                commonUtils.renameDocument(
                    file.storagePath!!,
                    Uri.parse(file.videoUri!!),
                    newName,
                    sdcardDocFile!!
                )

                // The updates below take the new URI and extension from
                // PlaybackConstants.renamedUri and renamedExtension, not from renameDocument's
                // return value.
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        favouriteFiles = SugarRecord.find(
                            FilesModel::class.java,
                            "isfavourite = ?", "true"
                        )
                        watchedFiles =
                            SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")

                        // New path = old directory + "/" + newName + "." + old extension, e.g.
                        // .../Movies/a.mp4 renamed to b gives .../Movies/b.mp4, provided
                        // directory() and extension() return the folder and mp4.
                        val renamedPath = FilePathParts(
                            file.storagePath,
                            '/',
                            '.'
                        ).directory() + "/" + newName + "." + FilePathParts(
                            file.storagePath,
                            '/',
                            '.'
                        ).extension()

                        PlaybackConstants.renamedPath = renamedPath

                        var lastMatchFound = false
                        var watchedMatchFound = false

                        // The first favourite row whose displayName matches the old name ignoring
                        // case gets the new title, display name, URI and path and is saved; the
                        // break stops after one row, whereas delete removes every match.
                        if (favouriteFiles.size != 0) {
                            for (i in favouriteFiles.indices) {
                                if (favouriteFiles[i].displayName!!
                                        .equals(file.displayName, ignoreCase = true)
                                ) {
                                    lastMatchFound = true

                                    favouriteFiles[i].title = newName
                                    favouriteFiles[i].displayName =
                                        newName + PlaybackConstants.renamedExtension
                                    favouriteFiles[i].videoUri =
                                        PlaybackConstants.renamedUri.toString()
                                    favouriteFiles[i].storagePath =
                                        PlaybackConstants.renamedPath
                                    favouriteFiles[i].isfavourite = "true"
                                    favouriteFiles[i].save()
                                    adapter!!.notifyDataSetChanged()
                                    break
                                }
                            }
                        }
                        // Same update for the first matching watched row, which keeps iswatched
                        // "true".
                        if (watchedFiles.size != 0) {
                            for (i in watchedFiles.indices) {
                                if (watchedFiles[i].displayName
                                        .equals(file.displayName, ignoreCase = true)
                                ) {
                                    watchedMatchFound = true
                                    watchedFiles[i].title = newName
                                    watchedFiles[i].displayName =
                                        newName + PlaybackConstants.renamedExtension
                                    watchedFiles[i].videoUri =
                                        PlaybackConstants.renamedUri.toString()
                                    watchedFiles[i].storagePath =
                                        PlaybackConstants.renamedPath
                                    watchedFiles[i].iswatched = "true"
                                    watchedFiles[i].save()
                                    adapter!!.notifyDataSetChanged()
                                    break
                                }
                            }
                        }

                        // The model takes the new values as well before every row is rebound.
                        file.title = newName
                        file.displayName = newName + PlaybackConstants.renamedExtension
                        file.videoUri = PlaybackConstants.renamedUri.toString()
                        file.storagePath = PlaybackConstants.renamedPath
                        // The model is saved unless both a favourite row and a watched row were
                        // updated above.
                        if (!lastMatchFound) {
                            file.save()
                        }
                        if (!watchedMatchFound) {
                            file.save()
                        }
                        adapter!!.notifyDataSetChanged()

                        // Logs every favourite row after the update.
                        val finalFiles = SugarRecord.find(
                            FilesModel::class.java,
                            "isfavourite = ?", "true"
                        )

                        for (i in finalFiles.indices) {
                            Log.e(
                                "RENAME",
                                "showRenameDialog: DISPLAYNAME -> " + finalFiles[i].displayName +
                                        " --- TITLENAME -> " + finalFiles[i].title + " --- ISFAV -> " + finalFiles[i].isfavourite
                                        + " --- STORAGEPATH -> " + finalFiles[i].storagePath
                            )
                        }
                    }, 1000)
            }
        } else {
            // Without a saved tree, the permission sheet opens the picker at this file's URI and
            // the rename does not run.
            val uri: Uri = Uri.parse(file.videoUri)
            val title =
                getString(R.string.rename_video_title)
            showPermissionDialog(uri, title)
        }
    }

    /**
     * Renames a primary-storage file through renameVideoFile with the new name, current display
     * name and path; only when that returns true does the same delayed row and model update as in
     * renameExternal run.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun renameInternal(
        file: FilesModel,
        newName: String
    ) {
        if (commonUtils.renameVideoFile(
                newName,
                file.displayName!!,
                file.storagePath!!
            )
        ) {
            Handler(Looper.getMainLooper())
                .postDelayed({
                    favouriteFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?", "true"
                    )
                    watchedFiles =
                        SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")

                    val renamedPath = FilePathParts(
                        file.storagePath,
                        '/',
                        '.'
                    ).directory() + "/" + newName + "." + FilePathParts(
                        file.storagePath,
                        '/',
                        '.'
                    ).extension()

                    PlaybackConstants.renamedPath = renamedPath

                    var lastMatchFound = false
                    var watchedMatchFound = false

                    if (favouriteFiles.size != 0) {
                        for (i in favouriteFiles.indices) {
                            if (favouriteFiles[i].displayName!!
                                    .equals(file.displayName, ignoreCase = true)
                            ) {
                                lastMatchFound = true

                                favouriteFiles[i].title = newName
                                favouriteFiles[i].displayName = newName + PlaybackConstants.renamedExtension
                                favouriteFiles[i].videoUri =
                                    PlaybackConstants.renamedUri.toString()
                                favouriteFiles[i].storagePath = PlaybackConstants.renamedPath
                                favouriteFiles[i].isfavourite = "true"
                                favouriteFiles[i].save()
                                adapter!!.notifyDataSetChanged()
                                break
                            }
                        }
                    }
                    if (watchedFiles.size != 0) {
                        for (i in watchedFiles.indices) {
                            if (watchedFiles[i].displayName
                                    .equals(file.displayName, ignoreCase = true)
                            ) {
                                watchedMatchFound = true
                                watchedFiles[i].title = newName
                                watchedFiles[i].displayName = newName + PlaybackConstants.renamedExtension
                                watchedFiles[i].videoUri =
                                    PlaybackConstants.renamedUri.toString()
                                watchedFiles[i].storagePath = PlaybackConstants.renamedPath
                                watchedFiles[i].iswatched = "true"
                                watchedFiles[i].save()
                                adapter!!.notifyDataSetChanged()
                                break
                            }
                        }
                    }

                    file.title = newName
                    file.displayName = newName + PlaybackConstants.renamedExtension
                    file.videoUri = PlaybackConstants.renamedUri.toString()
                    file.storagePath = PlaybackConstants.renamedPath
                    if (!lastMatchFound) {
                        file.save()
                    }
                    if (!watchedMatchFound) {
                        file.save()
                    }
                    adapter!!.notifyDataSetChanged()

                    val finalFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?", "true"
                    )

                    for (i in finalFiles.indices) {
                        Log.e(
                            "RENAME",
                            "showRenameDialog: DISPLAYNAME -> " + finalFiles[i].displayName +
                                    " --- TITLENAME -> " + finalFiles[i].title + " --- ISFAV -> " + finalFiles[i].isfavourite
                                    + " --- STORAGEPATH -> " + finalFiles[i].storagePath
                        )
                    }
                }, 1000)
        }
    }

    /**
     * Generic one-button message sheet; OK and cancel both clear the overlay, so callers can leave
     * the blur for it to remove.
     */
    private fun showErrorDialog(message: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)

        dialog.setOnCancelListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        val tvErrorMsg = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val tvOkBtn = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!

        tvOkBtn.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }

        tvErrorMsg.setText(message)

        dialog.show()
    }

    // --------------------------------------------------------------------------------------
    // OTHER HELPERS
    // --------------------------------------------------------------------------------------
    fun setGridMode(gridMode: Boolean) {
        // Remove old decoration if exists
        itemDecoration?.let { rvList.removeItemDecoration(it) }

        // Spacing comes from dpToPixels(12f, this), truncated to whole pixels; grid spacing uses 2
        // columns to match the GridLayoutManager in setupAdapter.
        val spacingPx = commonUtils.dpToPixels(12f, this).toInt()

        itemDecoration = if (gridMode) {
            GridSpacingDecoration(
                2,
                spacingPx,
                false
            )
        } else {
            LinearSpacingDecoration(
                spacingPx,
                LinearSpacingDecoration.VERTICAL
            )
        }

        // Kept in itemDecoration so the next call removes exactly this instance.
        rvList.addItemDecoration(itemDecoration!!)
    }

    // --------------------------------------------------------------------------------------
    // onActivityResult (SdCard Permission)
    // --------------------------------------------------------------------------------------
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Handles the tree-picker result from requestTreeAccess: a granted URI becomes
        // PlaybackConstants.treeUri and renameexternalboolean is set, so the next rename or delete
        // on other storage takes the document-tree path. A cancelled or empty result changes
        // neither.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let {
                Log.e("PERMISSIONSSS", "PERMISSION --- allow access --- uri -> $it")
                PlaybackConstants.treeUri = it
                sharedPref.putBoolean("renameexternalboolean", true)
            }
        }
    }

    override fun onClick(view: View?) {
        // view is asserted non-null. The list and grid buttons save the choice first, then retint
        // the icons and rebuild the adapter; tapped before loading ends, the adapter is built over
        // the initial empty list and replaced when loadFiles posts back.
        when (view!!.id) {
            R.id.iv_back_toolbar -> onBackPressed()
            R.id.iv_search_toolbar -> {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
            }

            R.id.relListView -> {
                sharedPref.putBoolean("prefIsGrid", false)
                isGridMode = false
                updateViewModeColors()
                setupAdapter()
            }

            R.id.relGridView -> {
                sharedPref.putBoolean("prefIsGrid", true)
                isGridMode = true
                updateViewModeColors()
                setupAdapter()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens a pending sheet only when the accessper preference is true, and rename takes
        // precedence over delete.
        if (sharedPref.getBoolean("accessper")) {
            if (pendingRename) {
                val model = PlaybackConstants.selectedFile!!
                showRenameDialog(model)
            } else if (pendingDelete) {
                // Handle pending delete
                Log.d(logTag, "onResume: ${rvList.childCount}")
                // Delete needs both selectedFile and selectedPosition, and both are asserted
                // non-null here.
                val model = PlaybackConstants.selectedFile!!
                val pos = PlaybackConstants.selectedPosition!!
                showDeleteDialog(model, pos)
            }
        }
    }
}
