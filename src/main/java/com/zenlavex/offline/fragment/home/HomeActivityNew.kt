/*
 * Lists the device's videos either as a flat list of files or as folders, in a single column or a
 * two-column grid, and runs the per-file actions offered from a bottom-sheet menu. onCreate binds
 * the views, and setupToolbar wires every click target and starts loadList. loadList fetches files
 * or folders on a background thread and hands them to setupFileList or setupFolderList on the UI
 * thread. Sort buttons store a key in "prefSortName" and reload, while played-time sorting
 * reorders the loaded list in memory. Deletes and renames of paths outside "/storage/emulated" go
 * through a document tree URI that the user grants in a system picker, kept in
 * PlaybackConstants.treeUri. While menus and dialogs are open a blur overlay hides the bottom
 * navigation, and hideBlurOverlay removes the overlay and restores the navigation.
 */
package com.zenlavex.offline.fragment.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.fragment.stream_video.StreamVideoActivity
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.FolderModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.Search.SearchActivity
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import java.io.File
import app.adapter.FileAdapter
import app.adapter.FolderAdapter
import ads.AdLoader
import app.ui.BaseActivity
import base.FilePathParts
import app.options.FileItemClickListener
import app.options.PrefsHelper
import app.options.PlaybackConstants
import app.options.VideoFileManager


/**
 * The activity is its own View.OnClickListener, so onClick dispatches the toolbar, view-mode and
 * sort buttons by view id. It is also a FileItemClickListener and is handed to FileAdapter in that
 * role.
 */
class HomeActivityNew : BaseActivity(),  View.OnClickListener, FileItemClickListener {
    private lateinit var tvViewMode: TextView
    private lateinit var mRelListView: RelativeLayout
    private lateinit var mRelGridView: RelativeLayout
    private lateinit var mImgListView: ImageView
    private lateinit var mImgGridView: ImageView

    /**
     * One RecyclerView serves both modes. setupFileList and setupFolderList each put in a fresh
     * adapter and layout manager on every load.
     */
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Null until the first background load finishes, which is why restoreStateAndHideSortButtons
     * reaches it with a safe call.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Shown when loadList starts a fetch and hidden on the UI thread just before the new adapter
     * is built.
     */
    private lateinit var pbFileList: ProgressBar

    /**
     * The six sort buttons sit inside menuButton and start hidden. The menu toggle listener
     * decides which ones appear for the current mode, and onClick maps each one to a sort key.
     */
    private lateinit var mFabSortResolution: FloatingActionButton
    private lateinit var mFabSortSize: FloatingActionButton
    private lateinit var mFabSortLength: FloatingActionButton
    private lateinit var mFabSortPlayedTime: FloatingActionButton
    private lateinit var mFabSortDate: FloatingActionButton
    private lateinit var mFabSortName: FloatingActionButton
    /**
     * Both blur views are looked up again in showBlurOverlay and hideBlurOverlay, so these fields
     * hold values only after one of those methods has run.
     */
    private lateinit var blurLayout: BlurView
    private lateinit var viewBlur: View

    /**
     * isGridMode picks the layout manager and the adapter style. isFilesMode picks whether
     * loadList fetches files or folders, which sort keys onClick stores and which sort buttons the
     * menu shows. Both start false, so the first load lists folders in a single column.
     */
    private var isGridMode = false
    private var isFilesMode = false
    /**
     * Filled off the main thread by loadList, then edited in place on the UI thread by delete and
     * played-time sorting. It is also assigned to PlaybackConstants.playlist when a file is
     * played.
     */
    private var mFilesList: MutableList<FilesModel> = ArrayList()
    private var myFolders: MutableList<FolderModel> = ArrayList()
    /**
     * Re-read from SugarRecord (isfavourite = "true") right before each use, so no method relies
     * on a value left here by an earlier call.
     */
    private var favourites: List<FilesModel>
    /**
     * Holds the current record inside the loop in removeFromFavourites.
     */
    private lateinit var favouriteFile: FilesModel
    /**
     * Both adapters stay null until their first load. Code that calls fileAdapter!! needs the file
     * list to have been built at least once.
     */
    private var fileAdapter: FileAdapter? = null
    private var folderAdapter: FolderAdapter? = null

    lateinit var rlRootMain: LinearLayout

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Closed by hideBlurOverlay and the sort handlers when isMenuOpen is true. Its toggle listener
     * in setupToolbar keeps isMenuOpen current.
     */
    lateinit var menuButton: FloatingActionMenu
    private var isMenuOpen = false

    /**
     * Flipped on each played-time sort in files mode. The first press sets it true and uses the
     * Desc comparator, the second sets it false and uses the Asc one, and the presses keep
     * alternating.
     */
    private var isSortReversed = false
    lateinit var bottomNavigation: BubbleNavigationLinearView
    private lateinit var appIcon: ImageView
    /**
     * Re-read from SugarRecord (iswatched = "true") by delete and rename before they match records
     * against the chosen file.
     */
    private var watchedFiles: List<FilesModel>
    /**
     * Read only by restoreStateAndHideSortButtons, which resumes a pending rename or delete when
     * one of these is true. Both start false.
     */
    private var renameRequested = false
    private var deleteRequested = false
    /**
     * The two list fields have no initializers, so they get empty lists here before any method can
     * read them.
     */
    init {
        favourites = ArrayList()
        watchedFiles = ArrayList()
    }


    /**
     * Adds nothing to the base class. Setup happens in onCreate and per-visit work in onResume.
     */
    override fun onStart() {
        super.onStart()

    }


    /**
     * Undoes showBlurOverlay and brings back the bottom navigation, and many dialogs call it on
     * every exit path. The views are looked up here as well because restoreStateAndHideSortButtons
     * calls this from onCreate, before showBlurOverlay has ever assigned them.
     */
    private fun hideBlurOverlay() {
        // An open sort menu is closed before the blur is removed, so the menu and the overlay come
        // down together.
        if (isMenuOpen) {
            menuButton.close(true)
        }
        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)
        viewBlur.setVisibility(View.GONE);
        blurLayout.setBlurEnabled(false);
        bottomNavigation.visibility=View.VISIBLE
    }

    /**
     * removeFromFavourites matches by displayName, so every favourite record with that name is
     * removed. Refreshing fileAdapter needs the file list to have been built. Back presses and
     * outside taps reach the cancel listener, so the blur is removed on each way out.
     */
    private fun showRemoveFavouriteDialog(selectedItem: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)
        dialog.setOnCancelListener { hideBlurOverlay() }

        val tvBtnCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        val tvBtnRemove = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!
        tvBtnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()

        }
        tvBtnRemove.setOnClickListener {
            removeFromFavourites(selectedItem.displayName!!)
            fileAdapter!!.notifyDataSetChanged()
          dialog.dismiss()
            hideBlurOverlay()
        }
        dialog.show()
    }

    /**
     * Blurs the activity's whole content view behind blurLayout and dims it with viewBlur. A tap
     * on viewBlur calls hideBlurOverlay.
     */
    private fun showBlurOverlay() {
        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)
        viewBlur.setOnClickListener() {
            hideBlurOverlay()
        }
        viewBlur.setVisibility(View.VISIBLE);
        val targetView:View = this.getWindow().getDecorView()
        val content=targetView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground=targetView.background
        // Blur radius 5 with auto update, so changes to the list under the overlay stay visible
        // while it is shown. The window background is passed as the clear drawable for each
        // blurred frame.
        blurLayout.setupWith(content).setFrameClearDrawable(windowBackground).setBlurAlgorithm(RenderScriptBlur(this)).setBlurRadius(5f).setBlurAutoUpdate(true).setHasFixedTransformationMatrix(false)
        blurLayout.setBlurEnabled(true);
        // The bottom navigation stays hidden while the blur is on, and hideBlurOverlay shows it
        // again.
        bottomNavigation.visibility=View.GONE


    }

    /**
     * Builds a new adapter over the current mFilesList on every load, with two columns in grid
     * mode. The layout manager is kept in a field so a restored scroll position targets the one in
     * use; each new one starts at the saved scroll position, since the background load may build
     * it only after restoreStateAndHideSortButtons has run.
     */
    private fun setupFileList() {
        // The activity is passed in both of its roles, as an Activity and as the
        // FileItemClickListener for row menu taps.
        fileAdapter = FileAdapter(mFilesList, this, isGridMode, this)
        mRecyclerView.adapter = fileAdapter
        layoutManager = if (isGridMode) {
            // Grid mode uses two columns, and list mode puts one item per row.
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }
        mRecyclerView.layoutManager = layoutManager
        layoutManager!!.scrollToPosition(PlaybackConstants.scrollPosition)

    }

    /**
     * Runs once from onCreate, after loadList has started its background load. A saved scroll
     * position is applied in a post so it runs after the RecyclerView's next layout; a list the
     * load builds later starts at that position itself (setupFileList, setupFolderList). A
     * pending rename or delete is resumed only when there is no saved position and the accessper
     * flag is set. In every case the sort buttons are hidden and the blur is removed.
     */
    private fun restoreStateAndHideSortButtons() {
        if (PlaybackConstants.scrollPosition != 0) {
            mRecyclerView
                .post(
                    Runnable {
                        layoutManager?.scrollToPosition(PlaybackConstants.scrollPosition)
                    }
                )
        }else{
            if(sharedPref.getBoolean("accessper")){
                if(renameRequested){
                    // selectedFile must be non-null whenever renameRequested is set, or the !!
                    // throws.
                    showRenameDialog(PlaybackConstants.selectedFile!!)
                }
                else if(deleteRequested){
                    // A pending delete needs both selectedFile and selectedPosition to be non-null.
                    val item = PlaybackConstants.selectedFile!!
                    val position = PlaybackConstants.selectedPosition!!
                    showDeleteDialog(item, position)
                }
            }
        }
        // The sort buttons are hidden whichever restore branch ran. The menu toggle listener shows
        // the right ones when the menu opens.
        mFabSortResolution.visibility = View.GONE
        mFabSortSize.visibility = View.GONE
        mFabSortLength.visibility = View.GONE
        mFabSortPlayedTime.visibility = View.GONE
        mFabSortDate.visibility = View.GONE
        mFabSortName.visibility = View.GONE
        hideBlurOverlay()
    }

    /**
     * Follows the same steps as setupFileList, but with FolderAdapter, which gets no item click
     * listener. The new layout manager also starts at the saved scroll position.
     */
    private fun setupFolderList() {
        folderAdapter = FolderAdapter(myFolders, this, isGridMode)
        mRecyclerView.adapter = folderAdapter
        layoutManager = if (isGridMode) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)

        }
        mRecyclerView.layoutManager = layoutManager
        layoutManager!!.scrollToPosition(PlaybackConstants.scrollPosition)
    }


    /**
     * The icon of the active mode is tinted teal_200 and the other one icon_color_grey. SRC_IN
     * keeps each icon's shape and replaces its colour. In grid mode, for example, the grid icon is
     * teal and the list icon grey.
     */
    private fun updateViewModeIcons() {
        if (isGridMode) {
            mImgListView.setColorFilter(
                ContextCompat.getColor(this,
                    R.color.icon_color_grey
                ), PorterDuff.Mode.SRC_IN
            )
            mImgGridView.setColorFilter(
                ContextCompat.getColor(this,
                    R.color.teal_200
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            mImgListView.setColorFilter(
                ContextCompat.getColor(this,
                    R.color.teal_200
                ), PorterDuff.Mode.SRC_IN
            )
            mImgGridView.setColorFilter(
                ContextCompat.getColor(this,
                    R.color.icon_color_grey
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Hands videoUri to other apps through a chooser with an empty title.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a content URI it could not open
     * otherwise.
     */
    private fun shareFile(selectedItem: FilesModel) {

        Log.e("SHAREITEM", "share: =====>"+selectedItem.videoUri )
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(selectedItem.videoUri))
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "video/*"
        startActivity(Intent.createChooser(shareIntent, ""))
    }

    /**
     * The delete button sends paths under "/storage/emulated" to commonUtils.deleteVideo and all
     * other paths to deleteFromStorage. A status of 1 means the file is gone. Any other status
     * leaves mFilesList and the records alone but still removes the blur. position must be the
     * item's index in mFilesList at the moment of the click.
     */
    private fun showDeleteDialog(selectedItem: FilesModel, position: Int) {

        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)
        dialog.setOnCancelListener { hideBlurOverlay() }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel)!!
        val btnDelete = dialog.findViewById<MaterialButton>(R.id.btnDelete)!!
        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()

        }
        btnDelete.setOnClickListener {
            var getDeleteStatus = 0
            if(selectedItem.storagePath!!.startsWith("/storage/emulated")){
                getDeleteStatus =  commonUtils.deleteVideo(selectedItem.id!!, Uri.parse(selectedItem.videoUri!!),
                    selectedItem.storagePath!!)
            } else {
                // Returns 0 when storage permission or folder access is missing or the document
                // delete fails. In the first two cases it starts a permission request or the
                // access dialog, and the list keeps the item.
                getDeleteStatus = deleteFromStorage(selectedItem,dialog)
            }
            if(getDeleteStatus==1){
                dialog.dismiss()
                // The item leaves the list before notifyItemRemoved, so the adapter's count
                // matches the removal. notifyItemRangeChanged then rebinds the rows that follow so
                // they pick up their new positions.
                mFilesList.removeAt(position)
                mRecyclerView.adapter!!.notifyItemRemoved(position)
                mRecyclerView.adapter!!.notifyItemRangeChanged(position, mFilesList.size)
                // One second later a full refresh redraws every row.
                Handler(Looper.getMainLooper()).postDelayed({
                    fileAdapter?.notifyDataSetChanged()
                }, 1000)

                // Watched and favourite records are matched by storagePath, so only the deleted
                // file's records go.
                watchedFiles = SugarRecord.find(FilesModel::class.java,"iswatched = ?", "true")
                for (i in 0 until watchedFiles.size) {

                    if(watchedFiles.isNotEmpty()){
                        if (watchedFiles[i].storagePath.equals(selectedItem.storagePath)) {
                            watchedFiles[i].delete()
                        }
                    }

                }
                // Favourite records that point at the deleted path are removed the same way as the
                // watched ones.
                favourites = SugarRecord.find(FilesModel::class.java,"isfavourite = ?", "true")
                for (i in favourites.indices) {
                    if(favourites.isNotEmpty()){
                        if (favourites[i].storagePath.equals(selectedItem.storagePath)) {
                            favourites[i].delete()
                        }
                    }
                }
            }
            hideBlurOverlay()
        }
        dialog.show()
    }

    /**
     * Shared by the "coming soon", empty-name and rename-failure messages. Both the OK button and
     * a cancel remove the blur.
     */
    private fun showErrorDialog(error: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        dialog.setOnCancelListener { hideBlurOverlay() }
        val errorMsg = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val okBtn = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!
        okBtn.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }
        errorMsg.text = error
        dialog.show()
    }

    /**
     * Logs a "Click" analytics event with screen class "MenuClick" and opens the options sheet.
     * position is the row index, which play and delete use later.
     */
    override fun onFileMenuClick(item: FilesModel, position: Int) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MenuClick")
        firebaseAnalytics.logEvent("Click", bundle)
        showFileOptionsDialog(item, position)
    }

    /**
     * Every option dismisses this sheet. Options that open a further dialog leave the blur on, and
     * that dialog removes it when it closes.
     */
    private fun showFileOptionsDialog(selectedItem: FilesModel, position: Int) {
            val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
            dialog.setContentView(R.layout.dialog_file_options)
            showBlurOverlay()
            dialog.setOnCancelListener { hideBlurOverlay() }
            val layPlay = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
            val layLockPrivateFiles = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
            val layAddFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
            val layRename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
            val layDelete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
            val layShare = dialog.findViewById<LinearLayout>(R.id.layShare)!!
            val layRemoveFavourite = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

            // A favourite counts as a match when its displayName equals the selected file's, and
            // any match shows Remove in place of Add. With no favourites both rows keep the
            // visibility set in the layout.
            favourites = SugarRecord.find(FilesModel::class.java,"isfavourite = ?", "true")

            if (favourites.size != 0) {
                for (i in favourites.indices) {
                    if(favourites[i].displayName.equals(selectedItem.displayName)){
                        layRemoveFavourite.visibility = View.VISIBLE
                        layAddFavourite.visibility = View.GONE
                    }
                }
            }

            layPlay.setOnClickListener {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PlayClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                hideBlurOverlay()
                // The player screen opens only when inPip is true. The notification
                // service is started either way.
                if (PlaybackConstants.inPip) {
                    val intent = Intent(this, VideoPlayerActivity::class.java)
                    PlaybackConstants.isFinishRequested = true
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                val serviceIntent = Intent(this, PlayerNotificationService::class.java)
                // playlist and currentIndex are both assigned before the service is started.
                PlaybackConstants.playlist = mFilesList
                PlaybackConstants.currentIndex = position
                // From API 26 the service is started with startForegroundService, which requires
                // it to call startForeground shortly after. Older versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, serviceIntent)
                } else {
                    startService(serviceIntent)
                }
            }
            // Only logs the event and shows the "coming soon" message. The error dialog removes
            // the blur when it closes.
            layLockPrivateFiles.setOnClickListener {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddPrivateClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                val comingSoon = resources.getString(R.string.coming_soon)
                showErrorDialog(comingSoon)
            }
            layAddFavourite.setOnClickListener {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddFavoriteClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showAddToFavouriteDialog(selectedItem)
            }
            // Rename is offered only below API 30; from API 30 the "coming soon" message appears
            // instead. Delete below follows the same version rule.
            layRename.setOnClickListener {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddRenameClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    dialog.dismiss()
                    showRenameDialog(selectedItem)

                }
                else{
                    dialog.dismiss()
                    val comingSoon = resources.getString(R.string.coming_soon)
                    showErrorDialog(comingSoon)
                }
            }
            layDelete.setOnClickListener {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DeleteClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    dialog.dismiss()
                    showDeleteDialog(selectedItem, position)
                }
                else{
                    dialog.dismiss()
                    val comingSoon = resources.getString(R.string.coming_soon)
                    showErrorDialog(comingSoon)
                }
            }
            // The blur is removed before the chooser opens over this screen.
            layShare.setOnClickListener {
                Log.e("showFilesOptionDialog", "showFilesOptionDialog: ======>  LAYOYUT SHARE")
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShareClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                hideBlurOverlay()
                shareFile(selectedItem)
            }
            // The properties row is looked up inline, and commonUtils.showVideoProperties receives
            // the selected item and its position.
            dialog.findViewById<LinearLayout>(R.id.layProperties)!!.setOnClickListener {
                dialog.dismiss()
                hideBlurOverlay()
                commonUtils.showVideoProperties(this, selectedItem, position)
            }
            layRemoveFavourite.setOnClickListener {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RemoveFavoriteClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showRemoveFavouriteDialog(selectedItem)
            }
            dialog.show()
    }

    /**
     * Pops a small chooser between folder and file listing next to the tapped view. With the view
     * at screen (300, 150), the popup is placed at (280, 250), which is 20 px left and 100 px
     * down. Dismissing the popup removes the blur.
     */
    @SuppressLint("InflateParams")
    private fun showViewModeMenu(context: Activity, point: Point) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_view_mode, null)

        val layAllFolder = layout.findViewById<LinearLayout>(R.id.layAllFolder)
        val layAllFiles = layout.findViewById<LinearLayout>(R.id.layAllFiles)
        val rbFolder = layout.findViewById<RadioButton>(R.id.rbFolder)
        val rbFiles = layout.findViewById<RadioButton>(R.id.rbFiles)

        val cardDialog = layout.findViewById<CardView>(R.id.rootCVdialog)
        val llCardDialog = layout.findViewById<LinearLayout>(R.id.llRootCVdialog)

        val popup = PopupWindow(context)
        popup.contentView = layout
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.isFocusable = true
        popup.setOnDismissListener { hideBlurOverlay() }
        // A non-null background lets the focusable popup be dismissed by touches outside it.
        popup.setBackgroundDrawable(BitmapDrawable())
        // Set offset and size for the popup, then display it
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, point.x - 20, point.y + 100)
        showBlurOverlay()

        // The radio buttons show the current mode when the popup opens.
        if (isFilesMode) {
            rbFiles.isChecked = true
            rbFolder.isChecked = false
        } else {
            rbFiles.isChecked = false
            rbFolder.isChecked = true
        }

        // Taps on a row are forwarded to the matching radio button's performClick, so the row and
        // its button share the save-and-reload path below.
        layAllFiles.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFileClick")
            firebaseAnalytics.logEvent("Click", bundle)
            hideBlurOverlay()
            cardDialog.visibility = View.GONE
            llCardDialog.visibility = View.GONE
            rbFiles.performClick()
        }
        layAllFolder.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFolderClick")
            firebaseAnalytics.logEvent("Click", bundle)
            hideBlurOverlay()
            cardDialog.visibility = View.GONE
            llCardDialog.visibility = View.GONE
            rbFolder.performClick()
        }
        // Choosing files saves "prefIsFiles" as true, switches isFilesMode and reloads, and the
        // folder handler below mirrors this with false. The key in "prefSortName" is kept across
        // the switch.
        rbFiles.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFileClick")
            firebaseAnalytics.logEvent("Click", bundle)
            hideBlurOverlay()
            cardDialog.visibility = View.GONE
            llCardDialog.visibility = View.GONE
            rbFolder.isChecked = false
            popup.dismiss()
            sharedPref.putBoolean("prefIsFiles", true)
            isFilesMode = true
            loadList()
        }
        rbFolder.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFolderClick")
            firebaseAnalytics.logEvent("Click", bundle)
            hideBlurOverlay()
            cardDialog.visibility = View.GONE
            llCardDialog.visibility = View.GONE
            rbFiles.isChecked = false
            popup.dismiss()
            sharedPref.putBoolean("prefIsFiles", false)
            isFilesMode = false
            loadList()
        }
    }

    /**
     * A blank name (validation.isEmpty) shows an error and keeps the rename dialog open.
     */
    private fun showRenameDialog(selectedItem: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_video)
        dialog.setOnCancelListener { hideBlurOverlay() }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val btnSave = dialog.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val etVideoName = dialog.findViewById<EditText>(R.id.etFileName_rename)!!
        // Filled with the trimmed text when Save is tapped.
        var updatedFileName:String? = null
        btnCancel.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }

        btnSave.setOnClickListener {
            updatedFileName = etVideoName.text.toString().trim()
            // On a blank name the blur is removed and the error dialog opens while this sheet
            // stays up, so the user can type again.
            if(validation.isEmpty(updatedFileName!!)) {
                hideBlurOverlay()
                val fileNameMandatory = resources.getString(R.string.filename_is_mandatory)
                showErrorDialog(fileNameMandatory)
            }
            else{
                // The sheet closes before the duplicate check. After a clash the user has to
                // reopen rename from the item menu.
                dialog.dismiss()
                var hasFileName = false
                // The entered name is compared with every item's title ignoring case, so "Holiday"
                // clashes with an existing title "holiday". The loop keeps going after the first
                // match.
                for(item in mFilesList){
                    if(item.title.toString().equals(updatedFileName, true)){
                        hasFileName = true
                    }
                }
                if(hasFileName){
                    //When file name exits show the dialog "Name already exist" error dialog

                    showRenameErrorDialog()
                }
                else{
                    // Uses the same "/storage/emulated" split as delete. Internal storage is
                    // renamed directly, and other storage goes through the granted tree URI.
                    if(selectedItem.storagePath!!.startsWith("/storage/emulated")){
                        hideBlurOverlay()
                        renameFileInternal(selectedItem,updatedFileName!!)
                    }
                    else{
                        renameSdCardFile(selectedItem,updatedFileName!!)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Tells the user the name is taken, and OK removes the blur.
     */
    private fun showRenameErrorDialog(){
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val okBtn = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        okBtn.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Reuses the rename-error layout with new texts: msg as the heading, the detect_sdcard_path
     * string as the body and grant_access on the button. OK opens the document-tree picker at
     * videoUri, which must be non-null here.
     */
    private fun showPermissionDialog(videoUri: Uri?, msg:String){
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val tvError = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        val okBtn = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        val tvMessage = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!
        tvError.text = msg
        tvMessage.text = getString(R.string.detect_sdcard_path)
        okBtn.text = getString(R.string.grant_access)
        okBtn.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
            openTreePicker(videoUri!!)
        }
        dialog.show()
    }


    /**
     * Deletes every favourite record whose displayName equals the given name, and each record's
     * displayName must be non-null. Setting isfavourite to "false" first changes only the object
     * that is about to be deleted.
     */
    private fun removeFromFavourites(displayName: String){
        favourites = SugarRecord.find(FilesModel::class.java,"isfavourite = ?", "true")

        for (i in 0 until favourites.size) {
            favouriteFile = favourites[i]
            if(favouriteFile.displayName!! == displayName){
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }



    /**
     * Must run after bindViews has assigned the view fields, which is why bindViews calls it last.
     * It wires the search and stream shortcuts, the app icon, every click target and the sort
     * menu, then resets the sort flags and starts a list load.
     */
    private fun setupToolbar() {
        val toolbarTitle=findViewById<MaterialTextView>(R.id.tv_text_toolbar)
        val iconSearch = findViewById<ImageView>(R.id.iv_search_toolbar)
        val streamIcon = findViewById<ImageView>(R.id.iv_stream_video_toolbar)
        // appIcon is assigned before loadAppIcon loads into it, and tapping the icon loads the GIF
        // again.
        appIcon=findViewById(R.id.iv_app_icon_gif)
        toolbarTitle.text = resources.getString(R.string.menu_home)
         iconSearch.visibility = View.VISIBLE
        streamIcon.visibility = View.VISIBLE
        loadAppIcon()
        appIcon.setOnClickListener {
            loadAppIcon()
        }

        iconSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
            overridePendingTransition(0,0)
        }
        streamIcon.setOnClickListener {
            startActivity(Intent(this, StreamVideoActivity::class.java))
            overridePendingTransition(0,0)
        }
        // The icons are tinted from isGridMode before any list exists.
        updateViewModeIcons()
        tvViewMode.setOnClickListener(this)
        mRelListView.setOnClickListener(this)
        mRelGridView.setOnClickListener(this)
        mFabSortName.setOnClickListener(this)
        mFabSortDate.setOnClickListener(this)
        mFabSortPlayedTime.setOnClickListener(this)
        mFabSortLength.setOnClickListener(this)
        mFabSortSize.setOnClickListener(this)
        mFabSortResolution.setOnClickListener(this)
        mRecyclerView.setOnClickListener(this)
        rlRootMain.setOnClickListener(this)
        menuButton.setClosedOnTouchOutside(true)
        menuButton.setIconAnimated(false)
        // setMenuOpen runs first, so when the closing branch calls hideBlurOverlay, isMenuOpen is
        // already false and that method does not try to close the menu again.
        menuButton.setOnMenuToggleListener { opened ->
            setMenuOpen(opened)
            if (opened) {
                // Folder mode offers only size, date and name sorting
                if (!isFilesMode) {
                    mFabSortResolution.visibility = View.GONE
                    mFabSortSize.visibility = View.VISIBLE
                    mFabSortLength.visibility = View.GONE
                    mFabSortPlayedTime.visibility = View.GONE
                    mFabSortDate.visibility = View.VISIBLE
                    mFabSortName.visibility = View.VISIBLE
                } else {
                    mFabSortResolution.visibility = View.VISIBLE
                    mFabSortSize.visibility = View.VISIBLE
                    mFabSortLength.visibility = View.VISIBLE
                    mFabSortPlayedTime.visibility = View.VISIBLE
                    mFabSortDate.visibility = View.VISIBLE
                    mFabSortName.visibility = View.VISIBLE
                }
                showBlurOverlay()
            } else {
                mFabSortResolution.visibility = View.GONE
                mFabSortSize.visibility = View.GONE
                mFabSortLength.visibility = View.GONE
                mFabSortPlayedTime.visibility = View.GONE
                mFabSortDate.visibility = View.GONE
                mFabSortName.visibility = View.GONE
                hideBlurOverlay()
            }
        }
        commonUtils.resetSortFlags()
        loadList()
    }

    /**
     * Looks up every view the screen uses, then hands over to setupToolbar.
     */
    private fun bindViews() {
        tvViewMode = findViewById(R.id.tvViewMode)
        mRelListView = findViewById(R.id.relListView)
        mImgListView = findViewById(R.id.imgListView)
        mRelGridView = findViewById(R.id.relGridView)
        mImgGridView = findViewById(R.id.imgGridView)
        mFabSortResolution = findViewById(R.id.fabSortResolution)
        mFabSortSize = findViewById(R.id.fabSortSize)
        mFabSortLength = findViewById(R.id.fabSortLength)
        mFabSortPlayedTime = findViewById(R.id.fabSortPlayedTime)
        mFabSortDate = findViewById(R.id.fabSortDate)
        mFabSortName = findViewById(R.id.fabSortName)
        rlRootMain = findViewById(R.id.rlRootMain)
        mRecyclerView = findViewById(R.id.rvList)
        pbFileList = findViewById(R.id.pbFileList)
        menuButton = findViewById(R.id.btn_menu)
        bottomNavigation = findViewById<BubbleNavigationLinearView>(R.id.bottom_navigation_view_linear)
        bottomNavigation.getCurrentActiveItemPosition()
        setupToolbar()

    }

    /**
     * 123 is the request code openTreePicker uses. A granted tree URI goes into
     * PlaybackConstants.treeUri and "renameexternalboolean" is set, so later deletes and renames
     * outside "/storage/emulated" take the tree-URI path instead of asking again. A cancelled
     * picker or an empty result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123 && resultCode == RESULT_OK){
            data?.data?.also { uri ->
                PlaybackConstants.treeUri = uri
                sharedPref.putBoolean("renameexternalboolean", true)
                DocumentFile.fromTreeUri(this, uri)
            }
        }
    }

    /**
     * Adding copies the selected item's descriptive fields into a new FilesModel with isfavourite
     * "true" and saves it as its own record. It then opens FavouriteActivity without a transition.
     * iswatched and playedTimeStamp are not copied.
     */
    private fun showAddToFavouriteDialog(selectedItem: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)
        dialog.setOnCancelListener { hideBlurOverlay() }

        val tvBtnCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_fav)!!
        val tvBtnAdd = dialog.findViewById<MaterialTextView>(R.id.tv_add_btn_fav)!!
        tvBtnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }
        tvBtnAdd.setOnClickListener {
            hideBlurOverlay()
            val favouriteFile = FilesModel()
            favouriteFile.id = selectedItem.id
            favouriteFile.size = selectedItem.size
            favouriteFile.date = selectedItem.date
            favouriteFile.displayName = selectedItem.displayName
            favouriteFile.title = selectedItem.title
            favouriteFile.duration = selectedItem.duration
            favouriteFile.bucketName = selectedItem.bucketName
            favouriteFile.resolution = selectedItem.resolution
            favouriteFile.width = selectedItem.width
            favouriteFile.height = selectedItem.height
            favouriteFile.videoUri = selectedItem.videoUri
            favouriteFile.storagePath = selectedItem.storagePath
            favouriteFile.isfavourite = "true"
            favouriteFile.save()
            dialog.dismiss()

            val intent = Intent(this, FavouriteActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0,0)
        }
        dialog.show()
    }
    /**
     * Returns 1 only when commonUtils.deleteDocument reports success, and 0 in every other case.
     * Without "renameexternalboolean" it closes the sheet and asks for folder access through
     * showPermissionDialog. With the flag but no storage permission, it requests that permission.
     * The display name joins fileName and extension with a dot, so "clip" and "mp4" give
     * "clip.mp4".
     */
    private fun deleteFromStorage(selectedItem: FilesModel, dialog: BottomSheetDialog): Int {
        val fileDetail = FilePathParts(selectedItem.storagePath,'/','.')
        val fileDisplayName = "${fileDetail.fileName()}.${fileDetail.extension()}"
        var isDeleted = 0
        if(sharedPref.getBoolean("renameexternalboolean")){
            if(!commonUtils.hasStoragePermission()){
                hideBlurOverlay()
                commonUtils.requestStoragePermission(this)
            }
            else {
                //this will grant uri permission
                grantUriPermission(packageName, PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                //this will persist uri permission
                contentResolver.takePersistableUriPermission(PlaybackConstants.treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val pathUri = Uri.parse(selectedItem.videoUri!!)
                val delete = commonUtils.deleteDocument(pathUri, fileDisplayName)
                 isDeleted = if (delete)
                    1
                else
                    0
            }
            // The sheet is closed here whether or not the delete worked, and showDeleteDialog
            // dismisses it again on success.
            dialog.dismiss()
        }
        else{
            dialog.dismiss()
            val pathUri = Uri.parse(selectedItem.videoUri!!)
            val deleteVideoTitle = getString(R.string.delete_video_title)
            showPermissionDialog(pathUri, deleteVideoTitle)
        }
        return isDeleted
    }

    /**
     * Dispatches by view id, and v must be non-null. In files mode the sort buttons store
     * sortResolution, sortSize, sortLength, sortDate or sortName in "prefSortName". In folder mode
     * size, date and name store sortSizeFolder, sortDateFolder and sortNameFolder, while
     * resolution and length only remove the blur. Each stored key is followed by loadList, which
     * reads it back.
     */
    @SuppressLint("NewApi", "ResourceType")
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tvViewMode -> {
                // The view's screen coordinates become the anchor point that showViewModeMenu
                // offsets.
                val viewModeMenu = IntArray(2)
                v.getLocationOnScreen(viewModeMenu)
                val location = Point()
                location.x = viewModeMenu[0]
                location.y = viewModeMenu[1]
                showViewModeMenu(this, location)
            }
            // The list and grid buttons persist "prefIsGrid", retint the icons, rebuild the list
            // in the new layout and hide the sort buttons.
            R.id.relListView -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ListviewClick")
                firebaseAnalytics.logEvent("Click", bundle)
                this.sharedPref.putBoolean("prefIsGrid",false)
                isGridMode = false
                updateViewModeIcons()
                loadList()
                hideBlurOverlay()
                mFabSortResolution.visibility = View.GONE
                mFabSortSize.visibility = View.GONE
                mFabSortLength.visibility = View.GONE
                mFabSortPlayedTime.visibility = View.GONE
                mFabSortDate.visibility = View.GONE
                mFabSortName.visibility = View.GONE
            }
            R.id.relGridView -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "GridviewClick")
                firebaseAnalytics.logEvent("Click", bundle)
                this.sharedPref.putBoolean("prefIsGrid",true)
                isGridMode = true
                updateViewModeIcons()
                loadList()
                hideBlurOverlay()
                mFabSortResolution.visibility = View.GONE
                mFabSortSize.visibility = View.GONE
                mFabSortLength.visibility = View.GONE
                mFabSortPlayedTime.visibility = View.GONE
                mFabSortDate.visibility = View.GONE
                mFabSortName.visibility = View.GONE
            }
            R.id.fabSortResolution -> {
                if (isFilesMode) {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortResolutionClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortResolution")
                    loadList()
                }
                hideBlurOverlay()
            }
            R.id.fabSortSize -> {
                if (isFilesMode) {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortSizeClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortSize")
                    loadList()
                }
                else {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortSizeFolder")
                    loadList()
                }
                hideBlurOverlay()
            }
            R.id.fabSortLength -> {
                if (isFilesMode) {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortLengthClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortLength")
                    loadList()
                }
                hideBlurOverlay()
            }
            // Played-time sorting stores no key. It reorders the list already loaded, in both
            // modes.
            R.id.fabSortPlayedTime -> {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortPlayedTimeClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sortByPlayedTime()
                hideBlurOverlay()
            }
            R.id.fabSortDate -> {
                if (isFilesMode) {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortDateClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortDate")
                    loadList()
                }
                else {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortDateFolder")
                    loadList()
                }
                hideBlurOverlay()
            }
            R.id.fabSortName -> {
                if (isFilesMode) {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortName")
                    loadList()
                }
                else {
                    if (isMenuOpen) {
                        menuButton.close(true)
                    }
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    firebaseAnalytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortNameFolder")
                    loadList()
                }
                hideBlurOverlay()
            }
            // A tap on the list itself removes the blur.
            R.id.rvList ->{
                hideBlurOverlay()
            }
        }

    }

    /**
     * Called by the menu toggle listener so that hideBlurOverlay and the sort handlers know
     * whether menuButton is open.
     */
    fun setMenuOpen(menuOpen: Boolean) {
        isMenuOpen = menuOpen
    }

    /**
     * sharedPref and commonUtils are assigned before bindViews, because bindViews ends in
     * setupToolbar, which calls loadList and reads both. restoreStateAndHideSortButtons runs last,
     * after a load has already started on its background thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        initNavigation(this)
        sharedPref = PrefsHelper(this)
        commonUtils = VideoFileManager(this)
        PrivateFile()
        AdLoader(this)
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomeFragment")
        // Logs a SCREEN_VIEW analytics event with screen class "HomeFragment".
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        bindViews()

        loadList()
        restoreStateAndHideSortButtons()
    }

    override fun onResume() {
        super.onResume()

        // Navigation item 0 is selected each time the screen comes back to the front.
        selectNavItem(0)
        Log.e("onResume", "onResume: home fragment"  )
    }

    override fun onPause() {
        super.onPause()
        // Passing zero for both animations removes the transition animation when another screen
        // opens over this one.
        overridePendingTransition(0,0)
    }

    /**
     * Shows the progress bar, sets the header text, and stores "sortDate" when the saved key is
     * null or empty, before the thread reads the key back. Each call starts its own thread, and
     * whichever thread finishes last supplies the list on screen.
     */
    private fun loadList() {
        if (isFilesMode) {
            pbFileList.visibility = View.VISIBLE
            tvViewMode.text = getString(R.string.all_files)
            val sortName = sharedPref.getString("prefSortName")
            if (sortName == null || sortName.isEmpty()) {
                this.sharedPref.putString("prefSortName", "sortDate")
            }
            Thread {
                // The result of getVideoList for the current key is copied into a new mutable list
                // that replaces mFilesList.
                mFilesList = commonUtils.getVideoList(this.sharedPref.getString("prefSortName"), false, "").toMutableList()
                    // Views and adapters are touched only inside this block, on the UI thread.
                    runOnUiThread {
                        pbFileList.visibility = View.GONE
                        setupFileList()
                    }

            }.start()
        }
        else {
            pbFileList.visibility = View.VISIBLE
            tvViewMode.text = getString(R.string.all_folders)
            val sortName = sharedPref.getString("prefSortName")
            if (sortName == null || sortName.isEmpty()) {
                this.sharedPref.putString("prefSortName", "sortDate")
            }
            Thread {
                // The result of getFolderList replaces myFolders directly.
                myFolders = commonUtils.getFolderList(this.sharedPref.getString("prefSortName"))

                runOnUiThread {
                    pbFileList.visibility = View.GONE
                    setupFolderList()
                }
            }.start()
        }
    }

    /**
     * Copies playedTimeStamp from stored records onto the loaded items, sorts them in place and
     * refreshes the adapter without a reload. Files are matched by storagePath against every
     * FilesModel record, and folders by bucketName against every FolderModel record. When several
     * records match one item, the last one listed wins. The cost is records times items
     * comparisons; for example, 50 records and 200 files give 10,000.
     */
    private fun sortByPlayedTime() {
        if (isFilesMode) {
            tvViewMode.text = getString(R.string.all_files)
            val watchedFiles = SugarRecord.listAll(FilesModel::class.java)

            for (i2 in 0 until watchedFiles.size) {
                for (i in 0 until mFilesList.size) {
                    if(watchedFiles[i2].storagePath.equals(mFilesList[i].storagePath)){
                        mFilesList[i].playedTimeStamp=watchedFiles[i2].playedTimeStamp
                    }
                }
            }
            // Files mode alternates the order on each press. Lists of 0 or 1 items skip the sort
            // but still flip the flag.
            if (!isSortReversed) {
                isSortReversed = true
                if (mFilesList.size > 1) {
                    mFilesList.sortWith(NewHomeFilesDescComparator())
                }
            } else {
                isSortReversed = false
                if (mFilesList.size > 1) {
                    mFilesList.sortWith(NewHomeFilesAscComparator())
                }
            }
            // fileAdapter must exist, which means the file list has loaded at least once.
            fileAdapter!!.notifyDataSetChanged()
        }
        else {
            tvViewMode.text = getString(R.string.all_folders)
            val watchedFolders = SugarRecord.listAll(FolderModel::class.java)

            for (i2 in 0 until watchedFolders.size) {
                for (i in 0 until myFolders.size) {
                    if(watchedFolders[i2].bucketName.equals(myFolders[i].bucketName)){
                        myFolders[i].playedTimeStamp=watchedFolders[i2].playedTimeStamp
                    }
                }
            }
            // Folder mode uses the Desc comparator on every press, with no alternation.
            if (myFolders.size > 1) {
                myFolders.sortWith(NewHomeFoldersDescComparator())
            }

            folderAdapter?.notifyDataSetChanged()
        }

    }


    /**
     * Loads the animated logo from the raw resources through Glide as a GIF into appIcon, with
     * GlideLoadListener attached to the request.
     */
    private fun loadAppIcon(){
        val requestBuilder : RequestBuilder<GifDrawable> = Glide.with(this).asGif()
            .load(R.raw.ic_logo_gif).listener(GlideLoadListener())
        requestBuilder.into(appIcon)
    }

    /**
     * Opens the system folder picker, and EXTRA_INITIAL_URI asks it to start at the file's
     * location. The result arrives in onActivityResult under request code 123.
     */
    private fun openTreePicker(pathUri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .apply { putExtra(DocumentsContract.EXTRA_INITIAL_URI, pathUri) }
        startActivityForResult(intent, 123)
    }

    /**
     * Logs and shows an error when renameVideoFile fails. On success, one second later, it
     * updates the first favourite record and the first watched record whose displayName matches
     * the old name ignoring case, then updates selectedItem in place.
     */
    private fun renameFileInternal(selectedItem: FilesModel, textFromET: String){
        // renameVideoFile gets the new name, the old displayName and the storagePath, and the last
        // two must be non-null.
        val reNameFile: Boolean =
            commonUtils.renameVideoFile(
                textFromET,
                selectedItem.displayName!!,
                selectedItem.storagePath!!
            )
        if (reNameFile) {
            // The record update waits one second on the main thread. It reads
            // PlaybackConstants.renamedExtension and renamedUri, which this method does not set
            // itself.
            Handler(Looper.getMainLooper()).postDelayed({
                run {
                    favourites =
                        SugarRecord.find(
                            FilesModel::class.java,
                            "isfavourite = ?",
                            "true"
                        )
                    watchedFiles =
                        SugarRecord.find(
                            FilesModel::class.java,
                            "iswatched = ?",
                            "true"
                        )
                    var isSame = false
                    var isWatchedSame = false
                    val pathParts =
                        FilePathParts(selectedItem.storagePath, '/', '.')
                    val basePath = pathParts.directory()
                    // The new path is the directory, "/", the new name, "." and the old extension.
                    // Directory "/storage/emulated/0/Movies", name "trip" and extension "mp4" give
                    // "/storage/emulated/0/Movies/trip.mp4".
                    val fileName = basePath +"/"+ textFromET +"."+pathParts.extension()
                    PlaybackConstants.renamedPath = fileName
                    // Only the first favourite that matches the old displayName is updated before
                    // the loop breaks, and the watched loop below does the same.
                    if(favourites.isNotEmpty()){
                        for (i in favourites.indices) {
                            if (favourites[i].displayName!!.equals(selectedItem.displayName,true)) {
                                favourites[i].title = textFromET
                                // The renamed values are read only after renamedPath has been
                                // given the new path.
                                favourites[i].displayName = textFromET + PlaybackConstants.renamedExtension
                                favourites[i].videoUri = PlaybackConstants.renamedUri.toString()
                                favourites[i].storagePath = PlaybackConstants.renamedPath
                                favourites[i].isfavourite ="true"
                                favourites[i].save()
                                fileAdapter!!.notifyDataSetChanged()
                                isSame = true
                                break
                            }
                        }
                    }
                    if (watchedFiles.isNotEmpty()) {
                        for (j in watchedFiles.indices) {
                            if (watchedFiles[j].displayName.equals(selectedItem.displayName,true)) {
                                watchedFiles[j].title = textFromET
                                watchedFiles[j].displayName =
                                    textFromET + PlaybackConstants.renamedExtension
                                watchedFiles[j].videoUri =
                                    PlaybackConstants.renamedUri.toString()
                                watchedFiles[j].storagePath =
                                    PlaybackConstants.renamedPath
                                watchedFiles[j].iswatched = "true"
                                watchedFiles[j].save()
                                fileAdapter!!.notifyDataSetChanged()
                                isWatchedSame = true
                                break
                            }
                        }
                    }
                    // The in-memory item gets the new values only after the records, because both
                    // loops above compare against its old displayName.
                    selectedItem.title = textFromET
                    selectedItem.displayName = textFromET+  PlaybackConstants.renamedExtension
                    selectedItem.videoUri = PlaybackConstants.renamedUri.toString()
                    selectedItem.storagePath = PlaybackConstants.renamedPath

                    // selectedItem is saved when no favourite record matched, and again when no
                    // watched record matched.
                    if (!isSame){
                        selectedItem.save()
                    }
                    if (!isWatchedSame){
                        selectedItem.save()
                    }
                }
                // The adapter is refreshed once more after the block, whether or not any record
                // matched.
                fileAdapter!!.notifyDataSetChanged()
                // Logs each favourite's name, title, flag and path after the update.
                val myFavouriteVideo =
                    SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        "true"
                    )
                for (i in myFavouriteVideo.indices) {
                    val filesModel = myFavouriteVideo[i]
                    Log.e("RENAME", "showRenameDialog: DISPLAYNAME -> ${filesModel.displayName} --- TITLENAME -> ${filesModel.title} --- ISFAV -> ${filesModel.isfavourite} --- STORAGEPATH -> ${filesModel.storagePath}", )
                }
            }, 1000
            )
        }
        else {
            Log.e("reNameFile", "reNameFile:  ELSEE PART" )
            // A failed rename shows the rename error message and leaves the list and the records
            // unchanged.
            showErrorDialog(getString(R.string.dlg_rename_error_message))

        }
    }
    /**
     * Needs "renameexternalboolean", which is set once a tree URI is granted, and storage
     * permission. Without the flag it only shows showPermissionDialog, and without the permission
     * it only requests it, so the user has to rename again afterwards. With both, renameDocument
     * gets the path, a URI for the file, the new name and the tree root.
     */
    private fun renameSdCardFile(selectedItem: FilesModel, textFromET: String){
        if (sharedPref.getBoolean("renameexternalboolean")) {

            if (!commonUtils.hasStoragePermission()) {
                hideBlurOverlay()
                commonUtils.requestStoragePermission(this)

            } else {
                // The tree root comes from the stored tree URI, and renameDocument below needs it
                // to be non-null.
                val rootDocumentFile =
                    DocumentFile.fromTreeUri(this, PlaybackConstants.treeUri)

                //this will grant uri permission
                grantUriPermission(
                    packageName, PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                //this will persist uri permission
                contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                Log.e("VIDEOURI", "reNameSdCardPath: ${selectedItem.videoUri}")
                // A non-empty videoUri is used as it is, and an empty one is replaced by a file
                // URI built from storagePath. videoUri must be non-null in both cases.
                if (!selectedItem.videoUri!!.isEmpty()) {

                    val pathUri = Uri.parse(selectedItem.videoUri!!)
                    commonUtils.renameDocument(
                        selectedItem.storagePath!!,
                        pathUri,
                        textFromET,
                        rootDocumentFile!!
                    )
                } else {
                    var pathUri = Uri.fromFile(File(selectedItem.storagePath!!))
                    commonUtils.renameDocument(
                        selectedItem.storagePath!!,
                        pathUri!!,
                        textFromET,
                        rootDocumentFile!!
                    )
                }
                // The blur is removed before the delayed update.
                hideBlurOverlay()
                // The delayed record update matches renameFileInternal step by step. It uses the
                // same new-path rule and the same first-match updates of the favourite and watched
                // records.
                Handler(Looper.getMainLooper()).postDelayed({
                    run {
                        favourites =
                            SugarRecord.find(
                                FilesModel::class.java,
                                "isfavourite = ?",
                                "true"
                            )
                        watchedFiles =
                            SugarRecord.find(
                                FilesModel::class.java,
                                "iswatched = ?",
                                "true"
                            )
                        var isSame = false
                        var isWatchedSame = false
                        val pathParts =
                            FilePathParts(selectedItem.storagePath, '/', '.')
                        val basePath = pathParts.directory()
                        val fileName = basePath +"/"+ textFromET +"."+pathParts.extension()
                        PlaybackConstants.renamedPath = fileName
                        if(favourites.isNotEmpty()){
                            for (i in favourites.indices) {
                                if (favourites[i].displayName!!.equals(selectedItem.displayName,true)) {
                                    favourites[i].title = textFromET
                                    favourites[i].displayName = textFromET + PlaybackConstants.renamedExtension
                                    favourites[i].videoUri = PlaybackConstants.renamedUri.toString()
                                    favourites[i].storagePath = PlaybackConstants.renamedPath
                                    favourites[i].isfavourite ="true"
                                    favourites[i].save()
                                    fileAdapter!!.notifyDataSetChanged()
                                    isSame = true
                                    break
                                }
                            }
                        }
                        if (watchedFiles.isNotEmpty()) {
                            for (j in watchedFiles.indices) {
                                if (watchedFiles[j].displayName.equals(selectedItem.displayName,true)) {
                                    watchedFiles[j].title = textFromET
                                    watchedFiles[j].displayName =
                                        textFromET + PlaybackConstants.renamedExtension
                                    watchedFiles[j].videoUri =
                                        PlaybackConstants.renamedUri.toString()
                                    watchedFiles[j].storagePath =
                                        PlaybackConstants.renamedPath
                                    watchedFiles[j].iswatched = "true"
                                    watchedFiles[j].save()
                                    fileAdapter!!.notifyDataSetChanged()
                                    isWatchedSame = true
                                    break
                                }
                            }
                        }
                        selectedItem.title = textFromET
                        selectedItem.displayName = textFromET+  PlaybackConstants.renamedExtension
                        selectedItem.videoUri = PlaybackConstants.renamedUri.toString()
                        selectedItem.storagePath = PlaybackConstants.renamedPath

                        if (!isSame){
                            selectedItem.save()
                        }
                        if (!isWatchedSame){
                            selectedItem.save()
                        }
                    }
                    fileAdapter!!.notifyDataSetChanged()

                }, 1000)
            }
        }
        else{
            // Asks for folder access, and the picker opens at the file's own URI once the user
            // agrees.
            val pathUri = Uri.parse(selectedItem.videoUri)
            val renameVideoTitle = getString(R.string.rename_video_title)
            showPermissionDialog(pathUri, renameVideoTitle)
        }
    }


}
