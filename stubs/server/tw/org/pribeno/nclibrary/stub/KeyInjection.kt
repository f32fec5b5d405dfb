// Stand-in for the input system's key injection under Robolectric (a part of the device): a key
// event that the app injects goes to the started activity on the main thread, as the system
// delivers it to the focused window.
package tw.org.pribeno.nclibrary.stub

import android.hardware.input.InputManagerGlobal
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.KeyEvent

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManagerGlobal

@Implements(InputManagerGlobal::class)
class KeyInjection : ShadowInputManagerGlobal() {

    @Implementation
    fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        val key = event as? KeyEvent ?: return false
        Handler(Looper.getMainLooper()).post { Host.main?.dispatchKeyEvent(key) }
        return true
    }
}
