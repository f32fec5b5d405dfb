/*
 * Sends a synchronous volume-down key press and release through Instrumentation.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.app.Instrumentation
import android.view.KeyEvent

internal val VolumeDownAction = {
    val mInstrumentation = Instrumentation()
    mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN)
}
