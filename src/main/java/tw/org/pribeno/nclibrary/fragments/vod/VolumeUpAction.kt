package tw.org.pribeno.nclibrary.fragments.vod

import android.app.Instrumentation
import android.view.KeyEvent

/**
 * Sends a volume-up key press and release through Instrumentation.
 */
internal val VolumeUpAction = {
    val KEYCODE_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP
    val mInstrumentation = Instrumentation()
    mInstrumentation.sendKeyDownUpSync(KEYCODE_VOLUME_UP)
}
