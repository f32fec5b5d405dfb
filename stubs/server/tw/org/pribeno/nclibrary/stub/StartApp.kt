// README's start command: starts the API stub and Main under Robolectric, the Android host here,
// prints the remote-control address and runs until stopped, so that a user can drive the app as
// the phone does, e.g. printf '<showfavorite>' | nc 127.0.0.1 8089
package tw.org.pribeno.nclibrary.stub

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val main = Host.start().get()
        Host.waitUntil(main) { main.serverService?.port != null }
        println("API stub: ${Host.api.apiUrl}")
        println("Remote control: ${main.serverService?.host}:${main.serverService?.port} (127.0.0.1:${main.serverService?.port})")
        while (!main.isDestroyed) Host.idle(main, realTime = true)
    }
}
