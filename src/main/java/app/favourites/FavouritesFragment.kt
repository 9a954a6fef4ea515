/*
 * Shows the files whose stored favourite flag is "true" in a searchable list, and lets the user
 * remove one through a bottom sheet while the screen behind it is blurred. onCreateView logs a
 * screen view, inflates the layout and calls initViews, which binds the views, connects the search
 * box to the adapter's filter and sets up the host toolbar. onViewCreated then builds the
 * RecyclerView and runs loadFavourites. Removing an entry deletes the matching rows and reloads
 * the list. The host activity must be MainActivityNew.
 */
package app.favourites

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FilterableFilesAdapter
import app.ui.BaseFragment
import app.decoration.LinearSpacingDecoration
import app.options.FavouriteClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orm.SugarRecord
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

class FavouritesFragment : BaseFragment() {

    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var allFiles: List<FilesModel>
    private lateinit var editTextSearch: TextInputEditText
    private lateinit var rvListFavourite: RecyclerView
    private lateinit var tvNoFavourites: MaterialTextView
    private lateinit var linEditText: LinearLayout
    private var adapter: FilterableFilesAdapter? = null
    /**
     * Starts empty and is replaced by the query in loadFavourites or removeFavouriteByName.
     */
    private var favourites: List<FilesModel> = ArrayList<FilesModel>()
    /**
     * Set in initViews so the lateinit is filled, then reused by the loop in
     * removeFavouriteByName.
     */
    private lateinit var favouriteFile: FilesModel
    private lateinit var viewBlur: View
    private lateinit var blurLayout: BlurView

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before loadFavourites runs, because a null adapter would silently
        // receive no items. The views used here were bound in onCreateView, which runs first.
        setupRecyclerView()
        loadFavourites()
    }

    private fun loadFavourites() {
        allFiles = SugarRecord.listAll(FilesModel::class.java)
        val isfavourite = arrayOf("true")
        // The flag is stored as text, so only rows whose isfavourite is exactly "true" match.
        favourites = SugarRecord.find(
            FilesModel::class.java,
            "isfavourite = ?",
            *isfavourite
        )
        // When the result is empty, the adapter keeps its previous items, but the list is hidden
        // behind the empty-state text.
        if (favourites.size == 0) {
            tvNoFavourites.visibility = View.VISIBLE
            rvListFavourite.visibility = View.GONE
        } else {
            tvNoFavourites.visibility = View.GONE
            rvListFavourite.visibility = View.VISIBLE
            adapter?.setFavouriteFiles(favourites)
        }
    }

    fun initViews(view: View) {
        favouriteFile = FilesModel()

        editTextSearch = view.findViewById(R.id.editTextSearch)
        rvListFavourite = view.findViewById<RecyclerView>(R.id.rvList_favourite)
        tvNoFavourites = view.findViewById(R.id.tv_no_favourites)
        linEditText = view.findViewById(R.id.linEditText)
        val rlRootMain: RelativeLayout = view.findViewById(R.id.rlRootMain)
        viewBlur = view.findViewById(R.id.viewBlur)
        blurLayout = view.findViewById(R.id.blurLayout)

        // The search row stays hidden until the toolbar search icon is tapped.
        linEditText.visibility = View.GONE

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Filters with the whole current text on every change. The adapter is still null
                // while initViews runs, so the safe call is needed.
                adapter?.getFilter()?.filter(charSequence)
            }

            override fun afterTextChanged(editable: Editable) {
            }

        })

        // This runs after linEditText is bound, because the search click listener shows it.
        setupActivityViews()
    }

    fun setupRecyclerView() {
        val favouriteClickListener = object : FavouriteClickListener {

            // Logs a "Click" event tagged UnfavoriteClick before asking for confirmation.
            override fun onFavouriteClick(item: FilesModel, position: Int) {
                val params = Bundle()
                params.putString("screen_class", "UnfavoriteClick")
                firebaseAnalytics.logEvent("Click", params)

                showUnfavouriteDialog(item)
            }
        }
        adapter = FilterableFilesAdapter(requireContext(), favouriteClickListener)
        rvListFavourite.adapter = adapter
        layoutManager = LinearLayoutManager(requireContext())
        rvListFavourite.layoutManager = layoutManager

        // Adds 12dp of vertical spacing between rows, converted to pixels for the current screen.
        rvListFavourite.addItemDecoration(
            LinearSpacingDecoration(
                commonUtils.dpToPixels(
                    12.0f,
                    requireActivity()
                ).toInt(), LinearSpacingDecoration.VERTICAL
            )
        )
    }

    private fun showUnfavouriteDialog(file: FilesModel) {

        val unfavourite = BottomSheetDialog(
            requireContext(),
            R.style.CommentDialogTheme
        )
        unfavourite.setContentView(R.layout.dialoge_remove_from_favourite)

        // Cancelling with back or an outside tap still removes the blur.
        unfavourite.setOnCancelListener {
            hideBlur()
        }

        showBlur()

        val cancel = unfavourite.findViewById<MaterialTextView>(R.id.tv_cancel_btn_unfav)
        val remove = unfavourite.findViewById<MaterialTextView>(R.id.tv_remove_btn_unfav)


        // Both ids must exist in the dialog layout, or the non-null assertion throws.
        cancel!!.setOnClickListener {
            unfavourite.dismiss()
            hideBlur()
        }
        // The list is reloaded after the delete so the removed row disappears, and the blur is
        // cleared last. The file's displayName must not be null.
        remove!!.setOnClickListener {
            unfavourite.dismiss()
            removeFavouriteByName(file.displayName!!)
            loadFavourites()
            hideBlur()
        }

        unfavourite.show()

    }

    /**
     * Disabling the blur stops it from re-rendering while it is hidden.
     */
    private fun hideBlur() {
        viewBlur.visibility = View.GONE
        blurLayout.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }

    private fun showBlur() {

        viewBlur.visibility = View.VISIBLE
        blurLayout.visibility = View.VISIBLE

        // The blur samples the activity's content root and uses the window background to clear
        // each frame. Auto-update keeps the blur current as the content underneath changes.
        requireActivity().window.decorView
            .apply {
                val rootView = findViewById<View>(android.R.id.content) as ViewGroup
                val windowBackground = background

                blurLayout.setupWith(rootView)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(RenderScriptBlur(requireContext()))
                    .setBlurRadius(5f)
                    .setBlurAutoUpdate(true)
                    .setHasFixedTransformationMatrix(false)
                blurLayout.setBlurEnabled(true)
            }

    }

    /**
     * Rows are matched by displayName, not by identity, so every favourite with that name is
     * deleted. The query also overwrites the favourites field.
     */
    private fun removeFavouriteByName(name: String) {
        val isfavourite = arrayOf("true")

        favourites = SugarRecord.find(
            FilesModel::class.java,
            "isfavourite = ?",
            *isfavourite
        )

        var i = 0
        while (i < favourites.size) {
            favouriteFile = favourites[i]
            if (favouriteFile.displayName!! == name) {
                favouriteFile.isfavourite = "false"
                favouriteFile.delete()
            }
            i++
        }
    }

    /**
     * Each access casts the host to MainActivityNew, so any other host throws ClassCastException.
     * Sets the title, shows the search, back and bottom navigation controls, and hides the stream,
     * option and menu controls.
     */
    fun setupActivityViews() {
        (activity as MainActivityNew).ToolbarHolder().titleHolder.text =
            resources.getString(R.string.my_favourites)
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
            linEditText.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides any open soft keyboard using this fragment's window token. The view already exists
        // because onCreateView has returned.
        requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE).let {
            (it as InputMethodManager).hideSoftInputFromWindow(requireView().windowToken, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_favourite, container, false)

        // Records a SCREEN_VIEW event whose screen class is "FavoriteFragment".
        firebaseAnalytics = Firebase.analytics
        var screenName = "FavoriteFragment"
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        // Binding happens before the view is returned, so every lateinit view is set when
        // onViewCreated uses it.
        initViews(root)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
