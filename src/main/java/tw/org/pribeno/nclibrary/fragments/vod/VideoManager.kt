/*
 * Gives VodPlayer one PlayControl that draws on the given surface and sends the DRM login's
 * cookies as a Cookie header. onCreate must run before playback to set the path and the state
 * callback. play, pause, stop, seek and the readers pass straight to PlayControl, and onDestroy
 * marks the manager destroyed and asks the player to quit.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.content.Context
import android.view.SurfaceView
import android.widget.SeekBar

import tw.org.pribeno.nclibrary.fragments.vod.drm.DRMClient

/**
 * Wraps PlayControl for VodPlayer: one player on the page's surface, asking for the video with the
 * cookies of the DRM login, and a seek bar that seeks where the user lets it go.
 */
class VideoManager(context: Context, surfaceView: SurfaceView) {

    /**
     * The cookies are joined with "; " into one header value when the manager is built, so cookies
     * added to the store later are not in it.
     */
    private val playControl = PlayControl(context,
            mapOf("Cookie" to DRMClient.instance().cookieManager().cookieStore.cookies.joinToString("; ")),
            surfaceView)

    /**
     * Once set, currentPosition answers 0 instead of asking the quitting player.
     */
    private var destroyed = false

    fun bindSeekBar(seekBar: SeekBar) {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Seeking waits until the thumb is released, so a drag seeks once and not at every
            // step. The progress is passed as milliseconds, so the bar's range must be in
            // milliseconds too.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seek(seekBar.progress)
            }
        })
    }

    fun onCreate(url: String, onStateChange: (PlayControl.PlayerState) -> Unit) {
        playControl.setVideoPath(url)
        playControl.setOnPlayStateChange { onStateChange(it) }
    }

    fun play() = playControl.start()

    fun pause() = playControl.pause()

    fun stop() = playControl.stop()

    fun seek(milliSeconds: Int) = playControl.seek(milliSeconds)

    /**
     * Example: at 55000 of 60000, min(65000, 60000) seeks to 60000, the end.
     */
    fun forward() = seek(minOf(currentPosition() + SeekStep, duration()))

    /**
     * Example: at 4000, max(-6000, 0) seeks to 0, the start.
     */
    fun backward() = seek(maxOf(currentPosition() - SeekStep, 0))

    fun currentPosition(): Int = if (destroyed) 0 else playControl.position

    fun duration(): Int = playControl.duration

    fun playerState(): PlayControl.PlayerState = playControl.playerState

    fun prepared(): Boolean = playControl.isPrepared

    fun playing(): Boolean = playControl.isPlaying

    fun errorMessage(): PlayControl.ErrorMessage? = playControl.errorMessage

    fun isDestroyed(): Boolean = destroyed

    fun onDestroy() {
        destroyed = true
        playControl.requestQuit()
    }

    companion object {
        /**
         * How far forward and backward move, in milliseconds.
         */
        private const val SeekStep = 10000
    }
}
