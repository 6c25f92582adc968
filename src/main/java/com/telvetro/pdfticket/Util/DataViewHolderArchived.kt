/*
 * Binds one archived file row: it shows the title, opens the PDF in a viewer activity on tap, and
 * wires the unarchive and delete buttons. Both buttons start their database and file work on
 * GlobalScope. The favorite counter in shared preferences is then updated straight away on the
 * click thread, so it is written without waiting for that work. The counter changes only when the
 * row's favorite flag is 1.
 */
package com.telvetro.pdfticket.Util

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvetro.pdfticket.Database.AppDatabase
import com.telvetro.pdfticket.Database.FavoritePosition
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.R

import java.io.File
import java.net.URI

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DataViewHolderArchived(
    inflater: LayoutInflater,
    val parent: ViewGroup,
    val context: Context
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_fragment_archived_v2, parent, false)) {

    fun bind(data: Files) {
        itemView.findViewById<ImageView>(R.id.unarchivebutton).setOnClickListener {
            GlobalScope.launch {
                // Passing 0 clears the archived flag. The adapter treats only archived == 1 as
                // archived, so the row's view type changes once the list is reloaded.
                InjectorUtil.getFilesRepository(context).changeArchivedStatus(0, data.uri)
            }
            if (data.favorite == 1) {changeFavoriteCount(1)}
        }

        itemView.findViewById<ImageView>(R.id.deletebutton).setOnClickListener {
            GlobalScope.launch {
                // The database row is removed before the file on disk.
                InjectorUtil.getFilesRepository(context).deleteWithUri(data.uri)
                // This also removes the favorite position row keyed by the same uri. The file
                // deletion comes last, inside the same coroutine.
                AppDatabase.getInstance(context).favoriteDao().delete(FavoritePosition(data.uri))
                deleteFile(data.uri)
            }
            if (data.favorite == 1) {changeFavoriteCount(-1)}
        }

        itemView.findViewById<TextView>(R.id.name_tv).text = data.title
        itemView.setOnClickListener {
            openPDF(data.uri, data.title.toString())
        }
    }

    /**
     * Reads the count stored under the same string used as the preferences file name, falling back
     * to the integer resource when it is absent. It then adds value and writes the result with
     * apply, which saves to disk asynchronously. For example, a stored 3 with value -1 becomes 2.
     */
    private fun changeFavoriteCount(value: Int) {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preferences_favorite_count), Context.MODE_PRIVATE
        )
        val default = context.resources.getInteger(R.integer.favorites_default)
        val currentCount = sharedPreferences.getInt(context.getString(R.string.preferences_favorite_count), default)

        val newCount = currentCount.plus(value)

        with (sharedPreferences.edit()) {
            putInt(context.getString(R.string.preferences_favorite_count), newCount)
            apply()
        }
    }

    private fun openPDF(uri: String, title: String) {
        val mUri = if (uri.endsWith(".pdf")) uri else "$uri.pdf"
        val intent = Intent(context, PDFActivity::class.java)
        intent.putExtra("URI_PDF_EXTRA", mUri)
        intent.putExtra("TITLE_PDF_EXTRA", title)

        // The scene transition needs the parent's context to be an Activity, because the cast
        // throws otherwise. Below API 21 the activity starts without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parent.context.startActivity(
                intent,
                ActivityOptions.makeSceneTransitionAnimation(parent.context as Activity).toBundle()
            )
        } else {
            parent.context.startActivity(intent)
        }
    }

    private fun deleteFile(sourceUri: String) {
        // File(URI) accepts only absolute hierarchical file: URIs and throws
        // IllegalArgumentException for any other kind.
        val sourceFile = File(URI.create(sourceUri))
        sourceFile.delete()
    }
}
