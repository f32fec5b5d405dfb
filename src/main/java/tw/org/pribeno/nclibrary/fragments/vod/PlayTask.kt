/*
 * A periodic timer task that keeps the player UI in step with playback. On each run, unless
 * seeking, it reads the position of a live, playing video and posts it to the seek bar and the
 * time label. When PPT is enabled with auto on, it picks the last slide whose start time has
 * passed and focuses that slide's row. All view changes are posted because the task runs off the
 * UI thread. Exceptions are printed and swallowed.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.support.v7.widget.AppCompatSeekBar
import android.widget.TextView

import java.util.TimerTask

import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.custom.view.EpgListView

internal class PlayTask(private val player: VodPlayer) : TimerTask() {

    override fun run() {
        try {
            // While seeking, the UI is left alone so the seek bar stays where the user is dragging
            // it.
            if (player.seeking) {
                return
            }
            player.videoManager.run {
                if (!isDestroyed() && playing()) {
                    val progress = currentPosition()
                    // Update show time.
                    val time = (progress / 1000)
                    val videoSeeker = player.requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker)
                    videoSeeker?.post {
                        player.requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker)?.progress = progress
                    }
                    player.requireView().findViewById<TextView>(R.id.textVideoProgress)?.post {
                        player.requireView().findViewById<TextView>(R.id.textVideoProgress)?.text =
                            player.getTimeStringFromMillis(progress)
                    }
                    //PPT Sync
                    if(player.isPPtEnabled) {
                        if(player.auto) {
                            // Stays 0 when pptTimer is null or no start time has passed yet.
                            var pptIndex = 0
                            player.pptTimer?.forEachIndexed { i, pptTimer ->
                                val nums = pptTimer.programTime!!.split(":")
                                val hh = nums[0].toInt()
                                val mm = nums[1].toInt()
                                val ss = nums[2].toInt()
                                // For example, "00:02:05" gives 125 s, which is at or before a
                                // time of 125, so this index is chosen. Later matches overwrite
                                // earlier ones.
                                val startTime = hh * 3600 + mm * 60 + ss
                                if(startTime <= time) {
                                    pptIndex = i
                                }
                            }
                            // Only refocuses when the slide changes, so unchanged ticks post
                            // nothing.
                            if(player.curPPtIndex != pptIndex) {
                                player.curPPtIndex = pptIndex
                                if(player.requireView().findViewById<EpgListView>(R.id.pptList) != null) {
                                    player.requireView().findViewById<EpgListView>(R.id.pptList)?.post{
                                        // The holder is null if that row is not currently bound.
                                        val holder = player.requireView().findViewById<EpgListView>(R.id.pptList)?.getViewHolderWithIndex(player.curPPtIndex) as VodPlayer.PPtAdapter.ViewHolder?
                                        holder?.setPlayFocus(true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
