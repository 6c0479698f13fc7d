/*
 * Robolectric tests for the backup screen: the image list dialog and its grid, the view model that
 * stores images through SQLite, the SQLite helper, the grid adapter and the update-time chooser.
 * Each test builds its own host FragmentActivity, and waitFor idles the main looper until
 * background work has posted a result. Taps are checked through CommandViewModel, whose command
 * LiveData carries a pair of an action code and the tapped item.
 */
package com.elvivan.livewallpaper.backup

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.setting.SQLiteHelper
import com.elvivan.livewallpaper.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A helper on the database named "mine", filled directly; the grid test expects
     * ImageListFragment to show the rows inserted here.
     */
    private val sqlite = SQLiteHelper(app, "mine", null, 1, null)

    /**
     * Each item starts with id 0 and a path under /pictures; the SQLite test expects inserts to
     * hand out ids from 1.
     */
    private fun item(name: String) = ImageListItem(0, "/pictures", "/pictures/$name")

    private fun host() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * A RecyclerView only creates child views once measured and laid out, so tests call this
     * before counting or tapping children.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 800)
    }

    /**
     * ViewModelProviders.of(activity) returns the activity-scoped model, which the tests expect to
     * be the one the dialog posts its tap to.
     */
    private fun FragmentActivity.command() = ViewModelProviders.of(this).get(CommandViewModel::class.java).command.value

    @Test
    fun gridShowsNumberedCellsAndTapHandsImageToActivityModel() {
        sqlite.insertAll(listOf(item("a.png"), item("b.png"), item("c.png")))
        val activity = host()
        val fragment = ImageListFragment()
        fragment.show(activity.supportFragmentManager, "list")
        waitFor { fragment.imageListViewModel?.list?.value != null }
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.list).laidOut()
        // Cells show their position as text, 0 to 2 for three rows, rather than the file name.
        assertEquals(listOf("0", "1", "2"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        list.getChildAt(1).performClick()
        assertEquals(CommandViewModel.CLICK_IMAGE_ITEM, activity.command()!!.first)
        assertEquals("/pictures/b.png", (activity.command()!!.second as ImageListItem).path)
    }

    @Test
    fun modelChangesStoredImagesThenRefreshesList() {
        val model = ImageListViewModel(app)
        fun paths() = model.list.value?.map { it.path }
        model.addImage(item("a.png"))
        // Each change reloads the list in the background, so the test waits for the new contents
        // instead of reading at once.
        waitFor { paths() == listOf("/pictures/a.png") }
        model.deleteImage(model.list.value!![0])
        waitFor { paths() == listOf<String>() }
        val folder = Files.createTempDirectory("pictures").toFile()
        listOf("x.png", "y.JPG", "notes.txt").forEach { File(folder, it).writeText("") }
        model.addFolder(folder.path)
        // Only the two image files are expected, the uppercase JPG included and notes.txt left
        // out; sorted because the folder listing order is not fixed.
        waitFor { paths()?.sorted() == listOf("${folder.path}/x.png", "${folder.path}/y.JPG") }
        assertEquals(listOf(folder.path, folder.path), model.list.value!!.map { it.parentPath })
        assertEquals(2L, model.getCount())
        model.clear()
        waitFor { paths() == listOf<String>() }
    }

    @Test
    fun sqliteKeepsEachPathOnceAndRestartsIdsAfterDeleteAll() {
        assertEquals(1L, sqlite.insert(item("a.png")))
        // A second insert of the same path is refused with -1, and insertAll counts only the two
        // paths that are new.
        assertEquals(-1L, sqlite.insert(item("a.png")))
        assertEquals(2, sqlite.insertAll(listOf(item("a.png"), item("b.png"), item("c.png"))))
        assertEquals(3L, sqlite.count())
        sqlite.delete(sqlite.queryAll()[0])
        assertEquals(listOf("/pictures/b.png", "/pictures/c.png"), sqlite.queryAll().map { it.path })
        sqlite.deleteAll()
        assertEquals(0L, sqlite.count())
        // After deleteAll the next insert gets id 1 again instead of continuing from 3.
        assertEquals(1L, sqlite.insert(item("d.png")))
    }

    @Test
    fun gridAdapterHandsTappedItemOn() {
        val items = listOf(item("a.png"), item("b.png"))
        val commands = CommandViewModel()
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            adapter = GridImageAdapter(items, commands)
        }.laidOut()
        assertEquals(2, list.childCount)
        list.getChildAt(1).performClick()
        // The tap should post exactly the CLICK_IMAGE_ITEM code paired with the tapped item.
        assertEquals(kotlin.Pair(CommandViewModel.CLICK_IMAGE_ITEM, items[1]), commands.command.value)
    }

    @Test
    fun updateTimeChoiceReachesListener() {
        val fragment = SelectUpdateTimeFragment()
        fragment.show(host().supportFragmentManager, "time")
        // The dialog's view appears on a later main-looper pass after show, so the test waits for
        // it.
        waitFor { fragment.view != null }
        var checked: RadioGroup? = null
        // The listener receives the RadioGroup itself, which the test reads back after check to
        // find the chosen button.
        fragment.setOnCheckedChangeListener { checked = it }
        (fragment.view as RadioGroup).check(R.id.updateDaily)
        assertSame(fragment.view, checked)
        assertEquals(R.id.updateDaily, checked!!.checkedRadioButtonId)
    }
}
