package tw.org.pribeno.nclibrary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun newBoxRegistersLogsInAndShowsHome() {
        val controller = Host.start()
        val main = controller.get()
        Host.waitUntil(main) { main.pageList.isNotEmpty() }
        assertTrue(main.pageList[0] is Home)
        Host.stop(controller)
    }
}
