/*
 * Runs the main screen, where three ItemFragment tabs for all, favorites and archived share one
 * container. The bottom navigation switches tabs by showing one and hiding two, sliding in the
 * direction of travel. On a fresh start a coroutine reads favorites off the main thread and opens
 * the favorites tab when any exist. flagCanCommit, cleared in onPause and set in
 * onResumeFragments, gates each fragment commit. The screen also launches a PDF picker whose
 * result goes to FileManager, opens settings, and once adds ".pdf" to stored files lacking it.
 */
package com.telvetro.pdfticket

import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.Database.provideDatabase
import com.telvetro.pdfticket.FileManager.FileManager
import com.telvetro.pdfticket.Fragments.ItemFragment
import com.telvetro.pdfticket.Util.InjectorUtil
import com.telvetro.pdfticket.Util.ThemeHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

var uri: String = ""

class StartScreen : AppCompatActivity() {

    private lateinit var allFragmentIns: Fragment
    private lateinit var favoriteFragmentIns: Fragment
    private lateinit var archivedFragmentIns: Fragment
    private lateinit var toolbar: ActionBar
    /**
     * Committing after state is saved throws, so each commit in this class checks this flag first.
     */
    var flagCanCommit = true
    /**
     * Index of the visible tab (0 all, 1 favorites, 2 archived), updated with each tab commit; the
     * restore path shows this tab.
     */
    var currentFragment = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate; it touches only files and preferences, not views.
        renameOldFiles()

        setTheme(R.style.AppThemeDarkLight)
        // requestFeature has to run before setContentView, which is why the window transitions are
        // set up here, ahead of the layout.
        window.run {
            requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

            exitTransition = Explode()
            enterTransition = Explode()
            setAllowEnterTransitionOverlap(true)
        }

        // Above API 28 night mode follows the system; older versions switch with battery saver.
        // The saved preference, or "default" when none is stored, then goes to ThemeHelper.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }

        val preferences : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = preferences.getString(getString(R.string.darkmode_pref_key_list),
                "default")
        ThemeHelper.getInstance().applyTheme(theme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_activity_layout)

        provideDatabase(applicationContext).close()
        val loadingBar = findViewById<ProgressBar>(R.id.loadingBar)

        loadingBar.visibility = View.VISIBLE

        // Both branches rebuild the three tab fragments. A restore shows the tab at
        // currentFragment without animation, while a fresh start lets the favorites query pick the
        // tab.
        if (savedInstanceState != null) {
            createMainView()
            if(flagCanCommit) {
                setTabStateFragment(currentFragment, false).commit()
            }
        } else {
            createMainView()

            val navigation = findViewById<BottomNavigationView>(R.id.navigation)
            // The coroutine starts on the main thread; getFavorites moves the query to the IO
            // dispatcher and resumes here for the commit and the navigation change.
            GlobalScope.launch(Dispatchers.Main) {
                showStartFragment(navigation)
            }

        }

        loadingBar.visibility = View.INVISIBLE
    }

    override fun onResumeFragments() {
        flagCanCommit = true
        super.onResumeFragments()
    }


    /**
     * Removes every fragment the manager holds, such as ones restored after a configuration
     * change, then adds fresh all, favorites and archived fragments under fixed tags. Added
     * fragments are visible, so all three stack in the container until setTabStateFragment hides
     * two.
     */
    private fun createMainView() {
        toolbar = supportActionBar!!
        toolbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        toolbar.setCustomView(R.layout.actionbar)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mBottomNavLis)

        for (frag in supportFragmentManager.fragments) {
            if(flagCanCommit) {
                supportFragmentManager.beginTransaction().remove(frag).commit()
            }
        }

        allFragmentIns = ItemFragment.newInstance(resources.getString(R.string.class_all))
        favoriteFragmentIns = ItemFragment.newInstance(resources.getString(R.string.class_fav))
        archivedFragmentIns = ItemFragment.newInstance(resources.getString(R.string.class_arch))

        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, allFragmentIns, "ALLFRAGMENT_TAG")
            add(R.id.container, favoriteFragmentIns, "FAVORITEFRAGMENT_TAG")
            add(R.id.container, archivedFragmentIns, "ARCHIVEDFRAGMENT_TAG")
        }.also {
            if(flagCanCommit) {
                it.commit()
            }
        }
    }


    // Opens the favorites tab when there are favorites, otherwise the "all" tab.
    suspend fun showStartFragment(navigation: BottomNavigationView) {
        val favorites = getFavorites()
        if (favorites.isNotEmpty()) {
            if(flagCanCommit) {
                // No slide for the first tab; currentFragment changes only when the commit
                // actually runs.
                setTabStateFragment(1, false).commit()
                currentFragment = 1
            }
            // Setting selectedItemId also runs mBottomNavLis, which swaps the title and commits
            // the same tab once more.
            navigation.selectedItemId = R.id.navigation_favorite
        } else {
            if(flagCanCommit) {
                setTabStateFragment(0, false).commit()
                currentFragment = 0
            }
            navigation.selectedItemId = R.id.navigation_all

        }
    }

    /**
     * Reads the favorites once through the repository on the IO dispatcher and returns the list to
     * the caller's context, so the main thread is not blocked.
     */
    suspend fun getFavorites(): List<Files> {
        return withContext(Dispatchers.IO) {
            val filesRepository = InjectorUtil.getFilesRepository(applicationContext)
            filesRepository.getFavoritesOnce()
        }
    }


    /**
     * Each known item fades the title out, swapping in the tab's name, and shows its fragment when
     * commits are allowed. Returning true lets the bar mark the item; false, for any other id,
     * leaves the selection as it was.
     */
    private val mBottomNavLis = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_all -> {
                    val textView = findViewById<TextView>(R.id.action_bar_title)
                    textView.startAnimation(createTitleAnimation(textView, getString(R.string.title_all)))
                    if(flagCanCommit) {
                        setTabStateFragment(0).commit()
                        currentFragment = 0
                    }

                    return true
                }
                R.id.navigation_favorite -> {
                    val textView = findViewById<TextView>(R.id.action_bar_title)
                    textView.startAnimation(createTitleAnimation(textView, getString(R.string.title_favorite)))
                    if(flagCanCommit) {
                        setTabStateFragment(1).commit()
                        currentFragment = 1
                    }

                    return true
                }
                R.id.navigation_arch -> {
                    val textView = findViewById<TextView>(R.id.action_bar_title)
                    textView.startAnimation(createTitleAnimation(textView, getString(R.string.title_arch)))
                    if(flagCanCommit) {
                        setTabStateFragment(2).commit()
                        currentFragment = 2
                    }

                    return true
                }
            }
            return false
        }
    }

    private fun createTitleAnimation(title :TextView, newTitle : String) : Animation{
        // Fades from opaque to transparent over 200 ms and swaps the text when it ends; with no
        // fillAfter the view returns to full opacity showing the new title.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 200
        anim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?){
            }

            override fun onAnimationEnd(animation: Animation?) {
                title.text = newTitle
            }
        })

        return anim
    }

    /**
     * Builds, but does not commit, a transaction that shows the tab at state and hides the other
     * two, so each caller can gate the commit on flagCanCommit. A state outside 0 to 2 changes no
     * visibility.
     */
    private fun setTabStateFragment(state: Int,
                                    withAnimation: Boolean = true): FragmentTransaction {
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        val bottomNavigation =
            findViewById<BottomNavigationView>(R.id.navigation)
        // When called from mBottomNavLis, selectedItemId still holds the previous tab, because the
        // listener runs before the selection changes. So oldPosition is the old tab, and any other id
        // counts as position 2.
        val id = bottomNavigation.selectedItemId
        val oldPosition = when(id) {
            R.id.navigation_all -> 0
            R.id.navigation_favorite -> 1
            else -> 2
        }
        val anims: IntArray = calculateAnimation(oldPosition, state)
        if(withAnimation) {
            // Example: from favorites (1) to archived (2) the old position is lower, giving
            // [exit_to_left, enter_from_right]. setCustomAnimations takes enter first, so the new
            // tab slides in from the right while the old one leaves to the left.
            fragmentTransaction.setCustomAnimations(anims[1], anims[0])
        }
        when (state) {
            0 -> {
                fragmentTransaction.show(allFragmentIns)
                fragmentTransaction.hide(favoriteFragmentIns)
                fragmentTransaction.hide(archivedFragmentIns)
            }
            1 -> {
                fragmentTransaction.hide(allFragmentIns)
                fragmentTransaction.show(favoriteFragmentIns)
                fragmentTransaction.hide(archivedFragmentIns)
            }
            2 -> {
                fragmentTransaction.hide(allFragmentIns)
                fragmentTransaction.hide(favoriteFragmentIns)
                fragmentTransaction.show(archivedFragmentIns)
            }
        }

        return fragmentTransaction
    }

    // Returns [exit, enter] animations for a move between tab positions.
    private fun calculateAnimation(oldPos: Int, newPos: Int): IntArray {
        // Zero resource ids mean no animation, so reselecting the current tab does not slide.
        if (oldPos == newPos) {
            return intArrayOf(0,0)
        } else {
            val anims: IntArray
            if(oldPos < newPos){
                anims = intArrayOf(R.anim.exit_to_left, R.anim.enter_from_right)
            }else{
                anims = intArrayOf(R.anim.exit_to_right, R.anim.enter_from_left)
            }

            return anims
        }
    }


    /**
     * One string names both the preferences file and the key. While the flag holds (default from
     * resources), the explanation dialog comes first; its button clears the flag and calls addFile
     * again, which then opens the PDF picker.
     */
    fun addFile(view: View) {
        val sharedPref = getSharedPreferences(
            getString(R.string.sp_show_explanation_storage), Context.MODE_PRIVATE
        )
        val alwaysShow = sharedPref.getBoolean(getString(R.string.sp_show_explanation_storage),
            resources.getBoolean(R.bool.should_show_expl_int_st))
        if (alwaysShow) {
            showExplanationForInternalStorageAccess(view)
        } else {
            val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
            chooseFile.type = "application/pdf"
            val intent = Intent.createChooser(chooseFile, "Select a file")
            // Request code 111 is matched in onActivityResult, which hides the loading bar shown
            // next.
            startActivityForResult(intent, 111)
            val loadingBar = findViewById<ProgressBar>(R.id.loadingBar)
            loadingBar.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The bar is hidden for every result, cancel included; only RESULT_OK imports, and an
        // import failure is only logged, with no message on screen.
        if (requestCode == 111) {
            val loadingBar = findViewById<ProgressBar>(R.id.loadingBar)
            loadingBar.visibility = View.INVISIBLE
            if (resultCode == RESULT_OK) {
                val fileManager = FileManager(this)
                val selectedFile = data!!.data
                try {
                    fileManager.processNewFile(selectedFile!!)
                } catch (e: Exception) {
                    Log.e("DEV", e.toString())
                }
                loadingBar.visibility = View.INVISIBLE
            }
        }
    }

    fun openSettings(view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        val options = ActivityOptions.makeSceneTransitionAnimation(this)
        startActivity(intent, options.toBundle())
    }

    // Appends the ".pdf" extension to stored files that lack it, once.
    private fun renameOldFiles(){
        val sp = getSharedPreferences(getString(R.string.sp_should_rename), Context.MODE_PRIVATE)
        // The flag defaults to a resource value and is stored false after one pass, so later
        // launches skip the walk. The walk covers subfolders too: a file named ticket becomes
        // ticket.pdf, while directories, filesDir itself included, are skipped.
        if(sp!= null && sp.getBoolean(getString(R.string.sp_should_rename), resources.getBoolean(R.bool.should_rename_files))){
            val fileSystemPath = File(this.filesDir.path)
            fileSystemPath.walk().forEach {
                if(!it.path.endsWith(".pdf") && !it.isDirectory){
                    it.renameTo(File(it.path + ".pdf"))
                }
            }
            val editor = sp.edit()
            editor.putBoolean(getString(R.string.sp_should_rename), false)
            editor.apply()
        }
    }

    /**
     * The only button is neutral; closing the dialog any other way leaves the flag set, so the
     * next addFile shows it again.
     */
    private fun showExplanationForInternalStorageAccess(view: View) {
        val sharedPref = getSharedPreferences(
            getString(R.string.sp_show_explanation_storage), Context.MODE_PRIVATE
        )
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
        builder.setTitle(R.string.chooser_explanation_title)
        builder.setMessage(R.string.chooser_explanation_text)
        builder.setNeutralButton(R.string.chooser_button) { _, _ ->
            with(sharedPref.edit()) {
                putBoolean(getString(R.string.sp_show_explanation_storage), false)
                apply()
            }
            addFile(view)
        }
        builder.show()
    }


    override fun onPause() {
        // Cleared before super so that no tab commit starts once pausing begins; onResumeFragments
        // sets it back.
        flagCanCommit = false
        super.onPause()
    }

}
