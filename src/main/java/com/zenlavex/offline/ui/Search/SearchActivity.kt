/*
 * Shows the device's video list with a live search filter, plus a per-file options sheet. onCreate
 * logs a screen view and binds the views. loadFiles then fetches the list on a worker thread, and
 * setupAdapter shows it. Each edit of the search field refilters into shownFiles, which is the
 * list that adapter positions refer to. The options sheet branches into play, private, favourite,
 * rename, delete, share and properties flows, most of them backed by SugarRecord rows queried by
 * string flag columns. External rename and delete depend on a document-tree grant that
 * onActivityResult records, and onResume reopens a pending rename or delete.
 */
package com.zenlavex.offline.ui.Search

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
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
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.confirmemail.ConfirmEmailActivity
import com.zenlavex.offline.ui.fileaccesspermission.FileAccessPermissionActivity
import com.zenlavex.offline.ui.player.VideoPlayerActivity

import androidx.documentfile.provider.DocumentFile
import eightbitlab.com.blurview.BlurView

import java.io.File
import java.util.Locale

import app.adapter.FileAdapter
import app.ui.BaseActivity
import base.FilePathParts
import eightbitlab.com.blurview.RenderScriptBlur
import app.decoration.GridSpacingDecoration
import app.decoration.LinearSpacingDecoration
import app.options.FileItemClickListener
import app.options.PlaybackConstants
import privatefiles.PrivateFileFragment
import transition.ActivityTransition

/**
 * Registers itself as the click listener for several of its own views. It also implements
 * FileItemClickListener, so the adapter's row-menu taps arrive in onFileMenuClick.
 */
class SearchActivity : BaseActivity(), View.OnClickListener, FileItemClickListener {

    // Declare view references
    private lateinit var rvList: RecyclerView
    /**
     * Its text is cleared after the rename and delete sheets. Through the TextWatcher, that runs
     * filterFiles with an empty query and restores the full list.
     */
    lateinit var editTextSearch: TextInputEditText
    lateinit var ivSearch: ImageView
    lateinit var iv_menu_toolbar: ImageView
    lateinit var iv_back_toolbar: ImageView
    lateinit var iv_search_toolbar: ImageView
    lateinit var iv_option_toolbar: ImageView
    lateinit var tv_text_toolbar: MaterialTextView
    lateinit var linMain: LinearLayout

    // Variables
    lateinit var privateFile: PrivateFile
    /**
     * Holds whichever favourite row removeFavouriteByName's loop visited last.
     */
    lateinit var favouriteFile: FilesModel

    /**
     * Full unfiltered list loaded in the background.
     */
    private var allFiles: MutableList<FilesModel> = mutableListOf()
    /**
     * The list the adapter shows (allFiles, or the filtered copy); positions passed to the options
     * dialog index into this list.
     */
    private var shownFiles: MutableList<FilesModel> = mutableListOf()
    /**
     * Reloaded from SugarRecord on each lock tap in showLockPrivateDialog and only read there.
     */
    private var privateFiles: MutableList<PrivateFile> = mutableListOf()
    /**
     * Refetched from the "isfavourite = 'true'" query before each use, so it never has to be kept
     * in step with the database between calls.
     */
    private var favouriteFiles: MutableList<FilesModel> = mutableListOf()
    /**
     * Rows whose iswatched column is "true", refetched in the rename and delete paths before being
     * matched by displayName.
     */
    private var watchedFiles: MutableList<FilesModel> = mutableListOf()

    /**
     * Stays null until setupAdapter runs on the UI thread after loading. filterFiles uses ?. so
     * keystrokes before then are harmless, while the rename and remove paths use !! and expect it
     * to exist.
     */
    private var adapter: FileAdapter? = null
    /**
     * Set true when the user agrees to grant file access for a rename. onResume checks it before
     * deletePending and then reopens the rename confirmation.
     */
    private var permissionPending = false
    /**
     * Read only in onResume, and only when permissionPending is false. It then reopens the delete
     * sheet using PlaybackConstants.selectedFile and selectedPosition.
     */
    private var deletePending = false
    /**
     * Kept so setupItemDecoration can remove the previous decoration. Without that removal, each
     * call would stack another spacing on the list.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Visible only while loadFiles is fetching the list.
     */
    private lateinit var pbFileList: ProgressBar

    // Blur effect
    private lateinit var blurLayout: BlurView
    /**
     * Overlay drawn while a dialog is up. Tapping it calls hideBlur.
     */
    private lateinit var viewBlur: View

    /**
     * Each user action logs an event named "Click" whose "screen_class" value names the button
     * pressed.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * setContentView must come before initViews because findViewById needs the inflated layout.
     * loadFiles comes last because its UI callback touches pbFileList and rvList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)

        firebaseAnalytics = Firebase.analytics
        // The screen view is logged by hand as a "screen_view" event with screen_class set to this
        // activity's name.
        val bundle = Bundle()
        bundle.putString("screen_class", "SearchActivity")
        firebaseAnalytics.logEvent("screen_view", bundle)

        initViews()

        loadFiles() // Load all files when the activity starts
    }

    private fun initViews() {
        // Gives the lateinit field a blank record so it is initialised before
        // showLockPrivateDialog's loop overwrites it.
        privateFile = PrivateFile()
        rvList = findViewById(R.id.rvList)

        editTextSearch = findViewById(R.id.editTextSearch)
        ivSearch = findViewById(R.id.ivSearch)

        iv_menu_toolbar = findViewById(R.id.iv_menu_toolbar)
        iv_back_toolbar = findViewById(R.id.iv_back_toolbar)
        iv_search_toolbar = findViewById(R.id.iv_search_toolbar)
        tv_text_toolbar = findViewById(R.id.tv_text_toolbar)
        iv_option_toolbar = findViewById(R.id.iv_option_toolbar)
        linMain = findViewById(R.id.linMain)
        pbFileList = findViewById(R.id.pbFileList)
        // The toolbar layout carries several icons. This screen shows only the back arrow and the
        // title.
        iv_menu_toolbar.visibility = View.GONE
        iv_back_toolbar.visibility = View.VISIBLE
        iv_search_toolbar.visibility = View.GONE
        iv_option_toolbar.visibility = View.GONE

        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)

        tv_text_toolbar.text = getString(R.string.search)

        // All five views get this activity as listener, but onClick reacts only to
        // iv_back_toolbar. Taps on the other four do nothing.
        rvList.setOnClickListener(this)
        editTextSearch.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
        iv_back_toolbar.setOnClickListener(this)
        linMain.setOnClickListener(this)

        // Set up TextWatcher to filter files as the user types
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Runs on every edit, including the programmatic clear() calls after rename and
                // delete, so clearing the field always shows every loaded file again.
                filterFiles(s.toString())
            }
        })
    }

    private fun loadFiles() {
        pbFileList.visibility = View.VISIBLE
        // The video list is read off the UI thread using the "prefSortName" preference. Only the
        // runOnUiThread block may touch views, so the progress bar and the adapter are handled
        // there.
        val thread = Thread {
            allFiles = commonUtils.getVideoList(sharedPref.getString("prefSortName"), false, "").toMutableList()
            runOnUiThread {
                pbFileList.visibility = View.GONE
                // Builds a fresh adapter on allFiles. Whatever was typed before loading finished
                // is not applied to the shown list.
                setupAdapter()
            }
        }
        thread.start()
    }

    /**
     * Case-insensitive substring match on displayName using the default locale; an empty query
     * matches every file. A keystroke before loadFiles has built the adapter filters nothing on
     * screen; setupAdapter then shows the full list.
     */
    private fun filterFiles(query: String) {
        val filteredList = ArrayList(allFiles.filter {
            // Every loaded file must have a displayName, since !! throws on null. For example, the
            // query "Clip" matches "holiday_clip.mp4" and "CLIP2.MKV", because both sides are
            // lowercased.
            it.displayName!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
        })
        // shownFiles is replaced by the filtered copy, so later positions from the adapter index
        // the same list the dialogs use.
        shownFiles = filteredList
        adapter?.updateFiles(filteredList) // Update the adapter with the filtered list
    }

    override fun onClick(v: View?) {
        // The view is assumed non-null. The back tap runs the back handling with its transition
        // and then finishes this activity.
        if (v!!.id == R.id.iv_back_toolbar) {
            onBackPressed()
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition animation is applied after the default back handling.
        ActivityTransition.applyBackTransition(this)
    }

    // Show blur effect on a background view
    private fun setupBlur() {
        // Blurs the content root behind viewBlur with radius 5 and auto-update on, so the blur
        // follows changes underneath. The window background is drawn as the frame clear. Tapping
        // the overlay undoes everything through hideBlur.
        viewBlur.setOnClickListener { hideBlur() }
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

    private fun hideBlur() {
        // Turns the overlay off and stops blur rendering. Most dialog close and cancel paths call
        // this so the blur does not remain after the sheet is gone.
        viewBlur.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }


    // Setup the adapter for the RecyclerView
    private fun setupAdapter() {
        // After this line, shownFiles and allFiles are the same list object. A removal from either
        // affects both until filterFiles assigns a new copy.
        shownFiles = allFiles
        adapter = FileAdapter(shownFiles, this, false, this)
        rvList.adapter = adapter
        // Linear spacing is chosen to match the LinearLayoutManager set on the next line.
        setupItemDecoration(false)
        rvList.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Swaps in a new spacing decoration. Grid mode uses 2 columns and linear mode a vertical gap,
     * both 12 dp as returned by commonUtils.dpToPixels and truncated toward zero by toInt.
     */
    fun setupItemDecoration(grid: Boolean) {
        itemDecoration?.let {
            rvList.removeItemDecoration(it) // Remove old decoration
        }

        itemDecoration = if (grid) {
            // Apply GridSpacingDecoration for grid mode
            GridSpacingDecoration(2, commonUtils.dpToPixels(12f, this).toInt(), false) // 2 columns
        } else {
            // Apply LinearSpacingDecoration for linear mode
            LinearSpacingDecoration(commonUtils.dpToPixels(12f, this).toInt(), LinearSpacingDecoration.VERTICAL)
        }

        // Add the new decoration
        rvList.addItemDecoration(itemDecoration!!)
    }

    override fun recreate() {
        // Restarts this screen as a new instance from the same intent with fade animations. The
        // new instance gets no saved state, so its list loads from scratch.
        finish() // Close current activity
        // Called after finish and again after startActivity so both the closing and the opening
        // use the fade pair.
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)

        // Restart the same activity
        startActivity(intent)
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    }

    /**
     * Builds the per-file options sheet. position is the index into shownFiles and is later handed
     * to the player and to delete.
     */
    private fun showFileOptionsDialog(item: FilesModel, position: Int) {
        // Reference the dialog and its layout
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_options)
        // The blur starts with the sheet and a cancel by back or outside tap hides it. Button
        // handlers either hide it themselves or leave it to the sheet they open next.
        setupBlur()
        dialog.setOnCancelListener { hideBlur() }

        // Reference the buttons
        val play = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
        val lock = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
        val addFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
        val rename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
        val delete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
        val share = dialog.findViewById<LinearLayout>(R.id.layShare)!!
        val properties = dialog.findViewById<LinearLayout>(R.id.layProperties)!!
        val removeFavourite = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

        // Selects favourite rows by the string "true" in the isfavourite column. If any has the
        // same displayName as item, compared case-sensitively, the sheet shows Remove instead of
        // Add.
        favouriteFiles = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")
        if (favouriteFiles.isNotEmpty()) {
            for (i in favouriteFiles.indices) {
                // Check if the video is already in favorites
                if (favouriteFiles[i].displayName!!.equals(
                        item.displayName!!
                    )) {
                    removeFavourite.visibility = View.VISIBLE
                    addFavourite.visibility = View.GONE

                }
            }
        }

        // Set button actions
        play.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("screen_class", "PlayClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideBlur()

            // When a video is already playing picture-in-picture, the player activity is started
            // with isFinishRequested set to true before the service is started below.
            if (PlaybackConstants.inPip) {
                val mediaPlayerIntent = Intent(this@SearchActivity, VideoPlayerActivity::class.java)
                PlaybackConstants.isFinishRequested = true
                startActivity(mediaPlayerIntent)
            }

            val videoIntent = Intent(this@SearchActivity, PlayerNotificationService::class.java)

            // The service plays from the list shown at this index.
            PlaybackConstants.playlist = shownFiles
            // For example, after filtering down to three files, tapping the second one passes
            // position 1. The service then gets the three-item list and index 1, not allFiles.
            PlaybackConstants.currentIndex = position

            // for notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this@SearchActivity.startForegroundService(videoIntent)
            } else {
                this@SearchActivity.startService(videoIntent)
            }

        }

        lock.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddPrivateClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideBlur()
            // If any of the four PIN slots is empty, the private-files (PIN) fragment is set up
            // with its arguments and shown over this screen.
            if (sharedPref.getString("pin1") == "" || sharedPref.getString("pin2") == ""
                || sharedPref.getString("pin3") == "" || sharedPref.getString("pin4") == "") {
                val fragment: Fragment = PrivateFileFragment()
                val bundle1 = Bundle()
                bundle1.putString("privatefilevalue", "fromHomeFragment")
                fragment.arguments = bundle1
                // The fragment is added over android.R.id.content and put on the back stack, so
                // Back removes it and returns to this list without finishing the activity.
                supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()

            } else {
                // The lock confirmation sheet opens only when all four PIN slots and
                // "prefemailvalue" are non-empty.
                if (sharedPref.getString("prefemailvalue") == "") {// if email id is not confirm
                    val intent = Intent(this, ConfirmEmailActivity::class.java)
                    intent.putExtra("fromprivate", "fromHomeFragment")
                    startActivity(intent)
                    ActivityTransition.animate(this)
                } else {
                    // if email id confirmed, then add the file to the private files
                    showLockPrivateDialog(item, position)
                }

            }

        }

        // The blur is left on here. The add-favourite sheet's buttons and cancel listener turn it
        // off.
        addFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "AddFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            showAddFavouriteDialog(item, position)
        }

        rename.setOnClickListener {
            // Rename runs only below API 30 (R). From API 30 on, the same button shows the
            // coming-soon error dialog instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString("screen_class", "AddRenameClick")
                firebaseAnalytics.logEvent("Click", bundle)

                dialog.dismiss()
                showRenameVideoDialog(item, position)
            } else {
                dialog.dismiss()
                val errorMessage = resources.getString(R.string.coming_soon)
                showErrorDialog(errorMessage)
            }
        }

        delete.setOnClickListener {
            // Same API 30 split as rename: deletion is offered only below R.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString("screen_class", "DeleteClick")
                firebaseAnalytics.logEvent("Click", bundle)

                dialog.dismiss()
                showDeleteDialog(item, position)
            } else {
                dialog.dismiss()
                val errorMessage = resources.getString(R.string.coming_soon)
                showErrorDialog(errorMessage)
            }
        }

        share.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "ShareClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideBlur()
            shareFile(item)
        }

        properties.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "PropertiesClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            hideBlur()
            // Hands both the file and its position in shownFiles to commonUtils for the properties
            // display.
            commonUtils.showVideoProperties(this, item, position)
        }


        removeFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("screen_class", "RemoveFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)

            dialog.dismiss()
            showRemoveFavouriteDialog(item)
        }
        dialog.show()
    }

    private fun showLockPrivateDialog(item: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_lock_files_private)
        // Copies item's metadata into a new PrivateFile row flagged isPrivate, storing videoUri as
        // a parsed Uri rather than the string FilesModel keeps.
        Log.e("HOME", "HOME --- Selected item Id LockMode :-->> " + item.id)

        val cancel: MaterialTextView = dialog.findViewById(R.id.tv_cancel_btn_dlp)!!
        val lock: MaterialTextView = dialog.findViewById(R.id.tv_lock_btn_dlp)!!

        // Cancel only dismisses this sheet. The blur was already hidden when the options sheet's
        // lock button was tapped.
        cancel.setOnClickListener(DismissClickListener(dialog))
        lock.setOnClickListener {
            privateFiles = SugarRecord.listAll(PrivateFile::class.java)
            // Walks existing private files: a record with the item's name shows the "already
            // private" toast and stops the loop; past the last record the copy is saved.
            if (privateFiles.size != 0) {
                for (i in privateFiles.indices) {
                    privateFile = privateFiles[i]
                    val displayName = privateFile.displayName!!
                    // Case-sensitive name match against each saved private record.
                    if (displayName.equals(item.displayName)) {
                        Toast.makeText(this, "This file is alredy in PRIVATE", Toast.LENGTH_SHORT).show()
                        break
                    }
                    // For example, with records A and B and an item named B, i=0 neither matches
                    // nor is last, and i=1 matches, toasts and breaks. With an item named C, i=1
                    // is the last index, so the copy is saved once.
                    if (i == privateFiles.lastIndex) {
                        val newPrivateFile = PrivateFile()
                        newPrivateFile.id = item.id
                        newPrivateFile.size = item.size
                        newPrivateFile.date = item.date
                        newPrivateFile.displayName = item.displayName
                        newPrivateFile.title = item.title
                        newPrivateFile.duration = item.duration
                        newPrivateFile.bucketName = item.bucketName
                        newPrivateFile.resolution = item.resolution
                        newPrivateFile.width = item.width
                        newPrivateFile.height = item.height
                        newPrivateFile.videoUri = Uri.parse(item.videoUri)
                        newPrivateFile.isPrivate = true
                        newPrivateFile.save()
                    }
                }
            } else {
                // With no private records yet, the copy is saved without any comparison.
                val newPrivateFile = PrivateFile()
                newPrivateFile.id = item.id
                newPrivateFile.size = item.size
                newPrivateFile.date = item.date
                newPrivateFile.displayName = item.displayName
                newPrivateFile.title = item.title
                newPrivateFile.duration = item.duration
                newPrivateFile.bucketName = item.bucketName
                newPrivateFile.resolution = item.resolution
                newPrivateFile.width = item.width
                newPrivateFile.height = item.height
                newPrivateFile.videoUri = Uri.parse(item.videoUri)
                newPrivateFile.isPrivate = true
                newPrivateFile.save()
            }
            // The sheet closes after either outcome, including the duplicate toast.
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Asks before sending the user to FileAccessPermissionActivity. Yes records item and sets
     * permissionPending, so onResume can reopen this sheet when the user returns.
     */
    private fun showConfirmRenameDialog(item: FilesModel) {
        val dialog = BottomSheetDialog(
            this,
            R.style.CommentDialogTheme
        )
        dialog.setContentView(R.layout.dialog_confirmation_rename)
        val yesButton: MaterialButton = dialog.findViewById(R.id.btnAllow)!!
        val noButton: MaterialButton = dialog.findViewById(R.id.btnCancel)!!
        noButton.setOnClickListener { v: View ->
            hideBlur()
            dialog.dismiss()
        }
        yesButton.setOnClickListener { v: View ->
            hideBlur()
            dialog.dismiss()
            // selectedFile carries the item across the activity switch, because onResume reads it
            // back from PlaybackConstants.
            PlaybackConstants.selectedFile = item
            permissionPending = true
            val intent = Intent(this, FileAccessPermissionActivity::class.java)
            startActivity(intent)
        }
        dialog.show()
    }

    private fun openDocumentTree(uri: Uri) {
        // Opens the system directory picker starting at uri. The chosen tree comes back in
        // onActivityResult under request code 123.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        startActivityForResult(intent, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 123 that carries a tree URI counts. The tree goes
        // to PlaybackConstants.treeUri and "renameexternalboolean" is set, which the external
        // rename and delete paths check. A cancelled picker changes neither.
        if (requestCode == 123 && resultCode == RESULT_OK && data != null) {
            val treeUri = data.data
            if (treeUri != null) {
                Log.e("PERMISSIONSSS", "PERMISSION --- allow access --- uri -> $treeUri")
                PlaybackConstants.treeUri = treeUri
                sharedPref.putBoolean("renameexternalboolean", true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on first start, when "accessper" is normally false and nothing happens. Both
        // branches read PlaybackConstants.selectedFile with !!, so it must be set before either
        // flag is true.
        if (sharedPref.getBoolean("accessper")) {
            if (permissionPending) {
                val item = PlaybackConstants.selectedFile!!
                showConfirmRenameDialog(item)
            } else if (deletePending) {
                val item = PlaybackConstants.selectedFile!!
                val position = PlaybackConstants.selectedPosition!!
                showDeleteDialog(item, position)
            }
        }
    }

    private fun showRenameVideoDialog(item: FilesModel, position: Int) {
        val dialog_video_rename = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog_video_rename.setContentView(R.layout.dialog_rename_video)
        dialog_video_rename.setOnCancelListener { hideBlur() }

        val cancel = dialog_video_rename.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val edit = dialog_video_rename.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val filename = dialog_video_rename.findViewById<EditText>(R.id.etFileName_rename)!!
        // Holds the trimmed name typed by the user once Edit is pressed.
        var changedfilename = ""
        cancel.setOnClickListener {
            dialog_video_rename.dismiss()
            hideBlur()
        }
        edit.setOnClickListener {
            Log.e("RENAME", "RENAME --- btn clcik")
            val uri = Uri.parse(item.videoUri!!)
            val path = uri.path!!
            val file = File(path)

            // The input is trimmed first, so a name made only of spaces reaches validation as an
            // empty string.
            changedfilename = filename.text.toString().trim()
            if (validation.isEmpty(changedfilename)) {
                // In this branch the rename sheet stays open behind the error dialog so the user
                // can correct the name.
                hideBlur()
                val errorMessage = resources.getString(R.string.filename_is_mandatory)
                showErrorDialog(errorMessage)
            } else {
                dialog_video_rename.dismiss()
                //check for duplication
                var isDuplicationFound = false
                // Compares the new name with every title in allFiles, not just the filtered list,
                // ignoring case. For example, "Trip" clashes with an existing "trip". The item's
                // own title is included, so re-entering its current name also reports a duplicate.
                for ((i, file1) in allFiles.withIndex()) {
                    if (file1.title.toString().lowercase(Locale.getDefault()) == changedfilename.lowercase(Locale.getDefault())) {
                        isDuplicationFound = true
                    }
                }
                if (isDuplicationFound) {
                    showRenameErrorDialog()
                } else {
                    val storagePath = item.storagePath!!

                    // Paths under /storage/emulated take the direct file rename. Any other path,
                    // such as one on another /storage volume, goes through the document tree.
                    if (storagePath.contains("/storage/emulated")) {
                        hideBlur()
                        renameInternalFile(item, changedfilename)
                    } else {
                        hideBlur()
                        renameExternalFile(item, changedfilename)
                    }
                }
                // Clearing the query refilters to the whole list, so the adapter shows allFiles
                // again.
                editTextSearch.text!!.clear()
            }
        }
        dialog_video_rename.show()
    }


    private fun renameInternalFile(item: FilesModel, newFileName: String) {
        // Only when commonUtils reports a successful rename are the records updated. That happens
        // one second later on the main thread.
        if (commonUtils.renameVideoFile(newFileName, item.displayName!!, item.storagePath!!)) {
            val handler = Handler(Looper.getMainLooper())
            // PlaybackConstants.renamedUri and renamedExtension are read when this delayed block
            // runs, not when the rename call returns.
            handler.postDelayed({
                favouriteFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    "true"
                )
                watchedFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "iswatched = ?",
                    "true"
                )
                var isFromFavouritePlaylist: Boolean = false
                var isFromRecentPlaylist: Boolean = false
                val pathParts = FilePathParts(item.storagePath, '/', '.')
                PlaybackConstants.renamedPath = pathParts.directory() + "/" + newFileName + "." + pathParts.extension()
                // The favourite row is matched by displayName ignoring case. The break means only
                // the first matching row is rewritten, and the watched list below is handled the
                // same way.
                for ((i1, file1) in favouriteFiles.withIndex()) {
                    if (file1.displayName!!.equals(
                            item.displayName,
                            true
                        )
                    ) {
                        favouriteFiles[i1].title = newFileName
                        favouriteFiles[i1].displayName =
                            newFileName + PlaybackConstants.renamedExtension
                        favouriteFiles[i1].videoUri = PlaybackConstants.renamedUri.toString()
                        favouriteFiles[i1].storagePath = PlaybackConstants.renamedPath
                        // isfavourite is written again as "true" so the saved row keeps matching
                        // the favourites query.
                        favouriteFiles[i1].isfavourite = "true"
                        favouriteFiles[i1].save()
                        adapter!!.notifyDataSetChanged()
                        isFromFavouritePlaylist = true
                        break
                    }
                }
                if (watchedFiles.isNotEmpty()) {
                    for ((i2, file1) in watchedFiles.withIndex()) {
                        if (file1.displayName.equals(
                                item.displayName,
                                true
                            )
                        ) {
                            watchedFiles[i2].title = newFileName
                            watchedFiles[i2].displayName =
                                newFileName + PlaybackConstants.renamedExtension
                            watchedFiles[i2].videoUri = PlaybackConstants.renamedUri.toString()
                            watchedFiles[i2].storagePath = PlaybackConstants.renamedPath
                            watchedFiles[i2].iswatched = "true"
                            watchedFiles[i2].save()
                            adapter!!.notifyDataSetChanged()
                            isFromRecentPlaylist = true
                            break
                        }
                    }
                }
                // item is updated in memory as well, so any list holding this object shows the new
                // name after notifyDataSetChanged.
                item.title = newFileName
                item.displayName =
                    newFileName + PlaybackConstants.renamedExtension
                item.videoUri = PlaybackConstants.renamedUri.toString()
                item.storagePath = PlaybackConstants.renamedPath
                if (!isFromFavouritePlaylist) {
                    item.save()
                }
                if (!isFromRecentPlaylist) {
                    item.save()
                }
                adapter!!.notifyDataSetChanged()

                val newFavouriteFile = SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    "true"
                )
                // Logs the favourite rows after the update. It changes no state.
                for (b in newFavouriteFile) {
                    Log.e(
                        "RENAME",
                        "showRenameDialog: DISPLAYNAME -> " + b.displayName + " --- TITLENAME -> "
                                + b.title + " --- ISFAV -> " + b.isfavourite + " --- STORAGEPATH -> "
                                + b.storagePath
                    )
                }
            }, 1000) //Delay
        }

    }


    private fun renameExternalFile(item: FilesModel, newFileName: String) {
        // Without "renameexternalboolean", the user is offered the directory picker instead. With
        // it, storage permission is checked first, then the tree grant is renewed before the
        // document rename.
        if (sharedPref.getBoolean("renameexternalboolean")) {
            if (!commonUtils.hasStoragePermission()) {
                commonUtils.requestStoragePermission(this)
            } else {
                // Both the persisted tree permission and the parent document are needed before
                // renameDocument can act on a removable volume.
                val parentDocument =
                    DocumentFile.fromTreeUri(this, PlaybackConstants.treeUri)
                // Read and write are both requested. takePersistableUriPermission keeps the grant
                // across restarts and throws SecurityException if the tree was not granted with
                // persistable access.
                grantUriPermission(
                    packageName,
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )

                commonUtils.renameDocument(
                    item.storagePath!!,
                    Uri.parse(item.videoUri!!),
                    newFileName,
                    parentDocument!!
                )
                // The delayed record updates below follow the same steps as renameInternalFile,
                // using the same PlaybackConstants values.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    favouriteFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        "true"
                    )
                    watchedFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "iswatched = ?",
                        "true"
                    )
                    var isFromFavouritePlaylist: Boolean = false
                    var isFromRecentPlaylist: Boolean = false
                    val pathParts = FilePathParts(item.storagePath, '/', '.')
                    PlaybackConstants.renamedPath = pathParts.directory() + "/" + newFileName + "." + pathParts.extension()
                    for ((i1, file1) in favouriteFiles.withIndex()) {
                        if (file1.displayName!!.equals(
                                item.displayName,
                                true
                            )
                        ) {
                            favouriteFiles[i1].title = newFileName
                            favouriteFiles[i1].displayName =
                                newFileName + PlaybackConstants.renamedExtension
                            favouriteFiles[i1].videoUri = PlaybackConstants.renamedUri.toString()
                            favouriteFiles[i1].storagePath = PlaybackConstants.renamedPath
                            favouriteFiles[i1].isfavourite = "true"
                            favouriteFiles[i1].save()
                            adapter!!.notifyDataSetChanged()
                            isFromFavouritePlaylist = true
                            break
                        }
                    }
                    if (watchedFiles.isNotEmpty()) {
                        for ((i2, file1) in watchedFiles.withIndex()) {
                            if (file1.displayName.equals(
                                    item.displayName,
                                    true
                                )
                            ) {
                                watchedFiles[i2].title = newFileName
                                watchedFiles[i2].displayName =
                                    newFileName + PlaybackConstants.renamedExtension
                                watchedFiles[i2].videoUri = PlaybackConstants.renamedUri.toString()
                                watchedFiles[i2].storagePath = PlaybackConstants.renamedPath
                                watchedFiles[i2].iswatched = "true"
                                watchedFiles[i2].save()
                                adapter!!.notifyDataSetChanged()
                                isFromRecentPlaylist = true
                                break
                            }
                        }
                    }
                    item.title = newFileName
                    item.displayName =
                        newFileName + PlaybackConstants.renamedExtension
                    item.videoUri = PlaybackConstants.renamedUri.toString()
                    item.storagePath = PlaybackConstants.renamedPath
                    if (!isFromFavouritePlaylist) {
                        item.save()
                    }
                    if (!isFromRecentPlaylist) {
                        item.save()
                    }
                    adapter!!.notifyDataSetChanged()

                    val newFavouriteFile = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        "true"
                    )
                    for (b in newFavouriteFile) {
                        Log.e(
                            "RENAME",
                            "showRenameDialog: DISPLAYNAME -> " + b.displayName + " --- TITLENAME -> "
                                    + b.title + " --- ISFAV -> " + b.isfavourite + " --- STORAGEPATH -> "
                                    + b.storagePath
                        )
                    }


                }, 1000) //Delay
            }
        } else {
            // Without a stored tree grant, the grant-access sheet opens the picker at the video's
            // own URI.
            val uri = Uri.parse(item.videoUri)
            val title = getString(R.string.rename_video_title)
            showPermissionErrorDialog(uri, title)
        }
    }

    private fun showRenameErrorDialog() {
        val dialog = BottomSheetDialog(
            this, R.style.CommentDialogTheme
        )
        // The duplicate-name sheet. OK hides the blur and closes it.
        dialog.setContentView(R.layout.dialog_rename_error)
        val mOkButton: MaterialButton = dialog.findViewById(R.id.btnRenameOK)!!
        mOkButton.setOnClickListener {
            hideBlur()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showPermissionErrorDialog(uri: Uri?, title: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        // Reuses the rename-error layout, replacing its texts with title and the SD card messages.
        // The OK button becomes "grant access" and launches openDocumentTree, so uri must be
        // non-null.
        dialog.setContentView(R.layout.dialog_rename_error)
        val error = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        val mOkButton: MaterialButton = dialog.findViewById(R.id.btnRenameOK)!!
        val permissionMsg = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!
        error.text = title
        permissionMsg.text = getString(R.string.detect_sdcard_path)
        mOkButton.text = getString(R.string.grant_access)
        mOkButton.setOnClickListener {
            hideBlur()
            dialog.dismiss()
            openDocumentTree(uri!!)
        }
        dialog.show()
    }


    private fun showDeleteDialog(item: FilesModel, position: Int) {
        // Deletes through commonUtils.deleteVideo for /storage/emulated paths, or through
        // deleteOrRequestAccess otherwise. Only a result of 1 counts as success and triggers the
        // list and database cleanup below.
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)
        dialog.setOnCancelListener { hideBlur() }

        val mCancelButton: MaterialButton = dialog.findViewById(R.id.btnCancel)!!
        val mDeleteButton: MaterialButton = dialog.findViewById(R.id.btnDelete)!!
        mCancelButton.setOnClickListener {
            dialog.dismiss()
            hideBlur()
            // Cancelling clears the query too, which restores the full list.
            editTextSearch.text!!.clear()
        }
        mDeleteButton.setOnClickListener {
            val isSuccess: Int

            when {
                item.storagePath!!.contains("/storage/emulated") -> {
                    val uri = Uri.parse(item.videoUri!!)
                    isSuccess = commonUtils.deleteVideo(
                        item.id!!,
                        uri,
                        item.storagePath!!
                    )
                }
                else -> {
                    // This call may dismiss the delete sheet and open the grant-access sheet. In
                    // that case it returns 0, so none of the success cleanup runs.
                    isSuccess = deleteOrRequestAccess(item, dialog)
                }
            }

            val deletedSuccess = 1
            if (isSuccess == deletedSuccess) {
                dialog.dismiss()

                // position indexes the list shown; the file leaves it and the full list.
                allFiles.remove(item)
                shownFiles.remove(item)
                // notifyItemRemoved animates the row away, and notifyItemRangeChanged rebinds the
                // rows from that position on so their indexes stay right. For example, deleting
                // position 2 of 10 leaves 9 rows and rebinds from index 2.
                rvList.let {
                    it.adapter!!.notifyItemRemoved(position)
                    it.adapter!!.notifyItemRangeChanged(position, shownFiles.size)
                }
                val handler = Handler(Looper.getMainLooper())
                // A full refresh one second later redraws every row after the animation.
                handler.postDelayed({
                    adapter?.notifyDataSetChanged()
                }, 1000) //Delay

                watchedFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "iswatched = ?",
                    "true"
                )
                if (watchedFiles.isNotEmpty()) {
                    for (b in watchedFiles.indices) {
                        // Exact, case-sensitive displayName match here, unlike the ignore-case
                        // match used by the rename path. Every matching watched or favourite row
                        // is deleted.
                        if (watchedFiles[b].displayName == item.displayName) {
                            watchedFiles[b].delete()
                        }
                    }
                }

                favouriteFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    "true"
                )
                if (favouriteFiles.isNotEmpty()) {
                    for (b in favouriteFiles.indices) {
                        if (favouriteFiles[b].displayName == item.displayName) {
                            favouriteFiles[b].delete()
                        }
                    }
                }

            }
            // Runs after any outcome: the blur goes off and the query is cleared, which refilters
            // to the full list.
            hideBlur()
            editTextSearch.text!!.clear()
        }

        dialog.show()
    }

    /**
     * Returns 1 only when deleteDocument succeeds. It returns 0 when storage permission is being
     * requested or when no tree grant is stored, and in the latter case it opens the grant-access
     * sheet. The delete sheet is dismissed on every branch.
     */
    private fun deleteOrRequestAccess(item: FilesModel, dialog: BottomSheetDialog): Int {
        val parts = FilePathParts(item.storagePath, '/', '.')
        // The name handed to deleteDocument joins FilePathParts' fileName() and extension() with a
        // dot.
        val fileName = parts.fileName() + "." + parts.extension()

        val isSuccess = 1
        val isNotSuccess = 0
        var result = isNotSuccess
        if (sharedPref.getBoolean("renameexternalboolean")) {
            if (!commonUtils.hasStoragePermission()) {
                hideBlur()
                commonUtils.requestStoragePermission(this)
            } else {

                // The stored tree grant is renewed and persisted before each delete, just as the
                // external rename does.
                grantUriPermission(
                    this.packageName,
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                val uri = Uri.parse(item.videoUri!!)
                result = if (commonUtils.deleteDocument(uri, fileName)) {
                    isSuccess
                } else {
                    isNotSuccess
                }

            }
            dialog.dismiss()
        } else {
            dialog.dismiss()
            val uri = Uri.parse(item.videoUri!!)
            val title = getString(R.string.delete_video_title)
            showPermissionErrorDialog(uri, title)
        }
        return result
    }

    override fun onFileMenuClick(item: FilesModel, position: Int) {
        // Logs a "MenuClick" event, then opens the options sheet for the tapped row.
        val bundle = Bundle()
        bundle.putString("screen_class", "MenuClick")
        firebaseAnalytics.logEvent("Click", bundle)
        showFileOptionsDialog(item, position)
    }

    private fun shareFile(item: FilesModel) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND

        // The stream extra is the video's media-store content URI, readable by the receiving app.
        val uri = Uri.parse(item.videoUri)

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // The read-grant flag lets the chosen app open the content URI. The chooser is given an
        // empty title.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The generic video MIME type lets any app that accepts videos appear in the chooser.
        shareIntent.type = "video/*"
        startActivity(Intent.createChooser(shareIntent, ""))
    }


    private fun showRemoveFavouriteDialog(item: FilesModel) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)
        dialog.setOnCancelListener { hideBlur() }

        val cancel: MaterialTextView = dialog.findViewById(R.id.tv_cancel_btn_unfav)!!
        val remove: MaterialTextView = dialog.findViewById(R.id.tv_remove_btn_unfav)!!

        cancel.setOnClickListener {

            dialog.dismiss()
            hideBlur()
        }
        remove.setOnClickListener {
            hideBlur()
            // Removal is by exact displayName, so every favourite row with that name is deleted.
            removeFavouriteByName(item.displayName!!)
            adapter!!.notifyDataSetChanged()
            rvList.adapter!!.notifyDataSetChanged()
            Toast.makeText(this, getString(R.string.remove_favourite_success), Toast.LENGTH_SHORT)
                .show()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun removeFavouriteByName(names: String) {
        // Refetches the favourites, then deletes each row whose displayName equals names exactly,
        // without stopping at the first.
        favouriteFiles = SugarRecord.find(
            FilesModel::class.java,
            "isfavourite = ?",
            "true"
        )
        for (x in favouriteFiles.indices) {
            favouriteFile = favouriteFiles[x]
            val name = favouriteFile.displayName!!
            if (name == names) {
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }

    private fun showAddFavouriteDialog(item: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)
        dialog.setOnCancelListener { hideBlur() }

        val cancel: MaterialTextView = dialog.findViewById(R.id.tv_cancel_btn_fav)!!
        val add: MaterialTextView = dialog.findViewById(R.id.tv_add_btn_fav)!!

        cancel.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }
        add.setOnClickListener {
            hideBlur()
            // Saves a new row copying item's fields with isfavourite set to "true". No duplicate
            // check is made here; the options sheet already shows Remove instead of Add when a
            // favourite with this name exists.
            val newFavourite = FilesModel()
            newFavourite.id = item.id
            newFavourite.size = item.size
            newFavourite.date = item.date
            newFavourite.displayName = item.displayName
            newFavourite.title = item.title
            newFavourite.duration = item.duration
            newFavourite.bucketName = item.bucketName
            newFavourite.resolution = item.resolution
            newFavourite.width = item.width
            newFavourite.height = item.height
            newFavourite.videoUri = item.videoUri
            newFavourite.storagePath = item.storagePath
            newFavourite.isfavourite = "true"
            newFavourite.save()
            Toast.makeText(this, getString(R.string.add_favourite_success), Toast.LENGTH_SHORT)
                .show()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showErrorDialog(message: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        // Also used for the coming-soon message. Cancel and OK both close the sheet and hide the
        // blur overlay.
        dialog.setContentView(R.layout.dialog_common_error)
        dialog.setOnCancelListener {
            dialog.dismiss()
            hideBlur()
        }

        // Blurred screenshot of the screen as the dialog background
        val screenshot = commonUtils.captureScreen(this)
        // captureScreen must return a bitmap, since !! throws otherwise. The screenshot is blurred
        // with radius 40 and set as the dialog window background.
        val blurredScreenshot = commonUtils.fastBlur(screenshot!!, 40)
        val background = BitmapDrawable(resources, blurredScreenshot)
        dialog.window?.setBackgroundDrawable(background)

        val errorText: MaterialTextView = dialog.findViewById(R.id.tv_error_msg_dialog)!!
        val okButton: MaterialTextView = dialog.findViewById(R.id.tv_btn_ok_dialog)!!
        okButton.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }
        // The message is set after the buttons are wired and shown as passed, with no formatting.
        errorText.text = message
        dialog.show()
    }

}
