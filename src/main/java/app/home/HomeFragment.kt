/*
 * Shows the device's videos on the home tab, either as a flat file list or grouped by folder, in a
 * one-column list or a two-column grid, and lets the user sort, play, share, favourite, rename and
 * delete them. Setup runs from onCreateView through initViews, which restores the stored mode
 * flags, wires the buttons to onClick and starts refreshFileList. That method loads on a worker
 * thread and installs a fresh adapter on the UI thread. A file row's menu arrives through
 * onFileMenuClick and opens an options sheet whose actions lead to further bottom sheets, most of
 * which end in hideOverlay to undo the blur that setupBlurView started. Shared state lives in the
 * files and folders lists, in the preferences behind sharedPref, in SugarRecord rows holding
 * favourite and watched copies of FilesModel matched by display name, and in PlaybackConstants,
 * which carries the playlist, the granted document tree and the rename results.
 */
package app.home

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.EditText
import androidx.cardview.widget.CardView
import androidx.documentfile.provider.DocumentFile
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.home.GlideLoadListener
import com.zenlavex.offline.fragment.stream_video.StreamVideoActivity
import com.zenlavex.offline.ui.Search.SearchActivity
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.FolderModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import app.adapter.FileAdapter
import app.adapter.FolderAdapter
import app.ui.BaseFragment
import base.FilePathParts
import ads.AdLoader
import app.options.FileItemClickListener
import app.options.PlaybackConstants
import app.options.PrefsHelper
import app.options.VideoFileManager

/**
 * Receives the clicks registered in initViews through onClick, which dispatches them by view id.
 * It also gets row-menu callbacks from FileAdapter, which is given this fragment as its
 * FileItemClickListener.
 */
class HomeFragment : BaseFragment(), View.OnClickListener, FileItemClickListener {

    /**
     * Shows the current mode, all files or all folders, as set by refreshFileList and
     * sortByPlayedTime; tapping it opens the mode popup at its screen position.
     */
    private lateinit var viewModeText: TextView

    /**
     * Tapping either row switches the layout through onClick; updateViewModeIcons tints the icons
     * inside to mark which one is active.
     */
    private lateinit var listViewLayout: RelativeLayout
    private lateinit var gridViewLayout: RelativeLayout
    private lateinit var listViewIcon: ImageView
    private lateinit var gridViewIcon: ImageView

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    /**
     * Sort buttons inside menuButton. All six are hidden whenever the menu closes, on a list or
     * grid change and on resume, and the toggle listener decides which ones appear when the menu
     * opens.
     */
    private lateinit var sortResolutionButton: FloatingActionButton
    private lateinit var sortSizeButton: FloatingActionButton
    private lateinit var sortLengthButton: FloatingActionButton
    private lateinit var sortPlayedTimeButton: FloatingActionButton
    private lateinit var sortDateButton: FloatingActionButton
    private lateinit var sortNameButton: FloatingActionButton

    lateinit var rootLayout: LinearLayout
    /**
     * Blur surface and dimming view behind the sheets, the popup and the open menu; setupBlurView
     * and hideOverlay both look them up again rather than relying on initViews.
     */
    private lateinit var blurLayout: BlurView
    private lateinit var viewBlur: View

    /**
     * Mirrors the stored prefIsGrid flag. Whenever an adapter is installed, true gives a
     * two-column GridLayoutManager and false a LinearLayoutManager.
     */
    private var isGridView: Boolean = false
    /**
     * Mirrors the stored prefIsFiles flag; true lists single files and false lists folders. It
     * also picks which sort key each sort button writes and which buttons the menu shows.
     */
    private var isFilesMode: Boolean = false

    /**
     * Read in onResume, together with PlaybackConstants.selectedFile and selectedPosition, to
     * reopen the rename or delete sheet when the accessper preference is set.
     */
    private var pendingRename: Boolean = false
    private var pendingDelete: Boolean = false

    /**
     * Kept so onResume can scroll to a saved position; a new manager is created each time
     * setupFilesList or setupFoldersList installs an adapter.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Null until the first load finishes. The rename, favourite and delete paths dereference
     * filesAdapter with !!, so they expect a file list to have been shown.
     */
    private var filesAdapter: FileAdapter? = null
    private var foldersAdapter: FolderAdapter? = null

    /**
     * Receives a Click event with a SCREEN_CLASS label for most user actions, plus one SCREEN_VIEW
     * event when the views are set up.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Tracks whether the sort menu is open and is updated through setMenuOpen from the toggle
     * listener; hideOverlay and the sort handlers close the menu when it is true.
     */
    private var menuOpen = false
    lateinit var menuButton: FloatingActionMenu
    /**
     * Direction of the next played-time sort in files mode: false means the next press puts the
     * highest playedTimeStamp first and then sets it to true.
     */
    private var sortPlayedTimeReversed: Boolean = false

    /**
     * Each list is replaced as a whole on the UI thread after a load and handed to the new
     * adapter; the sort and delete paths change it in place and then notify that adapter.
     */
    private var folders: MutableList<FolderModel> = ArrayList<FolderModel>()
    private var files: MutableList<FilesModel> = ArrayList<FilesModel>()
    /**
     * Scratch lists refilled from SugarRecord before each use, by querying iswatched or
     * isfavourite for the string true; they are not kept in step between calls.
     */
    private var favouriteFiles: MutableList<FilesModel> = ArrayList<FilesModel>()
    private var watchedFiles: MutableList<FilesModel> = ArrayList<FilesModel>()
    /**
     * Set to each stored favourite in turn while unfavouriteByName scans them.
     */
    private lateinit var currentFavourite: FilesModel

    /**
     * Turns on the dimmed, blurred overlay behind a sheet, the popup or the open sort menu. It
     * blurs the activity's content view live and makes a tap on the dim layer call hideOverlay.
     * Each sheet calls it again, so the blur is set up afresh every time rather than reused.
     */
    private fun setupBlurView() {
        viewBlur = requireView().findViewById(R.id.viewBlur)
        blurLayout = requireView().findViewById(R.id.blurLayout)

        viewBlur.setOnClickListener {
            hideOverlay()
        }

        viewBlur.visibility = View.VISIBLE

        // The window's own background is drawn behind the content before blurring, so areas of the
        // content without a background do not blur to clear.
        val rootView = requireActivity().window.decorView
        val rootViewGroup = rootView.findViewById<ViewGroup>(android.R.id.content)
        val windowBackground = rootView.background

        // Radius 5 keeps the blur light; auto update re-renders it while the content beneath
        // changes, such as the list loading behind an open sheet.
        blurLayout.setupWith(rootViewGroup)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(requireContext()))
            .setBlurRadius(5f)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)

        blurLayout.setBlurEnabled(true)
    }

    /**
     * Wraps the current files list in a new FileAdapter, passing this fragment for row-menu
     * callbacks, and pairs it with a layout manager that matches isGridView. refreshFileList calls
     * it after every load, so a grid change takes effect only through a reload.
     */
    private fun setupFilesList() {
        filesAdapter = FileAdapter(files, requireContext(), isGridView, this)
        recyclerView.adapter = filesAdapter
        layoutManager = if (isGridView) GridLayoutManager(requireContext(), 2) else LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
    }

    /**
     * Folder counterpart of setupFilesList; FolderAdapter gets the activity and no listener from
     * this class.
     */
    private fun setupFoldersList() {
        foldersAdapter = FolderAdapter(folders, requireActivity(), isGridView)
        recyclerView.adapter = foldersAdapter
        layoutManager = if (isGridView) GridLayoutManager(requireContext(), 2) else LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
    }

    /**
     * Colours the active layout icon teal and the other grey; SRC_IN replaces the icon's colour
     * while keeping its shape from the alpha.
     */
    private fun updateViewModeIcons() {
        if (isGridView) {
            listViewIcon.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.icon_color_grey),
                PorterDuff.Mode.SRC_IN
            )
            gridViewIcon.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.teal_200),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            listViewIcon.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.teal_200),
                PorterDuff.Mode.SRC_IN
            )
            gridViewIcon.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.icon_color_grey),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    private fun shareFile(model: FilesModel) {
        Log.e("SHAREITEM", "share: =====>" + model.videoUri)

        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(
            Intent.EXTRA_STREAM,
            Uri.parse(model.videoUri)
        )
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.type = "video/*"
        startActivity(Intent.createChooser(share, ""))
    }

    /**
     * Asks for confirmation, then deletes through one of two routes. On a result of 1 it removes
     * the row and purges stored favourite and watched copies with the same display name. The
     * position must still point to this model in files, because the row is removed by index.
     */
    private fun showDeleteDialog(model: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)
        dialog.setOnCancelListener {
            hideOverlay()
        }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel)!!
        val btnDelete = dialog.findViewById<MaterialButton>(R.id.btnDelete)!!

        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideOverlay()
        }

        btnDelete.setOnClickListener {
            // Paths under /storage/emulated, the shared internal storage, go through
            // commonUtils.deleteVideo with the media id and URI. Any other path goes through
            // deleteVideoFile and the granted document tree. storagePath must be non-null, or the
            // !! throws.
            val deleted = if (model.storagePath!!.startsWith("/storage/emulated")) {
                commonUtils.deleteVideo(model.id!!, Uri.parse(model.videoUri!!), model.storagePath!!)
            } else {
                deleteVideoFile(model, dialog)
            }

            // Example: deleting position 2 of five files removes that entry, tells the adapter
            // that row 2 is gone and rebinds from 2 onward so later rows pick up their new
            // positions; a full refresh follows one second later.
            if (deleted == 1) {
                dialog.dismiss()
                files.removeAt(position)
                recyclerView.adapter!!.notifyItemRemoved(position)
                recyclerView.adapter!!.notifyItemRangeChanged(position, files.size)
                Handler(Looper.getMainLooper()).postDelayed({
                    filesAdapter?.notifyDataSetChanged()
                }, 1000)

                // Stored watched copies are matched by display name, not path, so every watched
                // row with the same name is deleted.
                watchedFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "iswatched = ?",
                        "true"
                    )
                if (watchedFiles.isNotEmpty()) {
                    for (index in watchedFiles.indices) {
                        if (watchedFiles[index].displayName == model.displayName) {
                            watchedFiles[index].delete()
                        }
                    }
                }

                // Favourites are purged the same way, so no favourite row with this display name
                // remains.
                favouriteFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        "true"
                    )
                if (favouriteFiles.isNotEmpty()) {
                    for (index in favouriteFiles.indices) {
                        if (favouriteFiles[index].displayName == model.displayName) {
                            favouriteFiles[index].delete()
                        }
                    }
                }
            }
            // Runs whether or not the delete succeeded. A failed delete therefore clears the
            // overlay but leaves the sheet open, unless deleteVideoFile dismissed it.
            hideOverlay()
        }
        dialog.show()
    }

    /**
     * Generic one-button message sheet; both OK and a cancel clear the overlay.
     */
    private fun showErrorDialog(message: String) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        dialog.setOnCancelListener { hideOverlay() }

        val tvMsg = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val tvBtnOk = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!

        tvBtnOk.setOnClickListener {
            dialog.dismiss()
            hideOverlay()
        }
        tvMsg.text = message
        dialog.show()
    }

    /**
     * Builds the per-file action sheet and starts the blur behind it. Each action either clears
     * the overlay itself or opens another sheet whose buttons do, so any new action must keep that
     * pairing or the blur stays up.
     */
    private fun showFileOptionsDialog(model: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_options)

        setupBlurView()
        dialog.setOnCancelListener { hideOverlay() }

        val layPlay = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
        val layPrivate = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
        val layFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
        val layRename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
        val layDelete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
        val layShare = dialog.findViewById<LinearLayout>(R.id.layShare)!!
        val layRemoveFavourite = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

        // Offer "remove" instead of "add" when the file is already a favourite
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        // The scan re-reads the stored favourites each time the sheet opens and compares exact
        // display names; with no match, the add and remove rows keep their layout visibility.
        if (favouriteFiles.size != 0) {
            for (idx in favouriteFiles.indices) {
                if (favouriteFiles[idx].displayName.equals(model.displayName)) {
                    layRemoveFavourite.visibility = View.VISIBLE
                    layFavourite.visibility = View.GONE
                }
            }
        }

        // Play clears the overlay and, if PlaybackConstants.inPip is set, starts
        // VideoPlayerActivity with isFinishRequested set first. It then puts the whole loaded list
        // and the tapped position into PlaybackConstants before starting
        // PlayerNotificationService.
        layPlay.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PlayClick")
            analytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideOverlay()

            if (PlaybackConstants.inPip) {
                val intent = Intent(requireContext(), VideoPlayerActivity::class.java)
                PlaybackConstants.isFinishRequested = true
                startActivity(intent)
            }
            val serviceIntent = Intent(requireContext(), PlayerNotificationService::class.java)
            PlaybackConstants.playlist = files
            PlaybackConstants.currentIndex = position
            // From API 26, a service started from the background has to be started as a foreground
            // service, so startForegroundService is used there and plain startService below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(requireContext(), serviceIntent)
            } else {
                requireActivity().startService(serviceIntent)
            }
        }

        // The private lock is not offered yet; it shows the coming-soon sheet, whose OK clears the
        // overlay.
        layPrivate.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddPrivateClick")
            analytics.logEvent("Click", bundle)

            dialog.dismiss()
            val message = resources.getString(R.string.coming_soon)
            showErrorDialog(message)
        }

        layFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddFavoriteClick")
            analytics.logEvent("Click", bundle)

            dialog.dismiss()
            showAddToFavouriteDialog(model)
        }

        // Rename is offered only below API 30 (Android 11); from API 30 the coming-soon sheet is
        // shown instead. Only the lower branch logs the click.
        layRename.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddRenameClick")
                analytics.logEvent("Click", bundle)

                dialog.dismiss()
                showRenameDialog(model)
            } else {
                dialog.dismiss()
                val message = resources.getString(R.string.coming_soon)
                showErrorDialog(message)
            }
        }

        // Delete follows the same API 30 split as rename.
        layDelete.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DeleteClick")
                analytics.logEvent("Click", bundle)

                dialog.dismiss()
                showDeleteDialog(model, position)
            } else {
                dialog.dismiss()
                val message = resources.getString(R.string.coming_soon)
                showErrorDialog(message)
            }
        }

        layShare.setOnClickListener {
            Log.e("showFilesOptionDialog", "showFilesOptionDialog: ======>  LAYOYUT SHARE")
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShareClick")
            analytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideOverlay()
            shareFile(model)
        }
        // Properties hands the model and its list position to commonUtils, which shows the
        // details.
        dialog.findViewById<LinearLayout>(R.id.layProperties)!!.setOnClickListener {
            dialog.dismiss()
            hideOverlay()
            commonUtils.showVideoProperties(requireContext(), model, position)
        }

        layRemoveFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RemoveFavoriteClick")
            analytics.logEvent("Click", bundle)

            dialog.dismiss()
            showRemoveFavouriteDialog(model)
        }

        dialog.show()
    }

    /**
     * Opens a small focusable popup for switching between all files and all folders. It is placed
     * 20 px left of and 100 px below point p, which onClick takes from the mode label's screen
     * location. Dismissing the popup clears the overlay.
     */
    @SuppressLint("InflateParams")
    private fun showViewModeDialog(activity: Activity, p: Point) {
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_view_mode, null)

        val folderOption = layout.findViewById<LinearLayout>(R.id.layAllFolder)
        val filesOption = layout.findViewById<LinearLayout>(R.id.layAllFiles)
        val folderRadioButton = layout.findViewById<RadioButton>(R.id.rbFolder)
        val filesRadioButton = layout.findViewById<RadioButton>(R.id.rbFiles)
        val rbCard = layout.findViewById<CardView>(R.id.rootCVdialog)
        val rlCard = layout.findViewById<LinearLayout>(R.id.llRootCVdialog)

        val popup = PopupWindow(activity)
        popup.contentView = layout
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.isFocusable = true
        popup.setOnDismissListener { hideOverlay() }
        popup.setBackgroundDrawable(BitmapDrawable())
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, (p.x - 20), p.y + 100)

        setupBlurView()

        // The radio buttons start from isFilesMode, so the current choice shows as checked.
        if (!isFilesMode) {
            folderRadioButton.isChecked = true
            filesRadioButton.isChecked = false
        } else {
            filesRadioButton.isChecked = true
            folderRadioButton.isChecked = false
        }

        // A tap on a whole row is forwarded to its radio button by performClick, so the switch
        // itself happens in the radio handler below; the Click event is logged once here and once
        // there. Hiding the two cards empties the popup's content, but the PopupWindow itself is
        // not dismissed here.
        filesOption.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFileClick")
            analytics.logEvent("Click", bundle)

            hideOverlay()
            rbCard.visibility = View.GONE
            rlCard.visibility = View.GONE
            filesRadioButton.performClick()
        }

        folderOption.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFolderClick")
            analytics.logEvent("Click", bundle)

            hideOverlay()
            rbCard.visibility = View.GONE
            rlCard.visibility = View.GONE
            folderRadioButton.performClick()
        }

        // Choosing files stores prefIsFiles as true, unchecks the folder button so only one stays
        // checked, and reloads; the folder handler below does the same with false.
        filesRadioButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFileClick")
            analytics.logEvent("Click", bundle)

            hideOverlay()
            rbCard.visibility = View.GONE
            rlCard.visibility = View.GONE
            folderRadioButton.isChecked = false
            sharedPref.putBoolean("prefIsFiles", true)
            isFilesMode = true
            refreshFileList()
        }

        folderRadioButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AllFolderClick")
            analytics.logEvent("Click", bundle)

            hideOverlay()
            rbCard.visibility = View.GONE
            rlCard.visibility = View.GONE
            filesRadioButton.isChecked = false
            sharedPref.putBoolean("prefIsFiles", false)
            isFilesMode = false
            refreshFileList()
        }
    }

    /**
     * Renames after two checks on the trimmed name: an empty result shows an error, and a name
     * equal to any loaded file's title, ignoring case, shows the rename error. Example: with a
     * file titled Holiday loaded, entering holiday is rejected and Holiday2 goes ahead. Only the
     * in-memory files list is checked.
     */
    private fun showRenameDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_video)
        dialog.setOnCancelListener { hideOverlay() }

        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val btnEdit = dialog.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val filename = dialog.findViewById<EditText>(R.id.etFileName_rename)!!

        var name = ""

        btnCancel.setOnClickListener {
            hideOverlay()
            dialog.dismiss()
        }

        btnEdit.setOnClickListener {
            name = filename.text.toString().trim()
            if (validation.isEmpty(name)) {
                hideOverlay()
                val message = resources.getString(R.string.filename_is_mandatory)
                showErrorDialog(message)
            } else {
                dialog.dismiss()
                var isMatch = false
                files.forEachIndexed { _, item ->
                    if (item.title.toString().equals(name, ignoreCase = true)) {
                        isMatch = true
                    }
                }
                if (isMatch) {
                    showRenameErrorDialog()
                } else {
                    // Internal storage paths are renamed directly by renameVideoFile; other paths
                    // take the document tree route in renameSdCardVideo, which may first ask for
                    // access.
                    if (model.storagePath!!.startsWith("/storage/emulated")) {
                        hideOverlay()
                        renameVideoFile(model, name)
                    } else {
                        renameSdCardVideo(model, name)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Shown when the new name clashes with an existing title; OK clears the overlay.
     */
    private fun showRenameErrorDialog() {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)

        val btnOk = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        btnOk.setOnClickListener {
            hideOverlay()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Reuses the rename error layout as an access request: the title becomes string, and the
     * message and button text come from string resources. OK opens the system folder picker at
     * uri, which must be non-null.
     */
    private fun showPermissionErrorDialog(uri: Uri?, string: String) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        val btnOk = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        val message = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!

        tvTitle.text = string
        message.text = getString(R.string.detect_sdcard_path)
        btnOk.text = getString(R.string.grant_access)
        btnOk.setOnClickListener {
            hideOverlay()
            dialog.dismiss()
            openDocumentTree(uri!!)
        }
        dialog.show()
    }

    /**
     * Removes every stored favourite whose display name equals name exactly. The match is
     * case-sensitive, unlike the rename checks. The loop does not stop at the first match, so all
     * duplicates go, and a stored favourite with a null display name makes the !! throw.
     */
    private fun unfavouriteByName(name: String) {
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        for (idx in favouriteFiles.indices) {
            currentFavourite = favouriteFiles[idx]
            if (currentFavourite.displayName!! == name) {
                currentFavourite.isfavourite = "false"
                currentFavourite.delete()
            }
        }
    }

    /**
     * Binds views and state, then triggers the first load. sharedPref and commonUtils are assigned
     * first because nearly every later step, refreshFileList included, reads them.
     */
    private fun initViews(view: View) {
        sharedPref = PrefsHelper(requireContext())
        commonUtils = VideoFileManager(requireContext())
        PrivateFile()
        AdLoader(requireContext())

        analytics = Firebase.analytics

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomeFragment")
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        viewModeText = view.findViewById(R.id.tvViewMode)
        listViewLayout = view.findViewById(R.id.relListView)
        listViewIcon = view.findViewById(R.id.imgListView)
        gridViewLayout = view.findViewById(R.id.relGridView)
        gridViewIcon = view.findViewById(R.id.imgGridView)
        sortResolutionButton = view.findViewById(R.id.fabSortResolution)
        sortSizeButton = view.findViewById(R.id.fabSortSize)
        sortLengthButton = view.findViewById(R.id.fabSortLength)
        sortPlayedTimeButton = view.findViewById(R.id.fabSortPlayedTime)
        sortDateButton = view.findViewById(R.id.fabSortDate)
        sortNameButton = view.findViewById(R.id.fabSortName)
        rootLayout = view.findViewById(R.id.rlRootMain)
        recyclerView = view.findViewById(R.id.rvList)
        progressBar = view.findViewById(R.id.pbFileList)
        menuButton = view.findViewById(R.id.btn_menu)

        // The stored flags decide the first layout and mode before anything loads, and the icons
        // are tinted to match.
        isGridView = sharedPref.getBoolean("prefIsGrid")
        isFilesMode = sharedPref.getBoolean("prefIsFiles")
        updateViewModeIcons()

        // The sort buttons, layout rows, mode label and list all share onClick, which tells them
        // apart by view id.
        viewModeText.setOnClickListener(this)
        listViewLayout.setOnClickListener(this)
        gridViewLayout.setOnClickListener(this)
        sortNameButton.setOnClickListener(this)
        sortDateButton.setOnClickListener(this)
        sortPlayedTimeButton.setOnClickListener(this)
        sortLengthButton.setOnClickListener(this)
        sortSizeButton.setOnClickListener(this)
        sortResolutionButton.setOnClickListener(this)
        recyclerView.setOnClickListener(this)
        rootLayout.setOnClickListener(this)

        menuButton.setClosedOnTouchOutside(true)
        menuButton.setIconAnimated(false)

        // Opening the menu in folder mode shows only size, date and name, while files mode shows
        // all six buttons. Opening also starts the blur; closing hides all six and clears the
        // overlay.
        menuButton.setOnMenuToggleListener { opened ->
            setMenuOpen(opened)

            if (menuOpen) {
                if (!isFilesMode) {
                    sortResolutionButton.visibility = View.GONE
                    sortSizeButton.visibility = View.VISIBLE
                    sortLengthButton.visibility = View.GONE
                    sortPlayedTimeButton.visibility = View.GONE
                    sortDateButton.visibility = View.VISIBLE
                    sortNameButton.visibility = View.VISIBLE
                } else {
                    sortResolutionButton.visibility = View.VISIBLE
                    sortSizeButton.visibility = View.VISIBLE
                    sortLengthButton.visibility = View.VISIBLE
                    sortPlayedTimeButton.visibility = View.VISIBLE
                    sortDateButton.visibility = View.VISIBLE
                    sortNameButton.visibility = View.VISIBLE
                }
                setupBlurView()
            } else {
                sortResolutionButton.visibility = View.GONE
                sortSizeButton.visibility = View.GONE
                sortLengthButton.visibility = View.GONE
                sortPlayedTimeButton.visibility = View.GONE
                sortDateButton.visibility = View.GONE
                sortNameButton.visibility = View.GONE
                hideOverlay()
            }
        }

        // The host's toolbar is set for this tab as soon as its view exists, as the sibling tabs do.
        setupMenuItems()

        // Runs before the first refreshFileList, which then loads with whatever key prefSortName
        // holds.
        commonUtils.resetSortFlags()
        refreshFileList()
    }

    /**
     * Starts the system document tree picker with uri as the suggested starting place; the chosen
     * tree comes back to onActivityResult under request code 123.
     */
    private fun openDocumentTree(uri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        startActivityForResult(intent, 123)
    }

    /**
     * Renames a file on internal storage through commonUtils, passing the new base name, the old
     * display name and the path. On success it waits one second, then rewrites the matching stored
     * favourite and watched rows and the in-memory model; on failure it only logs.
     */
    private fun renameVideoFile(model: FilesModel, name: String) {
        val success = commonUtils.renameVideoFile(name, model.displayName!!, model.storagePath!!)
        if (success) {
            // Update the stored favourite and watched copies once the rename has gone through
            Handler(Looper.getMainLooper()).postDelayed({
                // The rows are re-read inside the delayed block, so the update works on what is
                // stored at that moment.
                favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                watchedFiles = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")

                // The new path keeps the old directory and extension: if directory() gives
                // /x/Movies and extension() gives mp4, renaming to clip yields /x/Movies/clip.mp4.
                // The display name and URI come from PlaybackConstants.renamedExtension and
                // renamedUri instead, which this class reads but does not set.
                val pathParts = FilePathParts(model.storagePath, '/', '.')
                PlaybackConstants
                    .renamedPath = "${pathParts.directory()}/${name}.${pathParts.extension()}"

                // Because of the break, only the first favourite whose display name matches,
                // ignoring case, is updated; it is re-saved with the new title, name, URI and
                // path.
                var favMatched = false
                if (favouriteFiles.size != 0) {
                    for (idx in favouriteFiles.indices) {
                        if (favouriteFiles[idx].displayName!!.equals(model.displayName, ignoreCase = true)) {
                            favouriteFiles[idx].title = name
                            favouriteFiles[idx].displayName =
                                "$name${PlaybackConstants.renamedExtension}"
                            favouriteFiles[idx].videoUri =
                                PlaybackConstants.renamedUri.toString()
                            favouriteFiles[idx].storagePath =
                                PlaybackConstants.renamedPath
                            favouriteFiles[idx].isfavourite = "true"
                            favouriteFiles[idx].save()
                            filesAdapter!!.notifyDataSetChanged()
                            favMatched = true
                            break
                        }
                    }
                }

                // Watched rows are updated the same way. Here displayName is compared with the
                // nullable equals, so a row with no name is skipped rather than throwing.
                var watchMatched = false
                if (watchedFiles.size != 0) {
                    for (idx in watchedFiles.indices) {
                        if (watchedFiles[idx].displayName.equals(model.displayName, ignoreCase = true)) {
                            watchedFiles[idx].title = name
                            watchedFiles[idx].displayName =
                                "$name${PlaybackConstants.renamedExtension}"
                            watchedFiles[idx].videoUri =
                                PlaybackConstants.renamedUri.toString()
                            watchedFiles[idx].storagePath =
                                PlaybackConstants.renamedPath
                            watchedFiles[idx].iswatched = "true"
                            watchedFiles[idx].save()
                            filesAdapter!!.notifyDataSetChanged()
                            watchMatched = true
                            break
                        }
                    }
                }

                // The in-memory model takes the same new values, so its row can show the new name
                // once the adapter is notified.
                model.title = name
                model.displayName = "$name${PlaybackConstants.renamedExtension}"
                model.videoUri = PlaybackConstants.renamedUri.toString()
                model.storagePath = PlaybackConstants.renamedPath

                // model.save() runs once for each list in which no stored copy matched: twice when
                // neither matched, once when one did, and not at all when both did.
                if (!favMatched) model.save()
                if (!watchMatched) model.save()

                filesAdapter!!.notifyDataSetChanged()

                // Debug output only: logs every stored favourite after the update.
                for (item in SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    "true"
                )) {
                    Log.e(
                        "RENAME",
                        "showRenameDialog: DISPLAYNAME -> ${item.displayName} --- TITLENAME -> ${item.title} --- ISFAV -> ${item.isfavourite} --- STORAGEPATH -> ${item.storagePath}"
                    )
                }
            }, 1000)
        } else {
            Log.e("reNameFile", "reNameFile:  ELSEE PART")
        }
    }

    /**
     * Renames a file outside internal storage through the document tree. If no tree has been
     * granted, as recorded by the renameexternalboolean flag, it asks for one. Without storage
     * permission it requests that. Otherwise it renames and, one second later, updates the stored
     * copies and the model as renameVideoFile does. renameDocument's result is not read, so the
     * update runs in every case.
     */
    private fun renameSdCardVideo(model: FilesModel, name: String) {
        if (!sharedPref.getBoolean("renameexternalboolean")) {
            showPermissionErrorDialog(
                Uri.parse(model.videoUri),
                getString(R.string.rename_video_title)
            )
        } else {
            if (!commonUtils.hasStoragePermission()) {
                hideOverlay()
                commonUtils.requestStoragePermission(requireActivity())
            } else {
                // PlaybackConstants.treeUri is the tree picked through openDocumentTree. Granting
                // it to this package and taking a persistable read and write permission keeps
                // access to it after the app restarts.
                val documentFile = DocumentFile.fromTreeUri(requireContext(), PlaybackConstants.treeUri)
                val takeFlags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                requireContext().grantUriPermission(
                    requireContext().packageName,
                    PlaybackConstants.treeUri,
                    takeFlags
                )
                requireContext().contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    takeFlags
                )

                Log.e("VIDEOURI", "reNameSdCardPath: ${model.videoUri}")

                // A stored content URI is used when present; otherwise a file URI is built from
                // storagePath, so both shapes reach renameDocument.
                if (model.videoUri!!.toString().isNotEmpty()) {
                    commonUtils.renameDocument(
                        model.storagePath!!,
                        Uri.parse(model.videoUri!!),
                        name,
                        documentFile!!
                    )
                } else {
                    val p = Uri.fromFile(java.io.File(model.storagePath!!))
                    commonUtils.renameDocument(model.storagePath!!, p!!, name, documentFile!!)
                }

                // The overlay is cleared at once, before the delayed database update.
                hideOverlay()

                // Update the stored favourite and watched copies once the rename has gone through
                Handler(Looper.getMainLooper()).postDelayed({
                    favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                    watchedFiles = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")

                    val pathParts = FilePathParts(model.storagePath, '/', '.')
                    PlaybackConstants
                        .renamedPath = "${pathParts.directory()}/${name}.${pathParts.extension()}"

                    var favMatched = false
                    if (favouriteFiles.size != 0) {
                        for (idx in favouriteFiles.indices) {
                            if (favouriteFiles[idx].displayName!!.equals(model.displayName, ignoreCase = true)) {
                                favouriteFiles[idx].title = name
                                favouriteFiles[idx].displayName =
                                    "$name${PlaybackConstants.renamedExtension}"
                                favouriteFiles[idx].videoUri =
                                    PlaybackConstants.renamedUri.toString()
                                favouriteFiles[idx].storagePath =
                                    PlaybackConstants.renamedPath
                                favouriteFiles[idx].isfavourite = "true"
                                favouriteFiles[idx].save()
                                filesAdapter!!.notifyDataSetChanged()
                                favMatched = true
                                break
                            }
                        }
                    }

                    var watchMatched = false
                    if (watchedFiles.size != 0) {
                        for (idx in watchedFiles.indices) {
                            if (watchedFiles[idx].displayName.equals(model.displayName, ignoreCase = true)) {
                                watchedFiles[idx].title = name
                                watchedFiles[idx].displayName =
                                    "$name${PlaybackConstants.renamedExtension}"
                                watchedFiles[idx].videoUri =
                                    PlaybackConstants.renamedUri.toString()
                                watchedFiles[idx].storagePath =
                                    PlaybackConstants.renamedPath
                                watchedFiles[idx].iswatched = "true"
                                watchedFiles[idx].save()
                                filesAdapter!!.notifyDataSetChanged()
                                watchMatched = true
                                break
                            }
                        }
                    }

                    model.title = name
                    model.displayName = "$name${PlaybackConstants.renamedExtension}"
                    model.videoUri = PlaybackConstants.renamedUri.toString()
                    model.storagePath = PlaybackConstants.renamedPath

                    if (!favMatched) model.save()
                    if (!watchMatched) model.save()

                    filesAdapter!!.notifyDataSetChanged()
                }, 1000)
            }
        }
    }

    /**
     * Closes the sort menu if it is open, hides the dim layer and stops the blur. The two views
     * are looked up again because onResume calls this before setupBlurView has ever assigned the
     * lateinit fields, which would otherwise throw. The fragment's view must exist, or requireView
     * throws.
     */
    private fun hideOverlay() {
        if (menuOpen) {
            menuButton.close(true)
        }
        viewBlur = requireView().findViewById(R.id.viewBlur)
        blurLayout = requireView().findViewById(R.id.blurLayout)
        viewBlur.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }

    /**
     * Confirms removing a favourite, then deletes every stored favourite with this display name
     * and refreshes the file list. The sheet is reached from the file options, which FileAdapter
     * opens, so filesAdapter is set by then.
     */
    private fun showRemoveFavouriteDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)
        dialog.setOnCancelListener { hideOverlay() }

        val tvCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        val tvRemove = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!

        tvCancel.setOnClickListener {
            dialog.dismiss()
            hideOverlay()
        }

        tvRemove.setOnClickListener {
            unfavouriteByName(model.displayName!!)
            filesAdapter!!.notifyDataSetChanged()
            dialog.dismiss()
            hideOverlay()
        }
        dialog.show()
    }

    /**
     * Public setter that the toggle listener uses to record the menu state.
     */
    fun setMenuOpen(open: Boolean) {
        menuOpen = open
    }

    /**
     * Sets the host's toolbar for this tab: title, search and stream icons, the logo GIF, back
     * hidden and the bottom bar shown. MainActivityNew calls it whenever this tab is shown.
     */
    fun setupMenuItems() {
        (activity as MainActivityNew).ToolbarHolder().titleHolder.text = resources.getString(R.string.menu_home)
        (activity as MainActivityNew).ToolbarHolder().searchHolder.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().streamVideo.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().streamHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().optionHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().menuHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().backPress.visibility = View.GONE
        (activity as MainActivityNew).bottomNavigation.visibility = View.VISIBLE
        // The casts here assume the host is an attached MainActivityNew and throw otherwise. The
        // logo GIF is loaded now and reloaded on every tap of the icon.
        loadAppIcon()
        (activity as MainActivityNew).ToolbarHolder().iconHolder.setOnClickListener {
            loadAppIcon()
        }
        (activity as MainActivityNew).ToolbarHolder().searchHolder.setOnClickListener {
            // Search opens with overridePendingTransition(0, 0), so there is no transition
            // animation; the stream screen below does the same.
            startActivity(Intent(requireContext(), SearchActivity::class.java))
            requireActivity().overridePendingTransition(0, 0)
        }
        (activity as MainActivityNew).ToolbarHolder().streamVideo.setOnClickListener {
            startActivity(Intent(requireContext(), StreamVideoActivity::class.java))
            requireActivity().overridePendingTransition(0, 0)
        }
    }

    /**
     * Glide.with(this) ties the request to this fragment's lifecycle. The GIF is read from a raw
     * resource and drawn into the toolbar's icon view, which must be an ImageView for the cast.
     */
    private fun loadAppIcon() {
        val requestBuilder: RequestBuilder<GifDrawable> = Glide.with(this).asGif()
            .load(R.raw.ic_logo_gif).listener(GlideLoadListener())
        requestBuilder.into((activity as MainActivityNew).ToolbarHolder().iconHolder as ImageView)
    }

    /**
     * Add saves a new FilesModel that copies the model's fields, with isfavourite set to true. The
     * options sheet hides this row when a favourite with the same display name already exists,
     * which keeps duplicates out.
     */
    private fun showAddToFavouriteDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)
        dialog.setOnCancelListener { hideOverlay() }

        val tvCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_fav)!!
        val tvAdd = dialog.findViewById<MaterialTextView>(R.id.tv_add_btn_fav)!!

        tvCancel.setOnClickListener {
            dialog.dismiss()
            hideOverlay()
        }

        tvAdd.setOnClickListener {
            hideOverlay()
            val fivideo = FilesModel()
            fivideo.id = model.id
            fivideo.size = model.size
            fivideo.date = model.date
            fivideo.displayName = model.displayName
            fivideo.title = model.title
            fivideo.duration = model.duration
            fivideo.bucketName = model.bucketName
            fivideo.resolution = model.resolution
            fivideo.width = model.width
            fivideo.height = model.height
            fivideo.videoUri = model.videoUri
            fivideo.storagePath = model.storagePath
            fivideo.isfavourite = "true"
            fivideo.save()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Deletes a file outside internal storage through the granted document tree and returns 1 on
     * success and 0 otherwise, as showDeleteDialog expects. With no tree granted it shows the
     * access request sheet; without storage permission it requests one; both cases return 0. The
     * file name is rebuilt from the path, so /x/Movies/clip.mp4 gives clip.mp4 if fileName() and
     * extension() give clip and mp4.
     */
    private fun deleteVideoFile(model: FilesModel, dialog: BottomSheetDialog): Int {
        val filePath = FilePathParts(model.storagePath, '/', '.')
        val fullName = "${filePath.fileName()}.${filePath.extension()}"

        var deleted = 0
        if (sharedPref.getBoolean("renameexternalboolean")) {
            if (!commonUtils.hasStoragePermission()) {
                hideOverlay()
                commonUtils.requestStoragePermission(requireActivity())
            } else {
                val takeFlags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                requireContext().grantUriPermission(
                    requireContext().packageName,
                    PlaybackConstants.treeUri,
                    takeFlags
                )
                requireContext().contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    takeFlags
                )
                deleted = if (commonUtils.deleteDocument(
                        Uri.parse(model.videoUri!!),
                        fullName
                    )
                ) 1 else 0
            }
            dialog.dismiss()
        } else {
            dialog.dismiss()
            showPermissionErrorDialog(
                Uri.parse(model.videoUri!!),
                getString(R.string.delete_video_title)
            )
        }
        return deleted
    }

    /**
     * Reloads the current mode's list on a worker thread and installs a new adapter on the UI
     * thread, with a spinner shown meanwhile. A missing or empty prefSortName becomes sortDate in
     * both modes before loading. If the fragment is detached when loading ends, activity is null
     * and the result is dropped.
     */
    private fun refreshFileList() {
        if (isFilesMode) {
            progressBar.visibility = View.VISIBLE
            viewModeText.text = getString(R.string.all_files)
            val sortName = sharedPref.getString("prefSortName")
            if (sortName == null || sortName.isEmpty()) {
                sharedPref.putString("prefSortName", "sortDate")
            }

            // The list is loaded on a worker thread. The field is replaced on the UI thread, together
            // with the adapter, so until then deletes and sorts act on the list the old adapter
            // shows.
            Thread {
                // The whole list is built off the main thread and copied into a new mutable list
                // that the fragment can sort and remove from.
                val loaded = commonUtils.getVideoList(
                    sharedPref.getString("prefSortName"),
                    false,
                    ""
                ).toMutableList()
                activity?.runOnUiThread {
                    files = loaded
                    progressBar.visibility = View.GONE
                    setupFilesList()
                }
            }.start()
        } else {
            progressBar.visibility = View.VISIBLE
            viewModeText.text = getString(R.string.all_folders)
            val sortName = sharedPref.getString("prefSortName")
            if (sortName == null || sortName.isEmpty()) {
                sharedPref.putString("prefSortName", "sortDate")
            }

            // Folders load the same way: the folder list is swapped in and a FolderAdapter is
            // installed.
            Thread {
                val loaded = commonUtils.getFolderList(sharedPref.getString("prefSortName"))
                activity?.runOnUiThread {
                    folders = loaded
                    progressBar.visibility = View.GONE
                    setupFoldersList()
                }
            }.start()
        }
    }

    /**
     * Sorts the loaded list by played time in memory, without storing a sort key, so the next
     * reload returns to the stored prefSortName order. Timestamps come from stored SugarRecord
     * rows, matched by storage path for files and by bucket name for folders; loaded items with no
     * stored match keep their current timestamp. Every stored row is compared with every loaded
     * item.
     */
    private fun sortByPlayedTime() {
        if (isFilesMode) {
            viewModeText.text = getString(R.string.all_files)
            val cachedFiles = SugarRecord.listAll(FilesModel::class.java)
            val cachedSize = cachedFiles.size
            for (i in 0 until cachedSize) {
                val filesSize = files.size
                for (index in 0 until filesSize) {
                    if (cachedFiles[i].storagePath == files[index].storagePath) {
                        files[index].playedTimeStamp = cachedFiles[i].playedTimeStamp
                    }
                }
            }

            // Each press flips the played-time order
            if (!sortPlayedTimeReversed) {
                sortPlayedTimeReversed = true
                // Example: timestamps 5, 9 and 1 give 9, 5, 1 on the first press and 1, 5, 9 on
                // the next.
                files.sortByDescending { it.playedTimeStamp }
            } else {
                sortPlayedTimeReversed = false
                files.sortBy { it.playedTimeStamp }
            }
            filesAdapter!!.notifyDataSetChanged()
        } else {
            viewModeText.text = getString(R.string.all_folders)
            val cachedFolders = SugarRecord.listAll(FolderModel::class.java)
            val cachedSize = cachedFolders.size
            for (i in 0 until cachedSize) {
                val foldersSize = folders.size
                for (index in 0 until foldersSize) {
                    if (cachedFolders[i].bucketName == folders[index].bucketName) {
                        folders[index].playedTimeStamp = cachedFolders[i].playedTimeStamp
                    }
                }
            }
            // Folders always sort with the highest timestamp first; they have no toggle.
            folders.sortByDescending { it.playedTimeStamp }
            foldersAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Called by FileAdapter for a row's menu; logs the click and opens the options sheet for that
     * item and position.
     */
    override fun onFileMenuClick(item: FilesModel, position: Int) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MenuClick")
        analytics.logEvent("Click", bundle)
        showFileOptionsDialog(item, position)
    }

    /**
     * Handles only the document tree picker started by openDocumentTree: request code 123 with
     * RESULT_OK and a URI. The tree is kept in PlaybackConstants.treeUri and renameexternalboolean
     * is stored as true. The persistable permission is taken later, in renameSdCardVideo and
     * deleteVideoFile, just before use.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                val uri = resultData.data
                if (uri != null) {
                    PlaybackConstants.treeUri = uri
                    sharedPref.putBoolean("renameexternalboolean", true)
                    DocumentFile.fromTreeUri(requireContext(), uri)
                }
            }
        }
    }

    @SuppressLint("NewApi", "ResourceType")
    override fun onClick(overallView: View?) {
        // Dispatches by view id; the view must be non-null for the !!.
        when (overallView!!.id) {
            // The label's screen coordinates become the popup's anchor.
            R.id.tvViewMode -> {
                val location = IntArray(2)
                overallView.getLocationOnScreen(location)
                val viewPoint = Point()
                viewPoint.x = location[0]
                viewPoint.y = location[1]
                showViewModeDialog(requireActivity(), viewPoint)
            }
            // Switching layout stores prefIsGrid, retints the icons and reloads, because the
            // layout manager is chosen only when an adapter is installed; the overlay and sort
            // buttons are then cleared. The grid branch below is the same with true.
            R.id.relListView -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ListviewClick")
                analytics.logEvent("Click", bundle)

                sharedPref.putBoolean("prefIsGrid", false)
                isGridView = false
                updateViewModeIcons()
                refreshFileList()
                hideOverlay()
                sortResolutionButton.visibility = View.GONE
                sortSizeButton.visibility = View.GONE
                sortLengthButton.visibility = View.GONE
                sortPlayedTimeButton.visibility = View.GONE
                sortDateButton.visibility = View.GONE
                sortNameButton.visibility = View.GONE
            }
            R.id.relGridView -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "GridviewClick")
                analytics.logEvent("Click", bundle)

                sharedPref.putBoolean("prefIsGrid", true)
                isGridView = true
                updateViewModeIcons()
                refreshFileList()
                hideOverlay()
                sortResolutionButton.visibility = View.GONE
                sortSizeButton.visibility = View.GONE
                sortLengthButton.visibility = View.GONE
                sortPlayedTimeButton.visibility = View.GONE
                sortDateButton.visibility = View.GONE
                sortNameButton.visibility = View.GONE
            }
            // Each sort button stores a key in prefSortName, using the files or folder variant
            // according to isFilesMode, and reloads so the loader applies it. Name writes sortName
            // or sortNameFolder.
            R.id.fabSortName -> {
                if (isFilesMode) {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortName")
                    refreshFileList()
                } else {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortNameClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortNameFolder")
                    refreshFileList()
                }
                hideOverlay()
            }
            // Date writes sortDate or sortDateFolder.
            R.id.fabSortDate -> {
                if (isFilesMode) {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortDateClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortDate")
                    refreshFileList()
                } else {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortDateClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortDateFolder")
                    refreshFileList()
                }
                hideOverlay()
            }
            // Played-time sorting runs in memory in both modes and stores no key.
            R.id.fabSortPlayedTime -> {
                if (menuOpen) menuButton.close(true)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortPlayedTimeClick")
                analytics.logEvent("Click", bundle)
                sortByPlayedTime()
                hideOverlay()
            }
            // Length and resolution act only in files mode; in folder mode a tap just clears the
            // overlay.
            R.id.fabSortLength -> {
                if (isFilesMode) {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortLengthClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortLength")
                    refreshFileList()
                }
                hideOverlay()
            }
            // Size has both variants, sortSize and sortSizeFolder.
            R.id.fabSortSize -> {
                if (isFilesMode) {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortSizeClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortSize")
                    refreshFileList()
                } else {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortSizeClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortSizeFolder")
                    refreshFileList()
                }
                hideOverlay()
            }
            R.id.fabSortResolution -> {
                if (isFilesMode) {
                    if (menuOpen) menuButton.close(true)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SortResolutionClick")
                    analytics.logEvent("Click", bundle)
                    sharedPref.putString("prefSortName", "sortResolution")
                    refreshFileList()
                }
                hideOverlay()
            }
            // A tap on the list background clears the overlay.
            R.id.rvList -> hideOverlay()
        }
    }

    /**
     * Inflates the layout and runs all setup in initViews, so the views, listeners and first load
     * are in place before onResume uses them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * On each resume, a nonzero PlaybackConstants.scrollPosition is posted to the list so the
     * scroll runs later on the main thread. A position of 0 counts as no saved position and lets a
     * pending rename or delete reopen instead. The sort buttons are then hidden and the overlay
     * cleared.
     */
    override fun onResume() {
        super.onResume()
        Log.e("onResume", "onResume: home fragment")

        if (PlaybackConstants.scrollPosition != 0) {
            recyclerView.post {
                layoutManager?.scrollToPosition(PlaybackConstants.scrollPosition)
            }
        } else {
            // Reopening requires the accessper preference; PlaybackConstants.selectedFile must
            // then be non-null, and for a delete so must selectedPosition.
            if (sharedPref.getBoolean("accessper")) {
                if (pendingRename) {
                    showRenameDialog(PlaybackConstants.selectedFile!!)
                } else if (pendingDelete) {
                    showDeleteDialog(
                        PlaybackConstants.selectedFile!!,
                        PlaybackConstants.selectedPosition!!
                    )
                }
            }
        }
        sortResolutionButton.visibility = View.GONE
        sortSizeButton.visibility = View.GONE
        sortLengthButton.visibility = View.GONE
        sortPlayedTimeButton.visibility = View.GONE
        sortDateButton.visibility = View.GONE
        sortNameButton.visibility = View.GONE
        hideOverlay()
    }
}
