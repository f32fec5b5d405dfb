/*
 * A timer task that lowers the player's auto-hide counter by one timer period on each run. Once
 * the counter reaches zero or less, it cancels and clears the player's auto-hide timer and hides
 * the video progress layout.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.view.View
import android.widget.LinearLayout

import java.util.Timer
import java.util.TimerTask

import tw.org.pribeno.nclibrary.R

internal class AutoHideProgressTask(private val player: VodPlayer, private val timerPeriod: Long) : TimerTask() {

    override fun run() {
        // For example, a counter of 3000 with a 1000 period hides the layout on the third run.
        player.autoHideTimerCount -= timerPeriod.toInt()
        if (player.autoHideTimerCount <= 0) {
            player.autoHideProgressTimer?.cancel()
            player.autoHideProgressTimer?.purge()
            player.autoHideProgressTimer = null
            // The task runs on the timer thread, so the visibility change is posted to the view.
            player.requireView().findViewById<LinearLayout>(R.id.videoProgressLayout)?.post {
                player.requireView().findViewById<LinearLayout>(R.id.videoProgressLayout).visibility =
                    View.GONE
            }
        }
    }
}
