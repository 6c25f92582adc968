package com.telvetro.pdfticket.Util

import android.content.Context

import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.R

// Checks the dataset change in order to trigger item animations on the RecyclerView
class DatasetChecker {
    /**
     * Compares item by item using Files equality.
     */
    fun getNewItemsPositions(oldDataset: List<Files>, newDataset: List<Files>, mContext: Context): Pair<String, Int> {
        // The first value of the return pair: operation resource string
        // The second value of the return pair: the position for each operation
        val operation: String
        val operationPosition: Int
        when {
            oldDataset.size != newDataset.size -> {
                if (oldDataset.size <= newDataset.size) {
                    operation = mContext.resources.getString(R.string.datasetchecker_new)
                    // On growth the position is the new size, e.g. 3 items to 4 gives 4.
                    operationPosition = newDataset.size
                } else {
                    operation = mContext.resources.getString(R.string.datasetchecker_removed)
                    // First position that differs; the new size if the removed items were at the end
                    var removedPosition = -1
                    // Only the shorter new list's indices are walked, so oldDataset[i] stays in
                    // range. Example: [a,b,c] to [a,c] gives 1, and [a,b,c] to [a,b] gives 2.
                    for (i in newDataset.indices) {
                        if (newDataset[i] != oldDataset[i]) {
                            removedPosition = i
                            break
                        }
                    }
                    operationPosition = if (removedPosition == -1) newDataset.size else removedPosition
                }
            }
            else -> {
                operation = mContext.resources.getString(R.string.datasetchecker_changed)
                var dataChangedPosition = -1
                // Sizes are equal here, and -1 means no item differs.
                for (i in oldDataset.indices) {
                    if (oldDataset[i] != newDataset[i]) {
                        dataChangedPosition = i
                        break
                    }
                }
                operationPosition = dataChangedPosition
            }
        }
        return Pair(operation, operationPosition)
    }
}
