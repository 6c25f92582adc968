/*
 * Adapter for Files rows. It creates the archived holder for rows with archived == 1 and the
 * regular holder for every other row. The dataset setter and replaceData only swap the list and do
 * not notify the adapter, so callers must trigger the refresh themselves.
 */
package com.telvetro.pdfticket.Util

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telvetro.pdfticket.Database.Files

class RecyclerViewAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mDataset: List<Files> = arrayListOf()
    var dataset: List<Files>
        get() = mDataset
        set(newData) {
            mDataset = newData
        }

    fun replaceData(list: List<Files>) {
        mDataset = list
    }

    val TYPE_ALL = 0
    val TYPE_FAVE = 1
    val TYPE_ARCHIVED = 2

    /**
     * viewType comes from getItemViewType, and each holder is given the adapter's context rather
     * than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_ARCHIVED) {
            DataViewHolderArchived(layoutInflater, parent, context)
        } else DataViewHolder(layoutInflater, parent, context)
    }

    /**
     * Favorite rows map to TYPE_ALL just like plain rows, so only TYPE_ALL and TYPE_ARCHIVED are
     * ever returned.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            mDataset[position].archived == 1 -> {
                TYPE_ARCHIVED
            }
            mDataset[position].favorite == 1 -> TYPE_ALL
            else -> {
                TYPE_ALL
            }
        }
    }

    /**
     * The branch is chosen by the same getItemViewType result that picked the holder class, so
     * each cast matches the holder created for that position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = mDataset[position]

        when {
            getItemViewType(position) == TYPE_ARCHIVED -> {
                if (!mDataset.isNullOrEmpty()) {
                    (holder as DataViewHolderArchived).bind(data)
                }
            }
            mDataset.isEmpty() -> {
                if (getItemViewType(position) != TYPE_ALL || getItemViewType(position ) != TYPE_FAVE) {
                    // Do nothing
                } else {
                    (holder as DataViewHolder).bind(data)
                }
            }
            else -> {
                (holder as DataViewHolder).bind(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    fun test(): Int {
        return 4
    }
}
