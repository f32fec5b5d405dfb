package tw.org.pribeno.nclibrary.fragments.vod

import android.view.View
import android.widget.LinearLayout

import java.util.Timer
import java.util.TimerTask

import tw.org.pribeno.nclibrary.R

internal class AutoHideProgressTask(private val outer: VodPlayer, private val timerPeriod: Long) : TimerTask() {

    override fun run() {
        // Counts down by one period per run, so a count of 3000 with a 1000 ms period hides the
        // bar on the third run.
        outer.autoHideTimerCount -= timerPeriod.toInt()
        if (outer.autoHideTimerCount <= 0) {
            outer.autoHideProgressTimer?.cancel()
            outer.autoHideProgressTimer?.purge()
            outer.autoHideProgressTimer = null
            // Posted because the layout must be changed on the view's thread, not the timer
            // thread.
            outer.requireView().findViewById<LinearLayout>(R.id.videoProgressLayout)?.post {
                outer.requireView().findViewById<LinearLayout>(R.id.videoProgressLayout).visibility =
                    View.GONE
            }
        }
    }
}
