package tw.org.pribeno.nclibrary.fragments.vod

import android.app.Instrumentation
import android.view.KeyEvent

/**
 * Sends a volume-down key press and release through Instrumentation.
 */
internal val VolumeDownAction = {
    val KEYCODE_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN
    val mInstrumentation = Instrumentation()
    mInstrumentation.sendKeyDownUpSync(KEYCODE_VOLUME_DOWN)
}
