// Stand-in for the input system's key injection under Robolectric (a part of the device): a key
// event that the app injects goes, on the main thread, to the top window's ViewRootImpl, which
// first gets window focus if it has none, as the window manager gives it. Its input stages then
// dispatch the key and do the focus search and clicks that a TV box's D-pad does.
package tw.org.pribeno.nclibrary.stub

import android.hardware.input.InputManagerGlobal
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.KeyEvent
import android.view.WindowManagerGlobal

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManagerGlobal

@Implements(InputManagerGlobal::class)
class KeyInjection : ShadowInputManagerGlobal() {

    @Implementation
    fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        val key = event as? KeyEvent ?: return false
        Handler(Looper.getMainLooper()).post {
            val window = WindowManagerGlobal.getInstance().windowViews.lastOrNull()?.viewRootImpl ?: return@post
            if (!window.view.hasWindowFocus()) window.windowFocusChanged(true)
            window.dispatchInputEvent(key)
        }
        return true
    }
}
