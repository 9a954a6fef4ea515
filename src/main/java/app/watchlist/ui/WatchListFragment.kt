/*
 * Shows the list of videos whose stored record has iswatched set to "true", loaded through Sugar
 * ORM and shown in reverse query order, with a search box that filters the adapter as the user
 * types. Each row's menu opens a bottom sheet whose actions log a Firebase click event and then
 * play, favourite, rename, delete, share or show properties. Rename and delete branch on
 * storagePath: paths under "/storage/emulated" go straight to commonUtils, while other paths need
 * the tree URI that onActivityResult stores in PlaybackConstants.treeUri and the
 * "renameexternalboolean" preference it sets. Database updates and list refreshes after a rename
 * or delete run one second later on the main looper. onCreateView must run before the other
 * callbacks, because it creates sharedPref, commonUtils and firebaseAnalytics and binds the views
 * they use.
 */
package app.watchlist.ui

import android.app.Activity
import android.content.Context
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.FilterableFileListAdapter
import app.decoration.LinearSpacingDecoration
import app.options.FileItemClickListener
import app.options.PrefsHelper
import app.options.PlaybackConstants
import app.options.VideoFileManager
import app.ui.BaseFragment
import base.FilePathParts
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import java.io.File
import java.util.Collections
import java.util.Locale

class WatchListFragment : BaseFragment(), View.OnClickListener {
    /**
     * Read only in onResume. There, either flag reopens the matching dialog for
     * PlaybackConstants.selectedFile once the "accessper" preference is true, with rename checked
     * before delete.
     */
    private var renameRequested = false
    private var deleteRequested = false

    /**
     * Assigned in onCreateView. Every menu and dialog click logs through it, so it must be set
     * before any row can be tapped.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Created in onViewCreated. Its filter is driven by the search box, and its files list becomes
     * the playback playlist, so row positions it reports index into that list.
     */
    private var watchListAdapter: FilterableFileListAdapter? = null
    /**
     * Holds the last favourite record examined by removeFromFavourites; nothing else reads it.
     */
    lateinit var favouriteFile: FilesModel
    /**
     * A snapshot re-read from the database with isfavourite = "true" each time the options sheet,
     * a rename or a removal needs it. Edits to the database are not reflected here until the next
     * read.
     */
    private var favouriteFiles: MutableList<FilesModel> = mutableListOf()
    /**
     * Set by refreshWatchList to the watched records in displayed order, and scanned by the rename
     * duplicate check. After a successful delete, the delete handler overwrites it with every
     * FilesModel row, not only watched ones, until the delayed refresh reloads it.
     */
    private var watchedFiles: MutableList<FilesModel>? = mutableListOf()
    private val allFiles: ArrayList<FilesModel> = arrayListOf()

    /**
     * Used only by the two rename methods, to find the watched record whose displayName matches
     * the file being renamed.
     */
    private var watchedFilesCopy: MutableList<FilesModel> = mutableListOf()
    private lateinit var recyclerView: RecyclerView
    lateinit var searchEditText: TextInputEditText
    lateinit var searchIcon: ImageView
    private lateinit var emptyView: MaterialTextView
    lateinit var searchWatchListLayout: LinearLayout
    private lateinit var blurOverlay: View
    private lateinit var blurView: BlurView

    /**
     * Reused as the loop variable in the delete handler, so it ends up holding the last row
     * scanned there.
     */
    var selectedFile: FilesModel? = FilesModel()

    /**
     * Casts the host activity to MainActivityNew, so the cast throws if another activity hosts
     * this fragment. It shows the toolbar's search and back controls, hides stream, option and
     * menu controls, and keeps bottom navigation visible. It is called from bindViews after
     * searchWatchListLayout is bound, which the search click handler below relies on.
     */
    fun setupMainMenu() {
        (activity as MainActivityNew).ToolbarHolder().titleHolder.text =
            resources.getString(R.string.menu_my_watchlist)
        (activity as MainActivityNew).ToolbarHolder().searchHolder.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().streamHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().streamVideo.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().optionHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().backPress.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().menuHolder.visibility = View.GONE
        (activity as MainActivityNew).bottomNavigation.visibility = View.VISIBLE

        (activity as MainActivityNew).ToolbarHolder().backPress.setOnClickListener {
            (activity as MainActivityNew).onBackPressed()
        }
        (activity as MainActivityNew).ToolbarHolder().searchHolder.setOnClickListener {
            // The search row starts GONE (set in bindViews) and is only ever made visible here.
            searchWatchListLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Reopens a pending rename or delete dialog when the fragment returns to the foreground, but
     * only once the "accessper" preference is true. The !! calls throw if
     * PlaybackConstants.selectedFile, or for delete selectedPosition, were not stored first. The
     * flags are not reset here.
     */
    override fun onResume() {
        super.onResume()
        if (sharedPref.getBoolean("accessper")) {
            if (renameRequested) {
                showRenameDialog(PlaybackConstants.selectedFile!!)
            } else if (deleteRequested) {
                showDeleteDialog(
                    PlaybackConstants.selectedFile!!,
                    PlaybackConstants.selectedPosition!!
                )
            }
        }
    }


    /**
     * Builds the adapter, whose menu callback logs a click and opens the options sheet. It then
     * attaches a vertical linear layout with spacing and loads the list. This runs after
     * onCreateView, so recyclerView is already bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        watchListAdapter = FilterableFileListAdapter(requireContext(), object :
            FileItemClickListener {
            override fun onFileMenuClick(item: FilesModel, position: Int) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MenuClick")
                firebaseAnalytics.logEvent("Click", bundle)
                showOptionsDialog(item, position)
            }
        })
        recyclerView.adapter = watchListAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // 12dp converted to pixels by commonUtils and truncated by toInt(). It is used as the
        // vertical gap between rows.
        val spacing = commonUtils.dpToPixels(12f, requireActivity()).toInt()  // 12dp
        recyclerView.addItemDecoration(
            LinearSpacingDecoration(
                spacing,
                LinearSpacingDecoration.VERTICAL
            )
        )
        // Must follow the adapter assignment, because refreshWatchList calls
        // watchListAdapter!!.replaceFiles when records exist.
        refreshWatchList()
    }


    /**
     * Hides the soft keyboard using this fragment's window token, so the keyboard is not left open
     * on arrival. requireView() is valid here because the view has already been created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0);
    }


    /**
     * Code 123 matches the request made by requestTreeAccess. On RESULT_OK with a non-null URI,
     * the picked folder is kept in PlaybackConstants.treeUri and "renameexternalboolean" is saved
     * as true, which unlocks external rename and delete. A cancelled or empty result changes
     * neither value. The grant is persisted later, by the takePersistableUriPermission calls in
     * the delete and rename paths.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                Log.e("PERMISSIONSSS", "PERMISSION --- allow access --- uri -> ${uri}")
                PlaybackConstants.treeUri = uri
                sharedPref.putBoolean("renameexternalboolean", true)
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {

        }
    }

    /**
     * Inflates the layout and initialises sharedPref and commonUtils before anything else can read
     * them. It then logs a SCREEN_VIEW event under this screen class and binds the views, so every
     * field that bindViews and later callbacks use exists before the view is returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_watchlist, container, false)
        sharedPref = PrefsHelper(requireContext())
        commonUtils = VideoFileManager(requireContext())
        PrivateFile()
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "WatchListFragment")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        bindViews(view)
        return view
    }

    /**
     * Binds the views, hides the search row, sets up the toolbar and wires the listeners. The text
     * watcher forwards every change straight to the adapter's filter, so results update on each
     * keystroke rather than on submit.
     */
    fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.rvList)
        searchEditText = view.findViewById(R.id.editTextSearch)
        searchIcon = view.findViewById(R.id.ivSearch)
        emptyView = view.findViewById(R.id.tv_no_watchlist)
        searchWatchListLayout = view.findViewById(R.id.llSearchWatchList)
        val linWatchList = view.findViewById<LinearLayout>(R.id.linWatchList)
        blurView = view.findViewById(R.id.blurLayout)
        blurOverlay = view.findViewById(R.id.viewBlur)
        searchWatchListLayout.visibility = View.GONE
        setupMainMenu()
        recyclerView.setOnClickListener(this)
        searchEditText.setOnClickListener(this)
        searchIcon.setOnClickListener(this)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The null-safe call drops any text typed before onViewCreated creates the
                // adapter. An empty string is passed through like any other query.
                watchListAdapter?.filter?.filter(s)
            }
        })
    }

    /**
     * Builds the per-row options sheet, turns on the blur behind it, and picks Add or Remove
     * favourite. Then it wires each action. Most actions dismiss the sheet before opening their
     * own dialog, and the cancel listener clears the blur if the sheet is swiped away.
     */
    private fun showOptionsDialog(model: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_options)
        showBlur()
        dialog!!.setOnCancelListener { hideBlur() }
        val layPlay = dialog.findViewById<LinearLayout>(R.id.layPlay)!!
        val layLockPrivateFiles = dialog.findViewById<LinearLayout>(R.id.layLockPrivateFiles)!!
        val layAddFavourite = dialog.findViewById<LinearLayout>(R.id.layAddFavourite)!!
        val layRename = dialog.findViewById<LinearLayout>(R.id.layRename)!!
        val layDelete = dialog.findViewById<LinearLayout>(R.id.layDelete)!!
        val layShare = dialog.findViewById<LinearLayout>(R.id.layShare)!!
        val layProperties = dialog.findViewById<LinearLayout>(R.id.layProperties)!!
        val layRemoveFavourite = dialog.findViewById<LinearLayout>(R.id.layRemoveFavourite)!!

        // The favourites are matched by displayName with case-sensitive equals (ignoreCase false).
        // A favourite "Clip.mp4" therefore does not match a row "clip.mp4", and Add stays visible.
        // When nothing matches, the layout's own visibility defaults decide which of the two
        // entries shows.
        favouriteFiles = SugarRecord.find(
            FilesModel::class.java,
            "isfavourite = ?",
            *arrayOf<String>("true")
        )
        if (favouriteFiles.size != 0) {
            for (i in favouriteFiles.indices) {
                if (favouriteFiles[i].displayName.equals(model.displayName, false)) {
                    layRemoveFavourite.visibility = View.VISIBLE
                    layAddFavourite.visibility = View.GONE
                }
            }
        }

        // Dismisses the sheet and clears the blur before starting playback, so the blur is gone
        // when the player takes over.
        layPlay.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PlayClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            hideBlur()

            // The player screen is opened only when it sits in picture-in-picture (it finishes as it
            // leaves it), but the service is started either way. The playlist shown and the
            // position are stored before the start call so the service can read them.
            if (PlaybackConstants.inPip) {
                val intent = Intent(requireContext(), VideoPlayerActivity::class.java)
                PlaybackConstants.isFinishRequested = true
                startActivity(intent)
            }
            val playerService = Intent(requireContext(), PlayerNotificationService::class.java)
            // The playlist is the adapter's current files list and position is the row index the
            // adapter reported, so both must refer to the same list for the right video to play.
            PlaybackConstants.playlist = watchListAdapter!!.files
            PlaybackConstants.currentIndex = position
            // From Android O, a service started while the app may be in the background must be
            // started as a foreground service. The service then has to call startForeground
            // promptly. Older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(requireContext(), playerService)
            } else {
                requireActivity().startService(playerService)
            }
        }

        // Only dismisses the sheet and shows a coming-soon message. The blur is cleared when that
        // message dialog is closed.
        layLockPrivateFiles.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddPrivateClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            showMessageDialog(resources.getString(R.string.coming_soon))
        }

        layAddFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            showAddFavouriteDialog(model)
        }

        // Rename runs only below Android 11 (R). On R and above, a coming-soon message is shown
        // instead, and the blur is cleared by that message's OK or cancel.
        layRename.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddRenameClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showRenameDialog(model)
            } else {
                dialog.dismiss()
                showMessageDialog(resources.getString(R.string.coming_soon))
            }
        }

        // Same version gate as rename: delete runs only below Android 11, otherwise a coming-soon
        // message is shown.
        layDelete.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DeleteClick")
                firebaseAnalytics.logEvent("Click", bundle)
                dialog.dismiss()
                showDeleteDialog(model, position)
            } else {
                dialog.dismiss()
                showMessageDialog(resources.getString(R.string.coming_soon))
            }
        }

        // The blur is cleared before the chooser opens, because sharing leaves no dialog of this
        // fragment on screen.
        layShare.setOnClickListener {
            dialog.dismiss()
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShareClick")
            firebaseAnalytics.logEvent("Click", bundle)
            hideBlur()
            shareVideoFile(model)
        }

        // Property display is handled by commonUtils, which receives the row position together
        // with the model.
        layProperties.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PropertiesClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            hideBlur()
            commonUtils.showVideoProperties(requireContext(), model, position)
        }

        layRemoveFavourite.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RemoveFavoriteClick")
            firebaseAnalytics.logEvent("Click", bundle)
            dialog.dismiss()
            openRemoveFavourite(model)
        }

        dialog.show()
    }

    private fun shareVideoFile(model: FilesModel) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_STREAM,
            Uri.parse(model.videoUri)
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "video/*"
        startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Asks for confirmation before removing a favourite. Removal deletes every favourite record
     * whose displayName equals the model's exactly. Cancel and swipe-away both clear the blur.
     */
    private fun openRemoveFavourite(model: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_remove_from_favourite)

        dialog!!.setOnCancelListener {
            hideBlur()
        }
        val tvCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)!!
        val tvRemove = dialog.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)!!

        tvCancel.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }

        tvRemove.setOnClickListener {
            hideBlur()
            removeFromFavourites(model.displayName!!)
            // Both calls reach the same adapter, since recyclerView.adapter was set to
            // watchListAdapter. The watched rows themselves are not reloaded here, so the list
            // only redraws.
            recyclerView.adapter!!.notifyDataSetChanged()
            watchListAdapter!!.notifyDataSetChanged()
            dialog.dismiss()
            Toast.makeText(requireContext(), getString(R.string.remove_favourite_success), Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    /**
     * Confirms and performs deletion of the file, then removes its database rows. Cancel and
     * swipe-away clear the blur.
     */
    private fun showDeleteDialog(model: FilesModel, position: Int) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_file_delete)
        dialog!!.setOnCancelListener { hideBlur() }
        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btnCancel)!!
        val btnDelete = dialog.findViewById<MaterialButton>(R.id.btnDelete)!!

        btnCancel.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }

        btnDelete.setOnClickListener {
            // Paths under "/storage/emulated" go through commonUtils.deleteVideo. Every other path
            // is treated as removable storage and needs tree-uri access. A null storagePath throws
            // at the !!.
            val deleted = if (model.storagePath!!.startsWith("/storage/emulated")) {
                commonUtils.deleteVideo(
                    model.newId!!,
                    Uri.parse(model.videoUri!!),
                    model.storagePath!!
                )
            } else {
                deleteFileWithPermission(model, dialog)
            }

            // 1 means the file was removed. The handler then reloads every FilesModel row and
            // deletes each one whose displayName equals the model's, so a favourite copy of the
            // same file goes too. For example, a watched row and a favourite row both named
            // "a.mp4" are both deleted, and two refreshes are posted. The !! on displayName throws
            // if any row lacks one.
            if (deleted == 1) {
                dialog.dismiss()
                watchedFiles = SugarRecord.listAll(FilesModel::class.java)
                for (i in 0 until watchedFiles!!.size) {
                    selectedFile = watchedFiles!![i]
                    if (selectedFile!!.displayName!! == model.displayName) {
                        selectedFile!!.delete()
                        dialog.dismiss()
                        // The refresh runs one second later on this thread's looper. That is the
                        // main looper, because a click handler runs here.
                        Handler(Looper.myLooper()!!).postDelayed({
                            refreshWatchList()
                            watchListAdapter?.notifyDataSetChanged()
                        }, 1000)
                    }
                }
            }
            // Runs whether or not the deletion succeeded, so the blur never outlives this action.
            hideBlur()
        }
        dialog.show()
    }

    /**
     * Returns 1 only when "renameexternalboolean" is set, storage permission is held and
     * deleteDocument reports success; otherwise it returns 0. Without permission, it requests it
     * and returns 0, so the user must tap delete again after granting. Without the preference, it
     * opens the permission error sheet, which leads to the folder picker.
     */
    private fun deleteFileWithPermission(model: FilesModel, dialog: BottomSheetDialog): Int {
        var deleted: Int = 0
        val parts = FilePathParts(model.storagePath, '/', '.')
        // The name passed to deleteDocument is FilePathParts' fileName() and extension() joined
        // with a dot, both taken from storagePath split on '/' and '.'.
        val fileName = parts.fileName() + "." + parts.extension()
        if (sharedPref.getBoolean("renameexternalboolean")) {
            val hasPermission = commonUtils.hasStoragePermission()
            if (!hasPermission) {
                hideBlur()
                commonUtils.requestStoragePermission(requireActivity())
            } else {
                // The app grants itself read and write access to the stored tree URI and then
                // persists that grant with takePersistableUriPermission. The persist call throws
                // SecurityException if the URI did not come with a persistable grant, as
                // folder-picker results do.
                requireContext().grantUriPermission(
                    requireContext().packageName,
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                requireContext().contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                if (commonUtils.deleteDocument(
                        Uri.parse(model.videoUri!!),
                        fileName
                    )
                ) {
                    deleted = 1
                }
            }
            dialog.dismiss()
        } else {
            dialog.dismiss()
            showPermissionErrorDialog(model, getString(R.string.delete_video_title))
        }
        return deleted
    }

    /**
     * Reuses the rename error layout with a custom title, a message about the SD card path and a
     * grant-access button. The button opens the folder picker, starting at the video's URI, or at
     * a file URI built from storagePath when videoUri is null.
     */
    private fun showPermissionErrorDialog(model: FilesModel, title: String) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val tvPermissionErrorTitle = dialog.findViewById<TextView>(R.id.tvPermissionError)!!
        val btnGrantAccess = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        val tvPermissionMsg = dialog.findViewById<TextView>(R.id.tvPermissionMsg)!!
        tvPermissionErrorTitle.text = title
        tvPermissionMsg.text = getString(R.string.detect_sdcard_path)
        btnGrantAccess.text = getString(R.string.grant_access)

        btnGrantAccess.setOnClickListener {
            hideBlur()
            dialog.dismiss()
            if (model.videoUri != null) {
                requestTreeAccess(Uri.parse(model.videoUri!!))
            } else {
                requestTreeAccess(Uri.fromFile(File(model.storagePath!!)))
            }
        }

        dialog.show()
    }

    /**
     * Shows the rename error layout with its default texts. Its OK button dismisses it and clears
     * the blur.
     */
    private fun showRenameErrorDialog() {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_error)
        val btnRenameOK = dialog.findViewById<MaterialButton>(R.id.btnRenameOK)!!
        btnRenameOK.setOnClickListener {
            hideBlur()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Collects a new name and checks it against the watched list. It then hands off to the
     * emulated or external rename by the same storagePath rule as delete. The data variable is
     * captured by the click handler and reset on each tap.
     */
    private fun showRenameDialog(model: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_rename_video)

        dialog!!.setOnCancelListener { hideBlur() }

        val btnCancelRename = dialog.findViewById<MaterialButton>(R.id.btnCancel_rename)!!
        val btnEditRename = dialog.findViewById<MaterialButton>(R.id.btnEditName_rename)!!
        val etFileName = dialog.findViewById<EditText>(R.id.etFileName_rename)!!
        var data: String = ""

        btnCancelRename.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }
        btnEditRename.setOnClickListener {
            data = etFileName.text.toString().trim()
            // On an empty name, this sheet stays open behind the message, but the blur is cleared.
            if (validation.isEmpty(data)) {
                hideBlur()
                showMessageDialog(resources.getString(R.string.filename_is_mandatory))
            } else {
                dialog.dismiss()
                var isDuplicate = false
                // The new name is compared against each title, which has no extension. For
                // example, input "trip" matches title "Trip", and the error dialog is shown. The
                // !! throws if watchedFiles was never loaded.
                for (files in watchedFiles!!) {
                    // The duplicate check compares titles against the new name, ignoring case
                    // under the default locale, across the watched list this tab shows. The loop
                    // does not stop at the first match, but the result is the same.
                    if (files.title.toString().lowercase(Locale.getDefault()) == data.lowercase(Locale.getDefault())) {
                        isDuplicate = true
                    }
                }
                if (isDuplicate) {
                    showRenameErrorDialog()
                } else {
                    // The !! throws if storagePath is null.
                    if (model.storagePath!!.startsWith("/storage/emulated")) {
                        hideBlur()
                        applyEmulatedRename(model, data)
                    } else {
                        hideBlur()
                        applyExternalRename(model, data)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * A general one-message sheet. Both OK and swipe-away clear the blur, which is why several
     * actions route their messages through it.
     */
    private fun showMessageDialog(message: String) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        dialog!!.setOnCancelListener { hideBlur() }
        val tvMessage = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val tvOk = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!

        tvOk.setOnClickListener {
            hideBlur()
            dialog.dismiss()
        }
        tvMessage.text = message
        dialog.show()
    }

    /**
     * Confirms adding a favourite. On Add, it saves a new, separate FilesModel row that copies the
     * source's fields and sets isfavourite to "true". The options sheet hiding Add when a
     * favourite with the same displayName exists is the only check against duplicates.
     */
    private fun showAddFavouriteDialog(files: FilesModel) {
        val dialog = BottomSheetDialog(requireContext(), R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialoge_add_to_favourite)

        dialog!!.setOnCancelListener {
            hideBlur()
        }
        val tvCancel = dialog.findViewById<MaterialTextView>(R.id.tv_cancel_btn_fav)!!
        val tvAdd = dialog.findViewById<MaterialTextView>(R.id.tv_add_btn_fav)!!

        tvCancel.setOnClickListener {
            dialog.dismiss()
            hideBlur()
        }

        tvAdd.setOnClickListener {
            hideBlur()

            val model = FilesModel()
            // The saved row's id is taken from the source's newId, not from its id.
            model.id = files.newId
            model.size = files.size
            model.date = files.date
            model.displayName = files.displayName
            model.title = files.title
            model.duration = files.duration
            model.bucketName = files.bucketName
            model.resolution = files.resolution
            model.width = files.width
            model.height = files.height
            model.videoUri = files.videoUri
            model.storagePath = files.storagePath
            model.isfavourite = "true"
            model.save()

            dialog.dismiss()
            Toast.makeText(requireContext(), getString(R.string.add_favourite_success), Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    /**
     * Renames a file on emulated storage. Database records are updated only if
     * commonUtils.renameVideoFile returns true. One second later on the main looper, it updates
     * the first favourite and the first watched record whose displayName matches the old name,
     * ignoring case. It then updates the passed model in memory. renamedExtension and renamedUri
     * come from PlaybackConstants and are read only after the delay.
     */
    private fun applyEmulatedRename(
        files: FilesModel,
        data: String
    ) {
        var favouriteMatched = false
        hideBlur()
        if (commonUtils.renameVideoFile(
                data,
                files.displayName!!,
                files.storagePath!!
            )
        ) {
            Handler(Looper.getMainLooper()).postDelayed({

                favouriteFiles = SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    *arrayOf<String>("true")
                )
                watchedFilesCopy = SugarRecord.find(
                    FilesModel::class.java,
                    "iswatched = ?",
                    *arrayOf<String>("true")
                )

                // The new path is the old directory plus the new name and old extension. For
                // example, with directory() "/storage/emulated/0/Movies" and extension() "mp4",
                // renaming to "trip" gives "/storage/emulated/0/Movies/trip.mp4".
                val parts = FilePathParts(files.storagePath, '/', '.')
                PlaybackConstants.renamedPath =
                    parts.directory() + "/" + data + "." + parts.extension()

                if (favouriteFiles.size != 0) {
                    for (j in 0 until favouriteFiles.size) {
                        if (favouriteFiles[j].displayName!!.equals(files.displayName, true)) {
                            favouriteFiles[j].title = data
                            favouriteFiles[j].displayName = data + PlaybackConstants.renamedExtension
                            favouriteFiles[j].videoUri = PlaybackConstants.renamedUri.toString()
                            favouriteFiles[j].storagePath = PlaybackConstants.renamedPath
                            favouriteFiles[j].isfavourite = "true"
                            favouriteFiles[j].save()
                            watchListAdapter!!.notifyDataSetChanged()
                            favouriteMatched = true
                            break
                        }
                    }
                }
                var watchedMatched = false

                if (watchedFilesCopy.size != 0) {
                    for (j in watchedFilesCopy.indices) {
                        if (watchedFilesCopy[j].displayName.equals(files.displayName, true)) {
                            watchedFilesCopy[j].title = data
                            watchedFilesCopy[j].displayName = data + PlaybackConstants.renamedExtension
                            watchedFilesCopy[j].videoUri = PlaybackConstants.renamedUri.toString()
                            watchedFilesCopy[j].storagePath = PlaybackConstants.renamedPath
                            watchedFilesCopy[j].iswatched = "true"
                            watchedFilesCopy[j].save()
                            watchListAdapter!!.notifyDataSetChanged()
                            watchedMatched = true
                            break
                        }
                    }
                }

                // The model passed in is changed only after both loops, because they match on its
                // old displayName. It is saved once for each list that had no match, so it can be
                // saved twice, or not at all when both lists matched.
                files.title = data
                files.displayName = data + PlaybackConstants.renamedExtension
                files.videoUri = PlaybackConstants.renamedUri.toString()
                files.storagePath = PlaybackConstants.renamedPath
                if (!favouriteMatched) {
                    files.save()
                }
                if (!watchedMatched) {
                    files.save()
                }

                watchListAdapter!!.notifyDataSetChanged()

                // The favourites are re-read only to log each one's name, title, flag and path
                // after the update.
                val favList = SugarRecord.find(
                    FilesModel::class.java,
                    "isfavourite = ?",
                    *arrayOf<String>("true")
                )
                for (i in 0 until favList.size) {
                    Log.e(
                        "RENAME",
                        "showRenameDialog: DISPLAYNAME -> " + favList.get(i).displayName + " --- TITLENAME -> " + favList.get(
                            i
                        ).title + " --- ISFAV -> " + favList.get(i).isfavourite + " --- STORAGEPATH -> " + favList.get(
                            i
                        ).storagePath
                    )
                }
            }, 1000)
        }
    }

    /**
     * Renames a file on removable storage. It is gated by the saved "renameexternalboolean"
     * preference, then by storage permission. It builds a DocumentFile for the stored tree, grants
     * and persists access to it, then calls renameDocument. The renameDocument call gets videoUri,
     * or storagePath parsed as a URI when videoUri is empty. Without the preference, it shows the
     * permission error sheet. Without permission, it only requests it, so the rename must be
     * retried.
     */
    private fun applyExternalRename(
        files: FilesModel,
        data: String
    ) {
        var favouriteMatched = false
        if (sharedPref.getBoolean("renameexternalboolean")) {
            val hasPermission = commonUtils.hasStoragePermission()
            if (!hasPermission) {
                commonUtils.requestStoragePermission(requireActivity())
            } else {
                // doc!! below throws if fromTreeUri returns null for the stored URI.
                val doc = DocumentFile.fromTreeUri(
                    requireContext(),
                    PlaybackConstants.treeUri
                )
                requireContext().grantUriPermission(
                    requireContext().packageName,
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                requireContext().contentResolver.takePersistableUriPermission(
                    PlaybackConstants.treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )

                if (files.videoUri!!.isNotEmpty()) {
                    commonUtils.renameDocument(
                        files.storagePath!!,
                        Uri.parse(files.videoUri!!), data, doc!!
                    )
                } else {
                    Log.e("reNameSdCardPath", "reNameSdCardPath: ${files.storagePath}")
                    commonUtils.renameDocument(
                        files.storagePath!!,
                        Uri.parse(files.storagePath!!),
                        data,
                        doc!!
                    )

                }
                // This has the same one-second delayed update as applyEmulatedRename. It is
                // scheduled whether or not renameDocument succeeded, because that call's result
                // is not checked.
                Handler(Looper.getMainLooper()).postDelayed({

                    favouriteFiles = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        *arrayOf<String>("true")
                    )
                    watchedFilesCopy = SugarRecord.find(
                        FilesModel::class.java,
                        "iswatched = ?",
                        *arrayOf<String>("true")
                    )

                    // The renamed path is built as in applyEmulatedRename: the old directory, then
                    // the new name, then the old extension.
                    val parts = FilePathParts(files.storagePath, '/', '.')
                    PlaybackConstants.renamedPath =
                        parts.directory() + "/" + data + "." + parts.extension()
                    if (favouriteFiles.size != 0) {
                        for (j in 0 until favouriteFiles.size) {
                            if (favouriteFiles[j].displayName!!.equals(files.displayName, true)) {
                                favouriteFiles[j].title = data
                                favouriteFiles[j].displayName = data + PlaybackConstants.renamedExtension
                                favouriteFiles[j].videoUri = PlaybackConstants.renamedUri.toString()
                                favouriteFiles[j].storagePath = PlaybackConstants.renamedPath
                                favouriteFiles[j].isfavourite = "true"
                                favouriteFiles[j].save()
                                watchListAdapter!!.notifyDataSetChanged()
                                favouriteMatched = true
                                break
                            }
                        }
                    }
                    var watchedMatched = false

                    if (watchedFilesCopy.size != 0) {
                        for (j in watchedFilesCopy.indices) {
                            if (watchedFilesCopy[j].displayName.equals(files.displayName, true)) {
                                watchedFilesCopy[j].title = data
                                watchedFilesCopy[j].displayName = data + PlaybackConstants.renamedExtension
                                watchedFilesCopy[j].videoUri = PlaybackConstants.renamedUri.toString()
                                watchedFilesCopy[j].storagePath = PlaybackConstants.renamedPath
                                watchedFilesCopy[j].iswatched = "true"
                                watchedFilesCopy[j].save()
                                watchListAdapter!!.notifyDataSetChanged()
                                watchedMatched = true
                                break
                            }
                        }
                    }
                    // As in applyEmulatedRename, the passed model is updated after the loops and
                    // saved only for each list that had no match.
                    files.title = data
                    files.displayName = data + PlaybackConstants.renamedExtension
                    files.videoUri =
                        PlaybackConstants.renamedUri.toString()
                    files.storagePath =
                        PlaybackConstants.renamedPath
                    if (!favouriteMatched) {
                        files.save()
                    }
                    if (!watchedMatched) {
                        files.save()
                    }

                    watchListAdapter!!.notifyDataSetChanged()

                    val favList = SugarRecord.find(
                        FilesModel::class.java,
                        "isfavourite = ?",
                        *arrayOf<String>("true")
                    )
                    for (i in 0 until favList.size) {
                        Log.e(
                            "RENAME",
                            "showRenameDialog: DISPLAYNAME -> " + favList.get(i).displayName + " --- TITLENAME -> " + favList.get(
                                i
                            ).title + " --- ISFAV -> " + favList.get(i).isfavourite + " --- STORAGEPATH -> " + favList.get(
                                i
                            ).storagePath
                        )
                    }
                }, 1000)
            }
        } else {
            showPermissionErrorDialog(files, getString(R.string.grant_access))
        }
    }

    /**
     * Opens the system folder picker at the given URI. The chosen tree comes back to
     * onActivityResult under request code 123, which must match the code checked there.
     */
    private fun requestTreeAccess(uri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        startActivityForResult(intent, 123)
    }

    /**
     * Deletes every favourite record whose displayName equals data exactly, not only the first.
     * Setting isfavourite to "false" changes only the in-memory object before its row is deleted.
     * Matching is case-sensitive, like the check in showOptionsDialog, unlike the case-insensitive
     * matching in the rename paths.
     */
    private fun removeFromFavourites(data: String) {
        favouriteFiles = SugarRecord.find(
            FilesModel::class.java,
            "isfavourite = ?",
            *arrayOf<String>("true")
        )
        for (j in 0 until favouriteFiles.size) {
            favouriteFile = favouriteFiles[j]
            if (favouriteFile.displayName!! == data) {
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
        }
    }

    /**
     * Many dismiss paths call this, some more than once in one action. It only hides the overlay
     * and disables blurring, so repeated calls have no further effect.
     */
    private fun hideBlur() {
        blurOverlay.visibility = View.GONE
        blurView.setBlurEnabled(false)
    }

    /**
     * Only showOptionsDialog calls this; the other dialogs rely on the blur already being on and
     * clear it as they close. Tapping the overlay clears the blur. The blur samples the activity's
     * content root with radius 5, uses the window background as the clear drawable, and
     * auto-updates as that content redraws.
     */
    private fun showBlur() {
        blurOverlay.setOnClickListener {
            hideBlur()
        }
        blurOverlay.visibility = View.VISIBLE
        val radius = 5f
        val decorView = requireActivity().window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background
        blurView.setupWith(rootView).setFrameClearDrawable(windowBackground).setBlurAlgorithm(RenderScriptBlur(requireContext())).setBlurRadius(radius).setBlurAutoUpdate(true).setHasFixedTransformationMatrix(false)
        blurView.setBlurEnabled(true)
    }

    /**
     * Reloads watched records and switches between the list and the empty view. When there are no
     * records, the adapter keeps its previous rows, but the list is hidden. The cast requires the
     * returned list to be an ArrayList.
     */
    private fun refreshWatchList() {
        watchedFiles = SugarRecord.find(
            FilesModel::class.java,
            "iswatched = ?",
            *arrayOf<String>("true")
        )
        // Reverses the returned list in place. The query has no ORDER BY, so rows returned as A,
        // B, C are shown as C, B, A.
        Collections.reverse(watchedFiles)
        if (watchedFiles!!.size == 0) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            watchListAdapter!!.replaceFiles(watchedFiles!! as ArrayList<FilesModel>)
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
