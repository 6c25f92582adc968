/*
 * Binds one stored PDF record (Files) to a RecyclerView row and wires its buttons. Taps update the
 * bound Files object and the icon at once, while database and repository writes run later in
 * GlobalScope coroutines. A favorite count kept in SharedPreferences is adjusted whenever a
 * visible favorite is added, removed, archived or unarchived. Opening and sharing both take the
 * stored uri, append ".pdf" when it is missing, and hand it to another activity. All views and
 * listeners are set up by bind, so nothing here responds before bind runs.
 */
package com.telvetro.pdfticket.Util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.telvetro.pdfticket.Database.AppDatabase
import com.telvetro.pdfticket.Database.FavoritePosition
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.GlideApp
import com.telvetro.pdfticket.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Inflates item_fragment_v2 without attaching it to parent; parent is kept because its context
 * starts the viewer and share activities.
 */
class DataViewHolder(inflater: LayoutInflater,
                     val parent: ViewGroup,
                     val context: Context) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_fragment_v2, parent, false))
                     {
                         /**
                          * These stay null until bind looks them up from itemView.
                          */
                         private var title: TextView? = null
                         internal var favoriteButton: ImageButton? = null
                         private var shareButton: ImageButton? = null
                         private var moreButton: ImageButton? = null

                         /**
                          * Each call looks up the views again and replaces every listener, so a
                          * recycled holder only acts on the Files object from its latest bind.
                          */
                         @SuppressLint("ClickableViewAccessibility")
                         fun bind(data: Files) {
        //initialize views
        title = itemView.findViewById<TextView>(R.id.name_tv)
        favoriteButton = itemView.findViewById<ImageButton>(R.id.favoriteButton)
        shareButton = itemView.findViewById<ImageButton>(R.id.sharebutton)
        moreButton = itemView.findViewById<ImageButton>(R.id.menu_IB)

                             // Only favorite == 1 shows the filled icon; any other value shows the
                             // empty one.
                             var resId = R.drawable.favoritenot
                             if (data.favorite == 1){
                                 resId = R.drawable.favorite_yes
                             }

                             GlobalScope.launch (Dispatchers.Main){
                                 GlideApp.with(context)
                                         .load(resId)
                                         .into(favoriteButton!!)
                             }

        favoriteButton?.setOnClickListener (object : View.OnClickListener{
        override fun onClick(p0: View?) {
        //change icon and modify DB
        val resourceID: Int = when (data.favorite) {
            1 -> {
                //Pozbyc sie
                GlobalScope.launch {
                    AppDatabase.getInstance(context).favoriteDao().delete(FavoritePosition(data.uri))
                    InjectorUtil.getFilesRepository(context)
                            .changeFavoriteStatus(0,data.uri)
                }

                changeFavoriteCount(-1)
                data.favorite = 0
                R.drawable.favoritenot

            }
            else -> {
                //Ustawic to
                GlobalScope.launch {
                    AppDatabase.getInstance(context).favoriteDao().insert(FavoritePosition(data.uri))
                    InjectorUtil.getFilesRepository(context)
                            .changeFavoriteStatus(1,data.uri)
                }

                changeFavoriteCount(1)
                data.favorite = 1
                R.drawable.favorite_yes
            }
        }


                // The icon follows the result of the when at once, whether or not the background
                // writes have finished.
                GlideApp.with(context)
                        .load(resourceID)
                        .into(favoriteButton!!)

    }
    })



    shareButton?.setOnClickListener (object : View.OnClickListener{
        override fun onClick(p0: View?) {
        //Share file
            GlobalScope.launch {
                try {
                    // A stored uri "/x/ticket" becomes "/x/ticket.pdf"; "/x/a.pdf" is left as is.
                    var uriString = data.uri
                    if (!uriString.endsWith(".pdf")) {
                        uriString = "$uriString.pdf"
                    }

                    val uri: Uri = Uri.parse(uriString)

                    val file= File(uri.path)
                    // The FileProvider authority is the package name. Any failure from a bad path
                    // or a missing file is caught below.
                    val uriFile = FileProvider.getUriForFile(context, context.applicationContext.packageName, file)

                    val share = Intent()
                    share.action = Intent.ACTION_SEND
                    share.putExtra(Intent.EXTRA_STREAM,uriFile)
                    share.type = "application/pdf"
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    parent.context.startActivity(Intent.createChooser(share, "Share file to.."))

                }catch (e: Exception){
                    Log.e("mr5k", e.toString())
                    // The catch runs on a background dispatcher, so the toast is sent to Main.
                    GlobalScope.launch (Dispatchers.Main){
                        Toast.makeText(context,context.getString(R.string.file_not_exist),Toast.LENGTH_LONG).show()
                    }
                }
            }
    }
    })


        // This is the same name_tv view that bind stored in title.
        val nameItem = itemView.findViewById<TextView>(R.id.name_tv)
        nameItem.text = data.title
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the row opens the viewer; title is forced non-null here.
                openPDF(data.uri, data.title!!)
            }
        })
        // Archived rows get an unarchive button in place of the popup menu.
        if (data.archived == 1){

        moreButton?.setImageResource(R.drawable.unarchive_item)
            moreButton?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // This sets archived status 0 in the repository in the background.
                    GlobalScope.launch {
                        InjectorUtil.getFilesRepository(context)
                                .changeArchivedStatus(0,data.uri)
                    }
                    // Unarchiving a favorite puts it back into the favorite count.
                    if (data.favorite == 1){
                        changeFavoriteCount(1)
                    }
                }
            })




        }else{
        val menuButton = itemView.findViewById<ImageButton>(R.id.menu_IB)

        // Non-archived rows load the "more" icon and open the rename/archive menu.
        GlobalScope.launch (Dispatchers.Main){
            GlideApp.with(context)
                    .load(R.drawable.more)
                    .into(menuButton)
        }

        menuButton.setOnClickListener {
            createPopupMenu(menuButton,data,parent,itemView)

        }
        }
    }


    @SuppressLint("RestrictedApi")
    private fun createPopupMenu(menuButton : ImageButton, data : Files, parent : ViewGroup , itemView : View) {
        // creating the popup
        val popupMenu = PopupMenu(context, menuButton)

        //inflating menu from xml resource
        popupMenu.menuInflater.inflate(R.menu.item_menu, popupMenu.menu)
        //adding click listener
        popupMenu.setOnMenuItemClickListener {item->
            when (item!!.itemId) {
                // name_tv is passed in so the dialog can update the visible name after renaming.
                // This branch ends at the trailing false.
                R.id.eddit_menu -> {
                    //renaming file
                    editDialog(data.uri, data.title.toString(), itemView.findViewById(R.id.name_tv))
                }
                // Archiving a favorite takes it out of the favorite count, the reverse of
                // unarchiving. Returning true marks the click as handled.
                R.id.archive_menu -> {
                    //Archive file

                    //DB Archive Status
                    GlobalScope.launch {
                        InjectorUtil.getFilesRepository(context)
                                .changeArchivedStatus(1,data.uri)
                    }
                    if (data.favorite == 1){
                        changeFavoriteCount(-1)
                    }
                    return@setOnMenuItemClickListener true

                }
            }
            false
        }
        //displaying the popup
        try {
            // Reflection reaches PopupMenu's internal mPopup to call setForceShowIcon(true) so
            // menu icons are drawn. Any failure is only logged, and finally still shows the menu,
            // with or without icons.
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val mPopup = field.get(popupMenu)
            mPopup.javaClass
                    .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                    .invoke(mPopup, true)
        } catch (e: Exception) {
            Log.e("mr5k", "Error showing menu icons.", e)
        } finally {
            popupMenu.show()
        }

    }

    /**
     * Shows a single-line rename dialog. The new name goes to the repository, and textView is
     * updated directly.
     */
    internal fun editDialog(uri: String, oldName: String, textView: TextView) {
        val context = itemView.context

        val alert = AlertDialog.Builder(context,R.style.MyAlertDialogTheme)
        val input = EditText(this.context.applicationContext)
        val container = FrameLayout(this.context)
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        // These margins are raw pixels, not dp.
        params.rightMargin = 70
        params.leftMargin = 70
        container.addView(input)

        input.setSingleLine()
        input.gravity = Gravity.TOP
        input.layoutParams = params
        // The old name appears only as a hint. On OK, the text is used as typed; an empty entry
        // keeps the old name.
        input.hint = oldName
        input.setHintTextColor(ContextCompat.getColor(input.context, R.color.textcolorhint))
        input.setTextColor(ContextCompat.getColor(input.context, R.color.textcolor))




        alert.setTitle(R.string.rename_title)
        alert.setMessage(R.string.rename_text)

        alert.setPositiveButton(R.string.ok_string) { _, _ ->
            if (input.text.isNotEmpty()) {
                // renameDB only queues the write, so the row text changes before the database
                // does.
                renameDB(uri, input.text.toString())
                textView.text = input.text.toString()
            }
        }

        alert.setNegativeButton(R.string.cancel_string) { _, _ ->
            // Canceled.
        }
        alert.setView(container)
        alert.show()

    }

    /**
     * Fire-and-forget: nothing waits for the rename or reports its failure.
     */
    private fun renameDB(uri: String, newName: String){
        GlobalScope.launch {
            InjectorUtil.getFilesRepository(context)
                    .rename(uri,newName)
        }
    }

    /**
     * Adds mod to an int stored under the preferences_favorite_count string, which is also the
     * preferences file name. A missing key starts from the favorites_default resource, so default
     * d with mod -1 gives d-1. The sum is written without bounds, and apply saves it
     * asynchronously.
     */
    internal fun changeFavoriteCount(mod : Int){
        val preferences : SharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_favorite_count),Context.MODE_PRIVATE)
        val defaultValue = context.resources.getInteger(R.integer.favorites_default)
        val newCount = preferences.getInt(context.getString(R.string.preferences_favorite_count),defaultValue)+mod
        val editor = preferences.edit()
        editor.putInt(context.getString(R.string.preferences_favorite_count),newCount)
        editor.apply()

    }

    //Open PDF Intent
    private fun openPDF(uri: String, title: String) {
        var uriString = uri
        // This uses the same ".pdf" suffix rule as sharing, so both paths point at one file.
        if (!uriString.endsWith(".pdf")) {
            uriString = "$uriString.pdf"
        }

        // PDFActivity reads the path and title from these two extras.
        val pdfIntent = Intent(context, PDFActivity::class.java).putExtra("URI_PDF_EXTRA", uriString)
        pdfIntent.putExtra("TITLE_PDF_EXTRA", title)
        //transition animation start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scene transition casts parent.context to Activity, and the cast throws if the
            // list was built with another kind of context.
            val options = ActivityOptions.makeSceneTransitionAnimation(parent.context as Activity).toBundle()
            parent.context.startActivity(pdfIntent, options)
        } else {
            parent.context.startActivity(pdfIntent)
        }
    }
}
