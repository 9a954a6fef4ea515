/*
 * Lists stored video rows whose iswatched column is "true", last-returned first, filters them by
 * title prefix, and acts on one row through a bottom-sheet menu that raises a blur overlay. Rename
 * and delete choose a route by storage path: paths under "/storage/emulated" go straight to
 * VideoFileManager, and others go through a document tree the user grants via request 123,
 * recorded in PlaybackConstants.treeUri and the "renameexternalboolean" preference. A rename posts
 * a task one second later that rewrites matching favourite and watched rows. Playback hands the
 * shown list and row index to PlayerNotificationService through PlaybackConstants.
 */
package com.zenlavex.offline.fragment.watchList

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.fragment.home.HomeActivityNew
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import eightbitlab.com.blurview.BlurView
import java.io.File
import java.util.Collections
import java.util.Locale
import app.ui.BaseActivity
import base.FilePathParts
import app.adapter.FileListAdapter
import app.options.FileItemClickListener
import app.options.PrefsHelper
import app.options.PlaybackConstants
import app.options.VideoFileManager
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import eightbitlab.com.blurview.RenderScriptBlur
import androidx.documentfile.provider.DocumentFile

/**
 * Acts as its own click listener and as the FileItemClickListener the adapter calls back, so a
 * row's menu button lands in onFileMenuClick.
 */
class WatchListActivity : BaseActivity(), View.OnClickListener, FileItemClickListener {

    private lateinit var rvList: RecyclerView
    /**
     * Holds the favourite row last visited by removeFavouriteByName's loop; it is assigned there
     * before it is read.
     */
    lateinit var favouriteFile: FilesModel
    private var playlist: ArrayList<FilesModel> = ArrayList()

    /**
     * Null until loadWatchList finds at least one watched row, then rebuilt on every non-empty
     * load; filterFiles uses a safe call, so typing into search with no adapter does nothing.
     */
    private var adapter: FileListAdapter? = null
    private lateinit var tv_no_watchlist: MaterialTextView
    lateinit var editTextSearch: TextInputEditText
    lateinit var ivSearch: ImageView

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var bottomNavigation: BubbleNavigationLinearView
    lateinit var llSearchWatchList: LinearLayout

    /**
     * Reloaded from the database right before each use, so it reflects the favourite rows as
     * stored at that moment.
     */
    private var favouriteFiles: List<FilesModel> = ArrayList()
    /**
     * Filled only inside the delayed rename tasks, where its rows are matched by display name.
     */
    private var watchedFiles: List<FilesModel> = ArrayList()
    /**
     * When true, checkPendingActions reopens the rename sheet for PlaybackConstants.selectedFile,
     * provided the "accessper" preference is set; rename is checked before delete.
     */
    private var pendingRename = false
    private var pendingDelete = false

    /**
     * The watched rows in display order; filterFiles and the rename duplicate check read it, and
     * showDeleteConfirm briefly swaps in every stored row until its delayed loadWatchList restores
     * the watched set.
     */
    private var allFiles: List<FilesModel> = ArrayList()
    private lateinit var viewBlur: View
    private lateinit var blurLayout: BlurView
    /**
     * Slot used through the accessors while showDeleteConfirm walks all stored rows.
     */
    private var selectedFile: FilesModel = FilesModel()

    /**
     * sharedPref and commonUtils are assigned before bindViews and checkPendingActions, since
     * checkPendingActions reads sharedPref at once and the menu actions use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watchlist)
        initNavigation(this)
        sharedPref = PrefsHelper(this)
        commonUtils = VideoFileManager(this)
        val file = PrivateFile()
        val app = Firebase
        firebaseAnalytics = app.analytics
        // Records a screen_view analytics event whose screen_class is "WatchListFragment".
        val startbundle = Bundle()
        startbundle.putString("screen_class", "WatchListFragment")
        firebaseAnalytics.logEvent("screen_view", startbundle)
        bindViews()
        checkPendingActions()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
        }
    }

    /**
     * Must run after setContentView, since every lookup resolves against the watch list layout; it
     * ends in setupToolbar, which also triggers the first list load.
     */
    fun bindViews() {

        rvList = findViewById(R.id.rvList)
        editTextSearch = findViewById(R.id.editTextSearch)
        ivSearch = findViewById(R.id.ivSearch)
        tv_no_watchlist = findViewById(R.id.tv_no_watchlist)
        llSearchWatchList = findViewById(R.id.llSearchWatchList)
        val linearMain: LinearLayout = findViewById(R.id.linWatchList)
        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)
        bottomNavigation = findViewById(R.id.bottom_navigation_view_linear)
        bottomNavigation.currentActiveItemPosition
        setupToolbar()
    }

    /**
     * Wires the toolbar and search panel before loading the list, so the listeners exist before
     * any rows are shown.
     */
    fun setupToolbar() {
        val textToolbar: MaterialTextView = findViewById(R.id.tv_text_toolbar)
        val backToolbar: ImageView = findViewById(R.id.iv_back_toolbar)
        val searchToolbar: ImageView = findViewById(R.id.iv_search_toolbar)

        textToolbar.text = resources.getString(R.string.menu_my_watchlist)

        backToolbar.visibility = View.VISIBLE
        searchToolbar.visibility = View.VISIBLE
        // The search panel starts hidden; the toolbar search icon reveals it.
        llSearchWatchList.visibility = View.GONE

        // Starts HomeActivityNew with no transition animation; this handler does not finish the
        // current activity.
        backToolbar.setOnClickListener {
            val intent = Intent(this, HomeActivityNew::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        searchToolbar.setOnClickListener {
            getSearchLayout().visibility = View.VISIBLE
        }

        rvList.setOnClickListener(this)
        editTextSearch.setOnClickListener(this)
        ivSearch.setOnClickListener(this)

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            // Filtering runs after every edit on the whole text, so clearing the field matches
            // every title again.
            override fun afterTextChanged(editable: Editable) {
                filterFiles(editable.toString())
            }
        })

        loadWatchList()
    }

    fun getSearchLayout(): LinearLayout = llSearchWatchList
    fun getSelectedFile(): FilesModel = selectedFile
    fun setSelectedFile(model: FilesModel) {
        selectedFile = model
    }

    /**
     * Queries on the string "true" because the flag is stored and compared as text. Reversing puts
     * the last rows returned first, e.g. A, B, C from the query show as C, B, A. With no rows only
     * the empty-state text is shown, and any earlier adapter stays attached but hidden.
     */
    private fun loadWatchList() {
        allFiles = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
        Collections.reverse(allFiles)
        if (allFiles.size == 0) {
            tv_no_watchlist.visibility = View.VISIBLE
            rvList.visibility = View.GONE
        } else {
            adapter = FileListAdapter(this, this)
            rvList.adapter = adapter
            rvList.layoutManager = LinearLayoutManager(this)
            // The cast requires the list returned by find to be an ArrayList, otherwise it throws
            // ClassCastException.
            adapter!!.replaceFiles(allFiles as ArrayList<FilesModel>)
            tv_no_watchlist.visibility = View.GONE
            rvList.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps titles that start with the query, ignoring case under the default locale, and leaves
     * allFiles untouched, so a shorter query widens the result again. Example: "ca" keeps "Cat
     * clip" but not "My cat", and an empty query keeps everything. Every title must be non-null
     * here.
     */
    private fun filterFiles(query: String) {
        val filteredList = ArrayList<FilesModel>()
        for (file in allFiles) {
            if (file.title!!.lowercase(Locale.getDefault()).startsWith(query.lowercase(Locale.getDefault()))) {
                filteredList.add(file)
            }
        }
        adapter?.setFiles(filteredList)
    }

    /**
     * Acts only when the "accessper" preference is true, then reopens at most one sheet, rename
     * before delete, for the row and position held in PlaybackConstants; those values must be set
     * whenever the matching flag is true.
     */
    private fun checkPendingActions() {
        val isPermissionGranted = sharedPref.getBoolean("accessper")
        if (isPermissionGranted) {
            if (pendingRename) {
                val model = PlaybackConstants.selectedFile
                showRenameDialog(model!!)
            } else if (pendingDelete) {
                val model = PlaybackConstants.selectedFile
                val position = PlaybackConstants.selectedPosition
                showDeleteConfirm(model!!, position!!)
            }
        }
    }

    /**
     * Handles the tree picker started by openDocumentTree with request code 123. A granted tree
     * URI is kept in PlaybackConstants.treeUri and the "renameexternalboolean" preference is set,
     * which renameExternal and deleteFile check before using the tree. A cancelled pick or a
     * missing URI changes neither.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data

            uri?.let {
                Log.e("PERMISSIONSSS", "PERMISSION --- allow access --- uri -> $uri")
                PlaybackConstants.treeUri = it
                sharedPref.putBoolean("renameexternalboolean", true)
            }
        }
    }

    /**
     * Turns off the transition animation as the activity leaves the foreground, matching the
     * zero-animation start used by the back button.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Passes index 1 to selectNavItem on every resume, including returns from the screens this one
     * launches.
     */
    override fun onResume() {
        super.onResume()
        selectNavItem(1)
    }

    /**
     * Builds the per-row menu. The blur goes up before the sheet opens. Actions that leave for
     * another screen or the chooser hide it themselves, while actions that open a further sheet
     * leave the blur for that sheet to clear.
     */
    private fun showFileOptions(model: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_options)
        showBlur()
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }
        val layPlay = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
        val layLockPrivateFiles = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
        val layAddFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
        val layRename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
        val layDelete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
        val layShare = dialog.findViewById<LinearLayout>(R.id.layShare)!!
        val layRemoveFav = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

        // Favourites are re-read on each open and matched on exact, case-sensitive display name;
        // any match swaps the add option for the remove option.
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        if (favouriteFiles.size != 0) {
            for (i in favouriteFiles.indices) {
                if (favouriteFiles[i].displayName.equals(model.displayName)) {
                    layRemoveFav.visibility = View.VISIBLE
                    layAddFavourite.visibility = View.GONE
                }
            }
        }
        layPlay.setOnClickListener {
            val bPlay = Bundle()
            bPlay.putString("screen_class", "PlayClick")
            firebaseAnalytics.logEvent("Click", bPlay)
            dialog.dismiss()
            hideBlurOverlay()
            // When PlaybackConstants.inPip is true, VideoPlayerActivity is started first with
            // isFinishRequested set; the service is started in either case.
            val isAllowOverlay = PlaybackConstants.inPip
            if (isAllowOverlay) {
                val intent1 = Intent(this, VideoPlayerActivity::class.java)
                PlaybackConstants.isFinishRequested = true
                startActivity(intent1)
            }
            val serviceIntent = Intent(this, PlayerNotificationService::class.java)
            // The list shown and the row's position in it are stored before the service starts so
            // the service can read them when it begins playback.
            PlaybackConstants.playlist = adapter!!.files
            // position is stored beside adapter.files, the adapter's current list, rather than
            // allFiles, so both refer to the list the row was clicked in.
            PlaybackConstants.currentIndex = position
            // From Android O on, a service started from the app must be started as a foreground
            // service, so ContextCompat.startForegroundService is used there; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
        layLockPrivateFiles.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddPrivateClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            showErrorMessage(resources.getString(R.string.coming_soon))
        }
        layAddFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            showAddFavouriteDialog(model)
        }
        layRename.setOnClickListener {
            // Rename and delete run only below Android R; from R on, they show the coming-soon
            // message instead, as the lock option does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bRenameFiles = Bundle()
                bRenameFiles.putString("screen_class", "AddRenameClick")
                firebaseAnalytics.logEvent("Click", bRenameFiles)
                dialog.dismiss()
                showRenameDialog(model)
            } else {
                dialog.dismiss()
                showErrorMessage(resources.getString(R.string.coming_soon))
            }
        }
        layDelete.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bDeleteFiles = Bundle()
                bDeleteFiles.putString("screen_class", "DeleteClick")
                firebaseAnalytics.logEvent("Click", bDeleteFiles)
                dialog.dismiss()
                showDeleteConfirm(model, position)
            } else {
                dialog.dismiss()
                showErrorMessage(resources.getString(R.string.coming_soon))
            }
        }

        // Share hides the blur itself because it leaves for the system chooser rather than another
        // sheet of this screen.
        layShare.setOnClickListener {
            dialog.dismiss()
            val bShareFiles = Bundle()
            bShareFiles.putString("screen_class", "ShareClick")
            firebaseAnalytics.logEvent("Click", bShareFiles)
            hideBlurOverlay()
            shareVideo(model)
        }
        // Properties opens with the same model and position the menu was built for.
        dialog.findViewById<LinearLayout>(R.id.layProperties)!!.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
            commonUtils.showVideoProperties(this, model, position)
        }
        layRemoveFav.setOnClickListener {
            val bundleRmF = Bundle()
            bundleRmF.putString("screen_class", "RemoveFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundleRmF)
            dialog.dismiss()
            removeFromFavourite(model)
        }
        dialog.show()
    }

    /**
     * Shows a one-button sheet with the given text; both the button and a cancel hide the blur.
     */
    private fun showErrorMessage(errorMessage: String) {

        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }
        val tvErrorMsgDialog = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val ivBtnOkDialog = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!

        ivBtnOkDialog.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }
        tvErrorMsgDialog.text = errorMessage
        dialog.show()
    }

    /**
     * Reuses dialog_rename_error with the layout's own text; only the OK button hides the blur,
     * because no cancel listener is set.
     */
    private fun showRenameError() {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val btnRenameOK = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        btnRenameOK.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Renames after validation: an empty or whitespace-only name shows an error, a name already
     * used by a title in the watch list shows the rename error, anything else goes to internal or
     * external rename.
     */
    private fun showRenameDialog(file: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_video)
        dialog.setOnCancelListener { hideBlurOverlay() }
        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val btnRename = dialog.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val editName = dialog.findViewById<EditText>(R.id.etFileName_rename)!!
        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        // Holds the trimmed entry so validation, the duplicate check and the rename all use the
        // same name, e.g. "  Trip " becomes "Trip".
        var strRenameEdit = ""
        btnRename.setOnClickListener {

            val strRename = editName.text.toString()
            strRenameEdit = strRename.trim()
            when {
                // On an empty name the rename sheet stays open beneath the error sheet, so the
                // user can try again.
                validation.isEmpty(strRenameEdit) -> {
                    hideBlurOverlay()
                    showErrorMessage(resources.getString(R.string.filename_is_mandatory))
                }
                else -> {
                    dialog.dismiss()
                    val list = allFiles
                    // Duplicates are checked only against titles in the watch list, ignoring case:
                    // with "Holiday" listed, entering "holiday" shows the rename error.
                    val renameExist = list.indices.any {
                        list[it].title.toString().lowercase(Locale.getDefault()) ==
                            strRenameEdit.lowercase(Locale.getDefault())
                    }
                    when {
                        renameExist -> showRenameError()
                        else -> {
                            val path = file.storagePath!!
                            // The path prefix picks the route; any path outside
                            // "/storage/emulated" is treated as external and needs the granted
                            // document tree.
                            if (path.startsWith("/storage/emulated")) {
                                hideBlurOverlay()
                                renameInternal(file, strRenameEdit)
                            } else {
                                hideBlurOverlay()
                                renameExternal(file, strRenameEdit)
                            }
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Renames the file on internal storage and, only if that succeeds, updates the stored
     * favourite and watched rows plus the passed model to the new name; a failed rename shows an
     * error.
     */
    private fun renameInternal(file: FilesModel, newName: String) {
        hideBlurOverlay()
        // renameVideoFile's boolean result gates every database change, so a failed rename leaves
        // all stored rows as they were.
        val renameInternal = commonUtils.renameVideoFile(
            newName,
            file.displayName!!,
            file.storagePath!!
        )
        if (renameInternal) {
            // Give the rename a moment, then update the stored favourite and watched entries
            Handler(Looper.getMainLooper()).postDelayed({

                favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                watchedFiles = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
                // The new path keeps the old directory and extension and swaps only the base name:
                // if directory() returns "/d" and extension() returns "mp4", renaming to "b" gives
                // "/d/b.mp4".
                val myFile = FilePathParts(file.storagePath, '/', '.' )
                val newPlayPath = myFile.directory() + "/" + newName + "." + myFile.extension()
                PlaybackConstants.renamedPath = newPlayPath

                var checkFavourite = false
                // Only the first favourite whose display name equals the old one, ignoring case,
                // is rewritten. The new display name appends PlaybackConstants.renamedExtension,
                // and the URI is PlaybackConstants.renamedUri as it stands when this task runs.
                if (favouriteFiles.size != 0) {
                    for (i in favouriteFiles.indices) {
                        val dispName = favouriteFiles[i].displayName!!
                        if (dispName.equals(file.displayName, true)) {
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
                            checkFavourite = true
                            break
                        }
                    }
                }
                // Watched rows get the same treatment as favourites, again stopping at the first
                // match.
                var checkWatchlist = false
                if (watchedFiles.size != 0) {
                    for (j in watchedFiles.indices) {
                        if (watchedFiles[j].displayName.equals(file.displayName, true)) {
                            watchedFiles[j].title = newName
                            watchedFiles[j].displayName =
                                newName + PlaybackConstants.renamedExtension
                            watchedFiles[j].videoUri =
                                PlaybackConstants.renamedUri.toString()
                            watchedFiles[j].storagePath =
                                PlaybackConstants.renamedPath
                            watchedFiles[j].iswatched = "true"
                            watchedFiles[j].save()
                            adapter!!.notifyDataSetChanged()
                            checkWatchlist = true
                            break
                        }
                    }
                }
                // The passed model is updated too, and it is saved once for each list that had no
                // match, so it is saved zero, one or two times; the adapter is then told its data
                // changed.
                file.title = newName
                file.displayName =
                    newName + PlaybackConstants.renamedExtension
                file.videoUri = PlaybackConstants.renamedUri.toString()
                file.storagePath = PlaybackConstants.renamedPath
                if (!checkFavourite) file.save()
                if (!checkWatchlist) file.save()
                adapter!!.notifyDataSetChanged()

                // Logs every favourite after the update; it changes no data.
                val finaL = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                for (k in finaL.indices) {
                    Log.e("RENAME", "showRenameDialog: DISPLAYNAME -> ${finaL[k].displayName} --- TITLENAME -> ${finaL[k].title} --- ISFAV -> ${finaL[k].isfavourite} --- STORAGEPATH -> ${finaL[k].storagePath}")
                }
            }, 1000)
        } else showErrorMessage(getString(R.string.dlg_rename_error_message))
    }

    /**
     * Needs the "renameexternalboolean" preference, which is set once a document tree is granted;
     * without it, a sheet offers to open the tree picker. Without storage permission it only
     * requests that permission, so the user must start the rename again afterwards.
     */
    private fun renameExternal(file: FilesModel, strRenameEdit: String) {
        val isAllowed = sharedPref.getBoolean("renameexternalboolean")
        if (isAllowed) {
            if (!commonUtils.hasStoragePermission()) commonUtils.requestStoragePermission(this)
            else {
                // The granted tree from PlaybackConstants is re-granted and taken as a persistable
                // read/write permission, then wrapped as a DocumentFile for renameDocument.
                val uri: Uri = PlaybackConstants.treeUri
                val pickedDir = DocumentFile.fromTreeUri(this, uri)
                val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                grantUriPermission(packageName, uri, takeFlags)
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                // The stored content URI names the document when present; a null or empty one
                // falls back to the storage path parsed as a URI.
                val path = file.videoUri
                if (!path.isNullOrEmpty()) commonUtils.renameDocument(
                    file.storagePath!!,
                    path.toUri(),
                    strRenameEdit,
                    pickedDir!!
                )
                else {
                    val pathUri: Uri = file.storagePath!!.toUri()
                    Log.e("reNameSdCardPath", "reNameSdCardPath: $pathUri")
                    commonUtils.renameDocument(
                        file.storagePath!!,
                        pathUri,
                        strRenameEdit,
                        pickedDir!!
                    )
                }
                // Give the rename a moment, then update the stored favourite and watched entries
                Handler(Looper.getMainLooper()).postDelayed({

                    favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                    watchedFiles = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
                    // Same delayed row rewrite as in renameInternal, using the entered name, with
                    // the same first-match rule for each list and the same zero-to-two saves of
                    // the passed model.
                    val myFile = FilePathParts(file.storagePath, '/', '.' )
                    val newPlayPath = myFile.directory() + "/" + strRenameEdit + "." + myFile.extension()
                    PlaybackConstants.renamedPath = newPlayPath

                    var checkFav = false
                    if (favouriteFiles.size != 0) {
                        for (i in favouriteFiles.indices) {
                            val dispName = favouriteFiles[i].displayName!!
                            if (dispName.equals(file.displayName, true)) {
                                favouriteFiles[i].title = strRenameEdit
                                favouriteFiles[i].displayName = strRenameEdit + PlaybackConstants.renamedExtension
                                favouriteFiles[i].videoUri = PlaybackConstants.renamedUri.toString()
                                favouriteFiles[i].storagePath = PlaybackConstants.renamedPath
                                favouriteFiles[i].isfavourite = "true"
                                favouriteFiles[i].save()
                                adapter!!.notifyDataSetChanged()
                                checkFav = true
                                break
                            }
                        }
                    }
                    var checkWatched = false
                    if (watchedFiles.size != 0) {
                        for (j in watchedFiles.indices) {
                            val dispName = watchedFiles[j].displayName
                            if (dispName.equals(file.displayName, true)) {
                                watchedFiles[j].title = strRenameEdit
                                watchedFiles[j].displayName = strRenameEdit + PlaybackConstants.renamedExtension
                                watchedFiles[j].videoUri = PlaybackConstants.renamedUri.toString()
                                watchedFiles[j].storagePath = PlaybackConstants.renamedPath
                                watchedFiles[j].iswatched = "true"
                                watchedFiles[j].save()
                                adapter!!.notifyDataSetChanged()
                                checkWatched = true
                                break
                            }
                        }
                    }
                    file.title = strRenameEdit
                    file.displayName = strRenameEdit + PlaybackConstants.renamedExtension
                    file.videoUri = PlaybackConstants.renamedUri.toString()
                    file.storagePath = PlaybackConstants.renamedPath
                    if (!checkFav) file.save()
                    if (!checkWatched) file.save()
                    adapter!!.notifyDataSetChanged()
                    val finaL = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
                    for (k in finaL.indices) {
                        Log.e("RENAME", "showRenameDialog: DISPLAYNAME -> ${finaL[k].displayName} --- TITLENAME -> ${finaL[k].title} --- ISFAV -> ${finaL[k].isfavourite} --- STORAGEPATH -> ${finaL[k].storagePath}")
                    }
                }, 1000)
            }
        } else showPermissionError(file, getString(R.string.grant_access))
    }

    /**
     * Asks the system picker for a directory tree, starting at dirUri where the picker honours it;
     * the result arrives in onActivityResult under request code 123.
     */
    private fun openDocumentTree(dirUri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dirUri)
        startActivityForResult(intent, 123)
    }

    /**
     * Reuses the rename-error layout with its texts replaced; the title comes from the caller, the
     * grant-access text for rename and the delete title for delete.
     */
    private fun showPermissionError(file: FilesModel, title: String) {

        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val tvPermissionError: TextView = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        val btnRenameOK: MaterialButton = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        val tvPermissionMsg: TextView = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!
        tvPermissionError.text = title
        tvPermissionMsg.text = getString(R.string.detect_sdcard_path)
        btnRenameOK.text = getString(R.string.grant_access)
        btnRenameOK.setOnClickListener {
            hideBlurOverlay()
            dialog.dismiss()

            // The picker starts from the row's content URI when it is set, otherwise from a file
            // URI built from the storage path.
            if (file.videoUri != null) openDocumentTree(file.videoUri!!.toUri())
            else openDocumentTree(File(file.storagePath!!).toUri())
        }
        dialog.show()
    }

    /**
     * Deletes a row's file through the granted document tree and returns 1 on success and 0
     * otherwise, the same convention showDeleteConfirm expects from deleteVideo. The confirm sheet
     * passed in is dismissed in both branches of the preference check.
     */
    private fun deleteFile(model: FilesModel, dialog: BottomSheetDialog): Int {
        val myFile = FilePathParts(model.storagePath, '/', '.' )
        // If fileName() is "clip" and extension() is "mp4", deleteDocument receives "clip.mp4"
        // together with the row's content URI.
        val newDeleteName = "${myFile.fileName()}.${myFile.extension()}"
        var isDeleted = false
        // Without the preference, no deletion is tried and 0 is returned after offering the tree
        // picker; with it but without storage permission, permission is requested and 0 is
        // returned.
        if (sharedPref.getBoolean("renameexternalboolean")) {
            if (!commonUtils.hasStoragePermission()) {
                hideBlurOverlay()
                commonUtils.requestStoragePermission(this)
            } else {
                val uri: Uri = PlaybackConstants.treeUri
                val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                grantUriPermission(packageName, uri, takeFlags)
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                isDeleted = commonUtils.deleteDocument(model.videoUri!!.toUri(), newDeleteName)
            }
            dialog.dismiss()
        } else {
            dialog.dismiss()
            showPermissionError(
                model,
                this@WatchListActivity.getString(R.string.delete_video_title)
            )
        }
        return if (isDeleted) 1 else 0
    }

    /**
     * Confirming saves a new FilesModel copied field by field from the model, with id set from
     * newId and isfavourite "true", and then opens FavouriteActivity.
     */
    private fun showAddFavouriteDialog(model: FilesModel) {
        lateinit var dialog: BottomSheetDialog
        dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }
        val cancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_fav)!!
        val confirm = dialog.findViewById<MaterialTextView>(R.id.tv_add_btn_fav)!!
        cancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        confirm.setOnClickListener {
            hideBlurOverlay()
            val favFile = FilesModel()
            favFile.id = model.newId
            favFile.size = model.size
            favFile.date = model.date
            favFile.displayName = model.displayName
            favFile.title = model.title
            favFile.duration = model.duration
            favFile.bucketName = model.bucketName
            favFile.resolution = model.resolution
            favFile.width = model.width
            favFile.height = model.height
            favFile.videoUri = model.videoUri
            favFile.storagePath = model.storagePath
            favFile.isfavourite = "true"
            favFile.save()
            dialog.dismiss()
            val intent = Intent(this, FavouriteActivity::class.java)
            startActivity(intent)
        }
        dialog.show()
    }

    /**
     * Confirm sheet for removing a favourite; removal goes by display name, and the list is then
     * told its data changed.
     */
    private fun removeFromFavourite(model: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }

        val cancelBtn = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        val removeBtn = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!

        cancelBtn.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        removeBtn.setOnClickListener {
            hideBlurOverlay()
            removeFavouriteByName(model.displayName!!)

            val adapter = rvList.adapter
            adapter!!.notifyDataSetChanged()
            this.adapter!!.notifyDataSetChanged()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Deletes every favourite row whose display name equals the given one exactly, not just the
     * first; this match is case-sensitive, unlike the rename matching.
     */
    private fun removeFavouriteByName(displayName: String) {
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        for (i in favouriteFiles.indices) {
            favouriteFile = favouriteFiles[i]
            val dispName = favouriteFile.displayName!!
            if (dispName == displayName) {
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }

    /**
     * Adapter callback for a row's menu button; logs the click and opens the options sheet for
     * that row and position.
     */
    override fun onFileMenuClick(item: FilesModel, position: Int) {
        val bundle2 = Bundle()
        bundle2.putString("screen_class", "MenuClick")
        firebaseAnalytics.logEvent("Click", bundle2)
        showFileOptions(item, position)
    }

    private fun shareVideo(model: FilesModel) {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        // The stream extra is the file's stored content URI, readable by the app that receives it.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(model.videoUri))
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.type = "video/*"
        startActivity(Intent.createChooser(share, ""))
    }

    /**
     * Deletes the row's file after confirmation. Internal paths use deleteVideo with the row's
     * newId, content URI and path, and others use deleteFile. For the internal route the sheet is
     * closed here only on success, while deleteFile closes it itself. The blur is hidden whatever
     * the outcome.
     */
    private fun showDeleteConfirm(model: FilesModel, position: Int) {
        var deletedFile: Int
        var dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)
        dialog.setOnCancelListener {
            hideBlurOverlay()
        }
        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel)!!
        val btnDelete = dialog.findViewById<MaterialButton>(R.id.btnDelete)!!
        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlurOverlay()
        }

        btnDelete.setOnClickListener {
            val path = model.storagePath!!
            deletedFile = if (path.startsWith("/storage/emulated")) commonUtils.deleteVideo(model.newId!!, model.videoUri!!.toUri(), model.storagePath!!)
            else deleteFile(model, dialog)

            if (deletedFile == 1) {
                dialog.dismiss()
                // All rows are scanned, not just watched ones, so every stored row of the same
                // file (same storage path), favourite or watched, is deleted.
                allFiles = SugarRecord.listAll(FilesModel::class.java)
                for (i in allFiles.indices) {
                    // Each match deletes its row and posts its own reload one second later, so a
                    // file with both a watched and a favourite row triggers two reloads;
                    // loadWatchList then returns allFiles to the watched rows.
                    setSelectedFile(allFiles[i])

                    if (getSelectedFile().storagePath == model.storagePath) {
                        getSelectedFile().delete()
                        dialog.dismiss()
                        // Looper.myLooper() is the main looper here because click handlers run on
                        // the UI thread.
                        val handler = Handler(Looper.myLooper()!!)
                        handler.postDelayed({
                            loadWatchList()
                            adapter?.notifyDataSetChanged()
                        }, 1000)
                    }
                }
            }
            hideBlurOverlay()
        }
        dialog.show()
    }

    /**
     * Blurs the activity content behind the options sheet. The BlurView is set up again on every
     * call against the content root, with radius 5 and auto-update so it redraws as content
     * changes. Tapping the overlay hides it without closing any sheet.
     */
    private fun showBlur() {
        viewBlur.setOnClickListener {
            hideBlurOverlay()
        }
        viewBlur.visibility = View.VISIBLE
        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background
        blurLayout.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(5f)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)
        blurLayout.setBlurEnabled(true)
    }

    /**
     * Reverses showBlur by hiding the overlay view and disabling the blur; many handlers call it
     * more than once per action, which only repeats the same two state changes.
     */
    private fun hideBlurOverlay() {
        viewBlur.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }
}
