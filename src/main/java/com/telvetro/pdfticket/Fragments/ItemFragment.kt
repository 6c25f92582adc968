/*
 * Shows one of three lists of stored files in a RecyclerView, chosen by a category string passed
 * when the fragment is created. newInstance stores that string in the arguments; onCreateView
 * inflates the layout, reads the string back and sets the fall-down layout animation.
 * onViewCreated then picks the matching repository query and observes it for the view's lifetime.
 * Each emission either shows the empty view or hides it and passes the list to
 * buildRecyclerViewOptions, which compares it against the adapter's current dataset. The adapter's
 * dataset is the state shared between the observers and that comparison step.
 */
package com.telvetro.pdfticket.Fragments

import android.os.Bundle
import android.provider.AlarmClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.R
import com.telvetro.pdfticket.Util.DatasetChecker
import com.telvetro.pdfticket.Util.InjectorUtil
import com.telvetro.pdfticket.Util.RecyclerViewAdapter
import android.content.Context

/**
 * ItemFragment
 * Displays the stored files in a RecyclerView
 */
class ItemFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Set only by readBundle, and it must be set before onViewCreated compares it; a value
     * matching none of the three category strings registers no observer, so the list stays empty.
     */
    private lateinit var fragmentClass: String
    private lateinit var emptyView: ConstraintLayout
    private fun readBundle(bundle: Bundle?) {
        if (bundle != null) {
            // A missing key makes getString return null, and the !! then throws, so the category
            // must always be supplied.
            fragmentClass = bundle.getString(AlarmClock.EXTRA_MESSAGE)!!
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.item_layout_fragment, container, false)
        recyclerView = view.findViewById(R.id.scrollAll)
        emptyView = view.findViewById(R.id.empty_view)
        // The arguments must exist, which newInstance guarantees; a fragment built any other way
        // without arguments throws here.
        readBundle(arguments!!)

        // Recyclerview Animtaion
        val controller =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)

        // Configuring the recyclerview Animation
        recyclerView.layoutAnimation = controller
        recyclerView.scheduleLayoutAnimation()



        return view
    }
    // RecyclerView
    // Building the UI


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        val mLayoutManager = LinearLayoutManager(activity!!.applicationContext)
        val filesRepository = InjectorUtil.getFilesRepository(activity!!.applicationContext)
        val mAdapter =
            RecyclerViewAdapter(context = activity!!.applicationContext)

        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = mAdapter

        // The string given to newInstance must equal class_all, class_fav or class_arch exactly,
        // because each branch compares against the resource text.
        if (fragmentClass==resources.getString(R.string.class_all)) {
            filesRepository.getAll().observe(viewLifecycleOwner, Observer { files: List<Files> ->
                if (files.isEmpty()) {
                    // Clearing the dataset here means the next non-empty list is compared against
                    // an empty list, so DatasetChecker sees its items as new.
                    mAdapter.dataset = files
                    mAdapter.notifyItemRemoved(0)
                    emptyView.visibility = View.VISIBLE
                } else {
                    if(emptyView.visibility==View.VISIBLE) {
                        emptyView.visibility= View.GONE
                    }
                    // Non-empty lists go through the comparison step so the adapter gets a
                    // targeted change notification.
                    buildRecyclerViewOptions(recyclerView, files, context!!, mAdapter)
                }
            })
        } else if (fragmentClass==resources.getString(R.string.class_fav)){
            filesRepository.getOrderedFavorites().observe(viewLifecycleOwner, Observer { files: List<Files> ->
                if (files.isEmpty()) {
                    mAdapter.dataset = files
                    mAdapter.notifyItemRemoved(0)
                    // The favorites and archive branches replace the empty view's icon and text;
                    // the all-files branch keeps whatever the layout defines.
                    val emptyViewImage = emptyView.findViewById<ImageView>(R.id.icon_no_entry)
                    emptyViewImage.setImageResource(R.drawable.no_entry_fav)

                    val emptyViewText = emptyView.findViewById<TextView>(R.id.text_no_entry)
                    emptyViewText.text = context!!.resources.getString(R.string.no_entry_fav)

                    emptyView.visibility = View.VISIBLE
                } else {
                    if(emptyView.visibility==View.VISIBLE) {
                        emptyView.visibility= View.GONE
                    }
                    buildRecyclerViewOptions(recyclerView, files, context!!, mAdapter)
                }
            })
        } else if (fragmentClass==resources.getString(R.string.class_arch)){
            // Archived files use the same empty-or-populated handling as the other two categories,
            // with their own icon and message.
            filesRepository.getArchived().observe(viewLifecycleOwner, Observer { files: List<Files> ->
                if (files.isEmpty()) {
                    mAdapter.dataset = files
                    mAdapter.notifyItemRemoved(0)
                    val emptyViewImage = emptyView.findViewById<ImageView>(R.id.icon_no_entry)
                    emptyViewImage.setImageResource(R.drawable.no_entry_arch)

                    val emptyViewText = emptyView.findViewById<TextView>(R.id.text_no_entry)
                    emptyViewText.text = context!!.resources.getString(R.string.no_entry_arch)

                    emptyView.visibility = View.VISIBLE
                } else {
                    if(emptyView.visibility==View.VISIBLE) {
                        emptyView.visibility= View.GONE
                    }
                    buildRecyclerViewOptions(recyclerView, files, context!!, mAdapter)
                }
            })
        }

    }

    /**
     * Configuring the recyclerview options
     */
    private fun buildRecyclerViewOptions(
        recyclerView: RecyclerView,
        newData: List<Files>,
        context: Context,
        mAdapter:  RecyclerViewAdapter
    ) {



        // Determine what changed in the dataset
        val datasetChanged = DatasetChecker().getNewItemsPositions(mAdapter.dataset, newData, context)
        // The new list is assigned only after the comparison, because DatasetChecker needs the old
        // dataset to find the changed position.
        mAdapter.dataset = newData

        // The Pair's first value is a label matched against resource strings, and its second value
        // is the affected position; any unmatched label falls through to a full refresh.
        if (datasetChanged.first == resources.getString(R.string.datasetchecker_removed)) {
            mAdapter.notifyItemRemoved(datasetChanged.second)
        } else if (datasetChanged.first == resources.getString(R.string.datasetchecker_new)) {
            mAdapter.notifyItemInserted(datasetChanged.second)
        } else if (datasetChanged.first == resources.getString(R.string.datasetchecker_changed)) {
            mAdapter.notifyItemChanged(datasetChanged.second)
        } else {
            mAdapter.notifyDataSetChanged()

        }


        // After whichever branch ran, the whole list is rebound as well.
        mAdapter.notifyDataSetChanged()


    }


    companion object {
        /**
         * Function for getting the Fragment
         */
        fun newInstance(fragmentClassConst: String): ItemFragment {
            // Capacity 1 matches the single entry stored below.
            val args = Bundle(1)
            // readBundle reads the category back from this same AlarmClock.EXTRA_MESSAGE key, so
            // the two must stay in step.
            args.putString(AlarmClock.EXTRA_MESSAGE, fragmentClassConst)
            val fragment = ItemFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
