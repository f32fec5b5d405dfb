package tw.org.pribeno.nclibrary.scratch

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Test
    fun explore() {
        ShadowLog.stream = System.out
        val controller = Host.start()
        val main = controller.get()
        Host.waitUntil(main) { main.pageList.isNotEmpty() }
        repeat(100) { Host.idle(main) }
        val home = main.pageList[0].requireView()
        println("MENU: " + home.findViewById<LinearLayout>(R.id.menuLayout).childCount)
        println("NEWS: " + home.findViewById<TextView>(R.id.textNews).text)
        println("TIME: " + main.findViewById<TextView>(R.id.time).text)
        println("DIALOG: " + main.dialog?.isShowing)
        Host.stop(controller)
    }
}
