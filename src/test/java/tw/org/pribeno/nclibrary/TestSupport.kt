package tw.org.pribeno.nclibrary

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.robolectric.android.controller.ActivityController

import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.stub.Host

/**
 * Starts Main as the launcher does and waits until Home has laid out its menu.
 */
fun startHome(): ActivityController<Main> {
    val controller = Host.start()
    val main = controller.get()
    Host.waitUntil(main) { main.pageList.isNotEmpty() && main.pageList[0].view?.findViewById<LinearLayout>(R.id.menuLayout)?.childCount ?: 0 > 0 }
    return controller
}

fun Main.page(): MainBaseFragment = supportFragmentManager.findFragmentByTag("currentFragment") as MainBaseFragment

/**
 * Waits until the current page is a T with its view.
 */
inline fun <reified T : MainBaseFragment> Main.waitPage(): T {
    Host.waitUntil(this) { page() is T && page().view != null }
    return page() as T
}

/**
 * Waits until the current page shows what it loads, its grid's list or each history row's, as a user
 * does before the next key, so that no reply or posted focus reaches a page that has gone.
 */
fun Main.waitLoaded() = waitFor {
    val view = page().view ?: return@waitFor false
    view.findViewById<EpgGridView>(R.id.epgListView)?.let { return@waitFor it.adapter() != null }
    mapOf(R.id.vodListRoot to R.id.vodListView, R.id.eBookListRoot to R.id.eBookListView, R.id.bookListRoot to R.id.bookListView).all { (root, list) ->
        view.findViewById<View>(root).visibility == View.GONE || view.findViewById<EpgListView>(list).adapter() != null }
}

fun Main.waitFor(condition: () -> Boolean) = Host.waitUntil(this, condition = condition)

fun Main.idle(times: Int = 1) = repeat(times) { Host.idle(this) }

fun <T : View> MainBaseFragment.find(id: Int): T = requireView().findViewById(id)

fun LinearLayout.buttons(): List<Button> = (0 until childCount).map { getChildAt(it) as Button }

fun EpgListView.count() = adapter()?.getItemCount() ?: 0

fun EpgGridView.count() = adapter()?.getItemCount() ?: 0

fun EpgListView.item(index: Int): View = getViewHolderWithIndex<EpgListView.ViewHolder>(index)!!.itemView

fun EpgGridView.item(index: Int): View = getViewHolderWithIndex<EpgGridView.ViewHolder>(index)!!.itemView

fun android.view.ViewGroup.label(index: Int = 0): String = (getChildAt(index) as android.widget.TextView).text.toString()

fun latestDialogText(id: Int): String = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(id).text.toString()

/**
 * Shows an intro page and waits until its like and favourite states have loaded.
 */
fun <T : MainBaseFragment> Main.openIntro(intro: T): T {
    changeFragment(intro, true)
    waitFor { page() === intro && intro.view != null }
    waitFor { intro.find<tw.org.pribeno.nclibrary.custom.view.FrameButton>(R.id.buttonLike).isEnabled &&
            intro.find<tw.org.pribeno.nclibrary.custom.view.FrameButton>(R.id.buttonBookmark).isEnabled }
    return intro
}
