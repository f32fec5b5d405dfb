/*
 * Runs a video-on-demand screen that plays one program's stream and, when slides are supplied,
 * shows a strip of slide pages next to it. VideoManager owns the player and reports every state
 * change to checkState, which enables or disables the controls, updates the time labels and opens
 * or closes a viewing record on the server through arcRecord. Playback starts only after two
 * things have both happened: the player is prepared, and LoadLastRecordTask has called
 * loadRecordFinish. Whichever finishes second posts the start, and hasCompletion keeps it from
 * happening twice. Buttons, D-pad keys in full screen and string commands passed to complexControl
 * all lead to the same control methods. The inner PPtAdapter lists the slide pages and draws the
 * chosen page into the large slide image.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.app.Instrumentation
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.AppCompatSeekBar
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.ArcRecordType
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.presenter.IntroPresenter
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.custom.view.VerticalFrameButton
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.model.PPt
import tw.org.pribeno.nclibrary.model.PPtTimer
import tw.org.pribeno.nclibrary.model.Program
import tw.org.pribeno.nclibrary.tool.DebugLog
import tw.org.pribeno.nclibrary.tool.ToastManager

/**
 * Some of this state is written off the main thread. The callbacks given to arcRecord run on its
 * worker thread and assign currentRecordId. The auto-hide TimerTask decrements autoHideTimerCount
 * on the timer's thread.
 */
class VodPlayer : MainBaseFragment(), IVodPlayer, View.OnClickListener {
    internal val TAG: String = javaClass.simpleName
    /**
     * Video length in milliseconds, taken from videoManager.duration() when the player reports
     * Prepared. It stays 0 until then.
     */
    private var videoDuration = 0
    private var videoSeekerPadding = 0
    internal lateinit var program: Program
    internal lateinit var videoManager: VideoManager
    /**
     * Resume position in milliseconds, read by the Prepared branch of checkState. loadRecordFinish
     * has a parameter with the same name that shadows this field, so that method uses its argument
     * instead.
     */
    internal var startOffset = 0
    /**
     * Set by whichever of checkState(Prepared) and loadRecordFinish runs second. It ensures the
     * delayed playOrPause and the resume seek are posted only once.
     */
    private var hasCompletion = false
    /**
     * True once the player has reported Prepared. loadRecordFinish checks it to decide whether it
     * may start playback itself.
     */
    private var preparedFinish = false
    /**
     * True once loadRecordFinish has run. The Prepared branch checks it to decide whether it may
     * start playback itself.
     */
    private var loadRecordFinish = false
    /**
     * The view that fills the main window. It starts as videoMainWindow and changeMainScreen swaps
     * it with imagePPt. In full screen, key handling compares against it to choose between video
     * actions and slide actions.
     */
    private var currentMainFocus: View? = null
    /**
     * The view shown in the small window, always the counterpart of currentMainFocus. It stays
     * null when slides are disabled.
     */
    private var currentMinFocus: View? = null
    /**
     * Decided once in onCreate from whether ppt is non-null. It selects the layout and gates every
     * slide control.
     */
    internal var isPPtEnabled = false
    private var ppt: PPt? = null
    internal var pptTimer: List<PPtTimer>? = null
    internal var curPPtIndex = 0
    private var fullScreen = false
    /**
     * Whether videoProgressLayout is visible. In full screen, the first D-pad press only shows the
     * bar and later presses act on playback.
     */
    private var isProgressShowing = false
    internal var autoHideProgressTimer: Timer? = null
    private var videoTimer: Timer? = null
    private lateinit var mainWindowLP: ConstraintLayout.LayoutParams
    private lateinit var minWindowLP: ConstraintLayout.LayoutParams
    private lateinit var introPresenter: IntroPresenter
    /**
     * Slide auto mode. It starts true, so prevPPT and nextPPT return at once and their buttons
     * stay disabled until autoPlayPPT flips it.
     */
    internal var auto: Boolean = true
    /**
     * True between the Seeking and SeekComplete states. backward and forward ignore presses while
     * a seek is still running.
     */
    internal var seeking = false
    /**
     * Set when an error dialog is shown, so a later loadRecordFinish does not open the progress
     * dialog on top of it.
     */
    private var errorOccurred = false
    /**
     * When true, complexControl drops every incoming command. This class only reads it.
     */
    internal var requesting = false
    private val defaultAutoHideTimerCount = 3000
    /**
     * Countdown in milliseconds for hiding the progress bar in full screen. It is reset to
     * defaultAutoHideTimerCount each time the bar is shown, and the TimerTask lowers it by 500 per
     * tick.
     */
    internal var autoHideTimerCount: Int = defaultAutoHideTimerCount //millisecond
    /**
     * Id of the open viewing record on the server. "-1" means no record is open, and Stop records
     * are sent only when it differs from that.
     */
    private var currentRecordId: String = "-1"

    companion object {
        /**
         * Builds the fragment and assigns program, ppt and pptTimer directly. program is lateinit
         * and onViewCreated reads program.title, so a fragment made any other way would fail
         * there. Passing a null ppt selects the layout without slides.
         */
        fun instance(program:Program,ppt: PPt?, pptTimer: List<PPtTimer>?): VodPlayer {
            val videoPlayer = VodPlayer()
            videoPlayer.program = program
            videoPlayer.ppt = ppt
            videoPlayer.pptTimer = pptTimer
            return videoPlayer
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter receives the initial control state in syncInitialData and every later
        // change of playing, full screen and slide auto mode.
        introPresenter = IntroPresenter(activity)
        preparedFinish = false
        loadRecordFinish = false

        // Enabling slides here, before initView runs, is what makes initView inflate the layout
        // that contains the slide views.
        if (ppt != null) {
            isPPtEnabled = true
        }

        videoSeekerPadding = resources.getDimensionPixelSize(R.dimen.videoPlayerSeekBarThumbSize)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The slide layout carries imagePPt, pptList and the slide buttons. The other layout may
        // lack them, which is why many lookups below use ?. or null checks.
        return if (isPPtEnabled) {
            inflater.inflate(R.layout.fragment_vod_player, container, false)
        } else {
            inflater.inflate(R.layout.fragment_vod_player_without_ppt, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currentMainFocus = requireView().findViewById<LinearLayout>(R.id.videoMainWindow)
        // A copy of the main anchor's layout params, so its start margin can be restored when
        // leaving full screen or swapping windows.
        mainWindowLP = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMainWindow).layoutParams)
        if (requireView().findViewById<LinearLayout>(R.id.videoMainWindow) != null)
            // The video window is raised above its siblings so the anchor views do not cover it.
            requireView().findViewById<LinearLayout>(R.id.videoMainWindow).bringToFront()


        val textTitle = requireView().findViewById<TextView>(R.id.textTitle)
        textTitle.setText(program.title)

        // Keeps the seek bar from taking focus in touch mode, so D-pad and button focus stay on
        // the controls.
        requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker)?.isFocusableInTouchMode = false

        videoManager = VideoManager(activity!!, requireView().findViewById<SurfaceView>(R.id.videoView))
        videoManager.bindSeekBar(requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker))
        // VideoManager opens program.iphoneUrl on the SurfaceView and feeds each player state back
        // into checkState. That callback drives every control update below.
        videoManager.onCreate(program.iphoneUrl) { state -> checkState(state) }

        // All transport and slide-step buttons start disabled. checkState(Prepared) enables play,
        // backward and forward, and the slide buttons stay off while auto mode is on.
        requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay)?.isEnabled = false
        requireView().findViewById<VerticalFrameButton>(R.id.buttonStop)?.isEnabled = false
        requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward)?.isEnabled = false
        requireView().findViewById<VerticalFrameButton>(R.id.buttonForward)?.isEnabled = false
        requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtPrev)?.isEnabled = false
        requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtNext)?.isEnabled = false

        setOnClickListener(this,
            //播放控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay),
            requireView().findViewById<VerticalFrameButton>(R.id.buttonStop),
            requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward),
            requireView().findViewById<VerticalFrameButton>(R.id.buttonForward),
            //音量控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeUp),
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeDown),
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeMute),
            //全屏控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonFullScreen)
        )

        if (isPPtEnabled) {
            currentMinFocus = requireView().findViewById<ImageView>(R.id.imagePPt)
            // Saved so changeMainScreen can reuse the mini window's top margin when it places the
            // small view under the title.
            minWindowLP = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMiniDisplayWindow).layoutParams)

            //PPT控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto).setOnClickListener(this)
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtPrev).setOnClickListener(this)
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtNext).setOnClickListener(this)
            requireView().findViewById<VerticalFrameButton>(R.id.buttonChangeScreen)?.setOnClickListener(this)

            val adapter = PPtAdapter(requireView().findViewById<ImageView>(R.id.imagePPt))
            if (requireView().findViewById<EpgListView>(R.id.pptList) != null) {
                requireView().findViewById<EpgListView>(R.id.pptList).setAdapter(adapter)
            }
            // ppt is non-null here because isPPtEnabled is set only when it is. The adapter builds
            // one image URL per page.
            adapter.refreshList(ppt!!)
            if (requireView().findViewById<EpgListView>(R.id.pptList) != null) {
                // Giving play focus to the first holder shows page 1 in the large slide image and
                // marks it as current.
                val holder = requireView().findViewById<EpgListView>(R.id.pptList).getViewHolderWithIndex(0) as PPtAdapter.ViewHolder?
                holder?.setPlayFocus(true)
            }

            // The slide list is made non-focusable both through the API O integer overload and the
            // boolean setters, so D-pad focus never lands on it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                requireView().findViewById<EpgListView>(R.id.pptList)?.setFocusable(View.NOT_FOCUSABLE)
            }
            requireView().findViewById<EpgListView>(R.id.pptList)?.setFocusable(false)
            requireView().findViewById<EpgListView>(R.id.pptList)?.setFocusableInTouchMode(false)
        }

        //Sync current value to IntroPresenter
        syncInitialData()

        //尝试加载历史记录
        loadLastRecord()
    }

    /**
     * Pushes the starting values to the presenter. Later changes are pushed from checkState,
     * fullScreen and autoPlayPPT.
     */
    private fun syncInitialData() {
        introPresenter.pptEnabled(isPPtEnabled)
        introPresenter.playing(false)
        introPresenter.fullScreen(fullScreen)
        introPresenter.autoPPt(auto)
    }

    /**
     * Handles every player state reported by VideoManager. Each branch looks up its views again
     * and tolerates a missing view. Playing opens a server record. Paused, Completion and stop()
     * close it, but only when currentRecordId is not "-1".
     */
    private fun checkState(state: PlayControl.PlayerState) {
        when (state) {
            PlayControl.PlayerState.Prepared -> {
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).requestFocus()
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonForward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonForward).isEnabled = true
                }

                // Once the record has also loaded, preparation is complete and playback can begin.
                preparedFinish = true
                // Duration becomes the seek bar maximum, so seek bar progress is measured in
                // milliseconds.
                videoDuration = videoManager.duration()
                if (requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker) != null) {
                    requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker).max = videoDuration
                }
                if (requireView().findViewById<TextView>(R.id.textVideoProgress) != null) {
                    requireView().findViewById<TextView>(R.id.textVideoProgress).text = getTimeStringFromMillis(0)
                }
                if (requireView().findViewById<TextView>(R.id.textVideoDuration) != null) {
                    requireView().findViewById<TextView>(R.id.textVideoDuration).text = "/" + getTimeStringFromMillis(videoDuration)
                }

                // The record arrived first, so this branch starts playback. Otherwise
                // loadRecordFinish will do it when it runs.
                if (loadRecordFinish && !hasCompletion) {
                    hasCompletion = true
                    DebugLog.i(TAG, "loadRecordFinish? $loadRecordFinish")

                    activity?.let {
                        dismissDialog()
                        // If the fragment has already been destroyed, nothing is posted.
                        if (videoManager.isDestroyed()) return

                        // The start is posted through the activity's seek bar view, so it happens
                        // only if that view is found.
                        it.findViewById<AppCompatSeekBar>(R.id.videoSeeker)?.postDelayed({
                            playOrPause()
                            // The resume seek needs at least 5 seconds left to play. Example: with
                            // a 60000 ms video, an offset of 58000 gives 63000, which is not below
                            // 60000, so playback starts from 0. An offset of 30000 seeks to 30000.
                            if (startOffset > 0 && startOffset + 5000 < videoDuration)
                                videoManager.seek(startOffset)
                        }, 1000)
                    }
                }
            }
            PlayControl.PlayerState.Playing -> {
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setText(getStringRes(R.string.button_video_player_pause))
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setDrawableRes(R.drawable.ic_vod_control_video_pause)
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonStop) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonStop).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonForward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonForward).isEnabled = true
                }

                // Every transition into Playing opens a new record at the current position. The
                // server's returned id replaces currentRecordId, or "-1" if the body has no id.
                introPresenter.playing(true)

                arcRecord(ArcRecordType.Start, videoManager.currentPosition()) { recordId ->
                    currentRecordId = recordId
                }
            }
            PlayControl.PlayerState.Paused -> {
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).isEnabled = true
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setText(getStringRes(R.string.button_video_player_play))
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setDrawableRes(R.drawable.ic_vod_control_video_play)
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonStop) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonStop).isEnabled = true
                }

                introPresenter.playing(false)

                // Closes the open record at the pause position. The id returned for the stop
                // replaces currentRecordId.
                if (currentRecordId != "-1") {
                    arcRecord(
                        ArcRecordType.Stop,
                        videoManager.currentPosition(),
                        currentRecordId
                    ) { recordId ->
                        currentRecordId = recordId
                    }
                }
            }
            PlayControl.PlayerState.Stopped -> {
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setText(getStringRes(R.string.button_video_player_play))
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setDrawableRes(R.drawable.ic_vod_control_video_play)
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonStop) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonStop).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonForward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonForward).isEnabled = false
                }
                // Both Stopped and Completion rewind the seek bar to 0 and disable play. Playback
                // cannot restart from these states through the controls.
                if (requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker) != null) {
                    requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker).progress = 0
                }

                introPresenter.playing(false)
            }
            PlayControl.PlayerState.Seeking -> {
                // Set here and cleared on SeekComplete. backward and forward check this flag.
                seeking = true
            }
            PlayControl.PlayerState.SeekComplete -> {
                seeking = false

                if (requireView().findViewById<TextView>(R.id.textVideoProgress) != null) {
                    // The progress label is refreshed right after a seek, rather than waiting for
                    // the next PlayTask tick.
                    requireView().findViewById<TextView>(R.id.textVideoProgress).text = getTimeStringFromMillis(videoManager.currentPosition())
                }
            }
            PlayControl.PlayerState.Completion -> {
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setText(getStringRes(R.string.button_video_player_play))
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay).setDrawableRes(R.drawable.ic_vod_control_video_play)
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonStop) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonStop).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward).isEnabled = false
                }
                if (requireView().findViewById<VerticalFrameButton>(R.id.buttonForward) != null) {
                    requireView().findViewById<VerticalFrameButton>(R.id.buttonForward).isEnabled = false
                }
                if (requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker) != null) {
                    requireView().findViewById<AppCompatSeekBar>(R.id.videoSeeker).progress = 0
                }

                introPresenter.playing(false)

                // A finished video closes its record at position 0, not at the video's end.
                if (currentRecordId != "-1") {
                    arcRecord(ArcRecordType.Stop, 0, currentRecordId) { recordId ->
                        currentRecordId = recordId
                    }
                }
            }
            PlayControl.PlayerState.Error -> {
                // The error dialog is shown in every case except MEDIA_ERROR_UNKNOWN combined with
                // the one extra value tested below. A null error object also shows it.
                var showError = false
                val error = videoManager.errorMessage()
                val errorCode = error?.what

                errorCode?.let {
                    if (errorCode == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        if (error.extra != -19) {
                            showError = true
                        }
                    } else if (errorCode == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        showError = true
                    } else {
                        showError = true
                    }
                } ?: run {
                    showError = true
                }

                if (showError) {
                    errorOccurred = true
                    // Dismissing the dialog backs out of the screen, and errorOccurred suppresses
                    // the progress dialog in loadRecordFinish.
                    showMessageDialog(getStringRes(R.string.message_video_player_paring_failed), action = {
                        activity?.onBackPressed()
                    })
                }
            }

            else -> {
            }
        }
    }

    /**
     * Converts milliseconds to a clock string, dropping leading units that are zero. Example:
     * 3725000 ms is 3725 s, which gives hour 1, minute 2, second 5, shown as "01:02:05". 90061000
     * ms gives day 1, hour 25 % 24 = 1, minute 1, second 1, shown as "01:01:01:01". Under one
     * hour, only "mm:ss" is shown.
     */
    fun getTimeStringFromMillis(millis:Int): String {
        val seconds = millis / 1000
        val daySeconds = 60 * 60 * 24
        val hourSeconds = 60 * 60
        val day = seconds / daySeconds
        val hour = seconds / hourSeconds % 24
        val minute = seconds / 60 % 60
        val second = seconds % 60
        return if (day > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d:%02d", day, hour, minute, second)
        } else if (hour > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minute, second)
        }
    }

    /**
     * Looks up the saved playback record for this program on a worker thread; LoadLastRecordTask
     * asks whether to resume and ends in loadRecordFinish().
     */
    private fun loadLastRecord() {
        thread(block = LoadLastRecordTask(this))
    }

    /**
     * Sends a Start or Stop record on a new thread. The position is sent in whole seconds, so
     * 65432 ms becomes "65". On success, action receives the "id" field, or "-1" if the field is
     * missing or the body is not JSON. On failure, action is not called and the error is only
     * logged. action runs on the worker thread.
     */
    private fun arcRecord(recordType: ArcRecordType, currentPosition: Int, recordId: String = "-1", action: (String) -> Unit = {}) {
        thread {
            val response = APIHelper.instance().arcRecord(recordType, program.pid, (currentPosition / 1000).toString(), recordId)
            when {
                response.success -> {
                    try {
                        val idResponse = JSONObject(response.body)
                        val id = idResponse.optString("id", "-1")
                        action(id)
                    } catch (e: JSONException) {
                        action("-1")
                    }
                }
                // Logging needs the activity's TAG, so failures that arrive after the fragment is
                // detached are dropped silently.
                activity != null -> {
                    DebugLog.e(activity!!.TAG, getStringRes(R.string.message_response_failed) + ": " + response.errorBody)
                }
            }
        }
    }

    /**
     * Called when the saved record has been looked up, with the position in milliseconds to resume
     * from. If the player is already prepared, this call starts playback. Otherwise it shows a
     * progress dialog and leaves the start to checkState(Prepared). Either way, loadRecordFinish
     * is set at the end.
     */
    fun loadRecordFinish(startOffset: Int = 0) {
        DebugLog.i(TAG, "loadRecordFinish-startOffset= $startOffset")
        if (preparedFinish && !hasCompletion) {
            DebugLog.i(TAG, "preparedFinish? $preparedFinish")
            hasCompletion = true
            activity?.let {
                dismissDialog()
                if (videoManager.isDestroyed()) {
                    DebugLog.i(it.TAG,"loadRecordFinish=>videoManager.isDestroyed")
                    return
                }
                // The start runs one second later on the UI thread. playOrPause checks isDestroyed
                // again in case the fragment goes away during that delay.
                requireActivity().findViewById<AppCompatSeekBar>(R.id.videoSeeker)?.postDelayed({
                    playOrPause()
                    // Same 5-second rule as the Prepared branch, but using the parameter rather
                    // than the field.
                    if (startOffset > 0 && startOffset + 5000 < videoDuration)
                        videoManager.seek(startOffset)
                }, 1000)
            }
        } else if (!errorOccurred){
            // The player is still preparing, so a progress dialog covers the wait. dismissDialog
            // in checkState(Prepared) closes it.
            showProgressDialog(getStringRes(R.string.message_video_player_paring))
        }
        // Set even when playback was started here, so that checkState(Prepared) sees both
        // conditions met. hasCompletion stops it from starting a second time.
        loadRecordFinish = true
    }

    /**
     * Handles D-pad keys only in full screen and only on key release. When the progress bar is
     * hidden, any listed key just shows it. Once it is showing, left and right seek the video or
     * step slides, up and down change volume, and the centre keys play or pause or toggle slide
     * auto mode, depending on which view is currently the main window.
     */
    override fun dispatchKeyEvent(event: KeyEvent?) {
        if (!fullScreen)
            return

        if (event?.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!isProgressShowing)
                        setProgressControlVisible(true)
                    else if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
                        backward()
                    } else if (currentMainFocus == requireView().findViewById<ImageView>(R.id.imagePPt)) {
                        prevPPT()
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!isProgressShowing)
                        setProgressControlVisible(true)
                    else if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
                        forward()
                    } else if (currentMainFocus == requireView().findViewById<ImageView>(R.id.imagePPt)) {
                        nextPPT()
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!isProgressShowing)
                        setProgressControlVisible(true)
                    else if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
                        volumeUp()
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!isProgressShowing)
                        setProgressControlVisible(true)
                    else if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
                        volumeDown()
                    }
                }
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (!isProgressShowing)
                        setProgressControlVisible(true)
                    else if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
                        playOrPause()
                    } else if (currentMainFocus == requireView().findViewById<ImageView>(R.id.imagePPt)) {
                        autoPlayPPT()
                    }
                }
            }
        }
    }

    /**
     * Runs string commands on the UI thread. Playback commands always apply. Slide commands apply
     * only when slides are enabled, and any unrecognised command is ignored. While requesting is
     * true, nothing runs.
     */
    override fun complexControl(controlEvents: String) {
        if (requesting)
            return

        runOnUiThread {
            when (controlEvents) {
                Command.play.command -> playOrPause()
                Command.stop.command -> stop()
                Command.backward.command -> backward()
                Command.forward.command -> forward()
                Command.mute.command -> volumeMute()
                Command.fullScreen.command -> fullScreen()
            }

            if (isPPtEnabled) {
                when (controlEvents) {
                    Command.autoPPT.command -> autoPlayPPT()
                    Command.prevPPT.command -> prevPPT()
                    Command.nextPPT.command -> nextPPT()
                    Command.changeFocus.command -> changeMainScreen()
                }
            }
        }
    }

    /**
     * In full screen, the first back press hides the progress bar and the second leaves full
     * screen. Only in windowed mode does back reach the base fragment.
     */
    override fun onBackPressed(): Boolean {
        if (fullScreen) {
            if (isProgressShowing) {
                setProgressControlVisible(false)
                return true
            } else {
                fullScreen()
                return true
            }
        }
        return super.onBackPressed()
    }

    /**
     * Leaving the screen pauses a playing video. The resulting Paused state closes the open server
     * record.
     */
    override fun onStop() {
        super.onStop()
        if (videoManager.playerState() == PlayControl.PlayerState.Playing) {
            playOrPause()
        }
    }

    /**
     * The timers are cancelled and the player released before super. playOrPause() returns
     * early once the manager is destroyed, so a delayed start posted earlier does not play.
     */
    override fun onDestroy() {
        videoTimer?.cancel()
        autoHideProgressTimer?.cancel()
        videoManager.onDestroy()
        Log.d(TAG, "Video Player Destroy")
        super.onDestroy()
    }

    /**
     * Compares the clicked view against fresh lookups of each button. Buttons missing from the
     * layout come back null and never match.
     */
    override fun onClick(v: View?) {
        when (v) {
            //播放控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPlay) -> playOrPause()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonStop) -> stop()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward) -> backward()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonForward) -> forward()
            //音量控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeUp) -> volumeUp()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeDown) -> volumeDown()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonVolumeMute) -> volumeMute()
            //全屏控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonFullScreen) -> fullScreen()
            //PPT控制
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto) -> autoPlayPPT()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtPrev) -> prevPPT()
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtNext) -> nextPPT()

            requireView().findViewById<VerticalFrameButton>(R.id.buttonChangeScreen) -> changeMainScreen()
        }
    }

    /**
     * Chooses between pause and play from the player's own state. Any state other than Playing
     * leads to play().
     */
    override fun playOrPause() {
        DebugLog.i(TAG,"playPause")
        if (videoManager.isDestroyed()) {
            return
        }

        if (videoManager.playerState() != PlayControl.PlayerState.Playing) {
            play()
        } else {
            pause()
        }
    }

    /**
     * Starts playback and replaces any running progress timer. At most one PlayTask is ever
     * scheduled; it runs on a daemon timer every 1000 ms, starting at once.
     */
    private fun play() {
        if (checkBusy())
            return

        if (fullScreen) {
            ToastManager.toastPretty(activity!!, getStringRes(R.string.message_video_player_playing))
        }

        videoManager.play()

        // The old timer is cancelled before the new one is made. Without this, two PlayTasks would
        // run side by side.
        videoTimer?.let {
            it.cancel()
            it.purge()
        }

        videoTimer = Timer(true)
        videoTimer!!.schedule(PlayTask(this), 0, 1000)
    }

    /**
     * The progress timer is stopped and dropped before pausing, so no PlayTask tick runs against a
     * paused player. play() will schedule a new one.
     */
    private fun pause() {
        if (checkBusy())
            return

        if (fullScreen) {
            ToastManager.toastPretty(activity!!, getStringRes(R.string.message_video_player_pausing))
        }

        videoTimer?.let {
            it.cancel()
            it.purge()
        }
        videoTimer = null

        videoManager.pause()
    }

    /**
     * Stops playback and closes the open record. If the player never prepared, only the timer is
     * cleared.
     */
    override fun stop() {
        if (checkBusy())
            return

        videoTimer?.let {
            it.cancel()
            it.purge()
        }
        videoTimer = null

        if (videoManager.prepared()) {
            // The position is read before stopping, so the Stop record carries the point playback
            // reached.
            val lastPosition = videoManager.currentPosition()
            videoManager.stop()
            if (currentRecordId != "-1") {
                arcRecord(ArcRecordType.Stop, lastPosition, currentRecordId) {
                    currentRecordId = it
                }
            }
        }

    }

    override fun backward() {
        if (checkBusy())
            return

        // The button's enabled state doubles as the guard for remote and key input. checkState
        // turns it off on Stopped and Completion.
        if (!requireView().findViewById<VerticalFrameButton>(R.id.buttonBackward).isEnabled)
            return

        // Presses that arrive while a seek is in progress are dropped.
        if (seeking)
            return

        if (videoManager.prepared())
            videoManager.backward()
    }

    override fun forward() {
        if (checkBusy())
            return

        // Same guards as backward: the button must be enabled, no seek may be running, and the
        // player must be prepared.
        if (!requireView().findViewById<VerticalFrameButton>(R.id.buttonForward).isEnabled)
            return

        if (seeking)
            return

        if (videoManager.prepared())
            videoManager.forward()
    }

    override fun volumeUp() {
        if (checkBusy())
            return

        // Key injection must not run on the main thread
        thread {
            // Sends a system volume-up key press, so the platform changes the volume as if the
            // hardware key were pressed.
            Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP)
        }
    }

    override fun volumeDown() {
        if (checkBusy())
            return

        thread {
            // Same key injection as volumeUp, using the volume-down key.
            Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN)
        }
    }

    override fun volumeMute() {
        if (checkBusy())
            return

        // Sets the music stream volume to 0, showing the system volume UI and playing the feedback
        // sound.
        val audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_PLAY_SOUND)
    }

    /**
     * Toggles full screen. Entering makes the main view display-sized, hides every other child of
     * rootConstraintLayout, and hides the progress bar. Leaving resizes the main view from
     * anchorMainWindow, reattaches its constraints, shows all children again, and shows the bar
     * without auto-hide. The new flag is pushed to the presenter at the end.
     */
    override fun fullScreen() {
        if (checkBusy())
            return

        fullScreen = !fullScreen

        if (fullScreen) {
            requireView().findViewById<FrameLayout>(R.id.root)?.setBackgroundColor(Color.BLACK)

            if (isPPtEnabled) {
                requireView().findViewById<VerticalFrameButton>(R.id.buttonChangeScreen)?.visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.anchorMiniDisplayWindow)?.visibility = View.INVISIBLE
            }

            if (currentMainFocus != null) {
                val metrics = activity!!.resources.displayMetrics
                // The main view takes the full display size in pixels and is raised above the
                // hidden siblings.
                currentMainFocus!!.layoutParams = ConstraintLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels)
            }
            if (currentMainFocus != null)
                currentMainFocus!!.bringToFront()

            // Hides every child except the main view, including the small window and the controls.
            setViewsEnableInFullScreen(false)
            setProgressControlVisible(false)
        } else {
            requireView().findViewById<FrameLayout>(R.id.root)?.setBackgroundColor(Color.TRANSPARENT)
            requireView().findViewById<LinearLayout>(R.id.layoutControl)?.visibility = View.VISIBLE
            requireView().findViewById<VerticalFrameButton>(R.id.buttonFullScreen)?.visibility = View.VISIBLE

            if (isPPtEnabled) {
                requireView().findViewById<VerticalFrameButton>(R.id.buttonChangeScreen)?.visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.anchorMiniDisplayWindow)?.visibility = View.VISIBLE
            }

            if (currentMainFocus != null)
                // The size is taken from the anchor's current measured width and height, which are
                // valid only after layout.
                currentMainFocus!!.layoutParams = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMainWindow).width, requireView().findViewById<View>(R.id.anchorMainWindow).height)

            requireView().findViewById<ConstraintLayout>(R.id.rootConstraintLayout)?.let {
                val constraintSet = ConstraintSet()
                constraintSet.clone(it)

                // With slides, the main view is pinned to the anchor's top-start corner using the
                // saved start margin. Without slides, it is centred horizontally below the title.
                if (isPPtEnabled) {
                    if (currentMainFocus != null) {
                        constraintSet.connect(currentMainFocus!!.id, ConstraintSet.START, R.id.anchorMainWindow, ConstraintSet.START)
                        constraintSet.connect(currentMainFocus!!.id, ConstraintSet.TOP, R.id.anchorMainWindow, ConstraintSet.TOP)
                        constraintSet.clear(currentMainFocus!!.id, ConstraintSet.END)
                        constraintSet.clear(currentMainFocus!!.id, ConstraintSet.BOTTOM)
                        constraintSet.setMargin(currentMainFocus!!.id, ConstraintSet.START, mainWindowLP.marginStart)
                    }
                } else {
                    if (currentMainFocus != null) {
                        constraintSet.connect(currentMainFocus!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                        constraintSet.connect(currentMainFocus!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                        constraintSet.connect(currentMainFocus!!.id, ConstraintSet.TOP, R.id.textTitle, ConstraintSet.BOTTOM)
                        constraintSet.clear(currentMainFocus!!.id, ConstraintSet.BOTTOM)
                    }
                }

                constraintSet.applyTo(it)
            }

            setViewsEnableInFullScreen(true)
            // fullScreen is already false at this point, so setProgressControlVisible cancels the
            // auto-hide timer and the bar stays visible.
            setProgressControlVisible(true)
        }

        //Sync 'fullScreen' to IntroPresenter
        introPresenter.fullScreen(fullScreen)
    }

    /**
     * With autoHide true, resets the countdown to 3000 ms and creates the timer if none is
     * running. Calling it again only resets the count, which extends the delay. Ticks run at 0,
     * 500 and so on up to 2500 ms; the sixth tick brings the count to 0 and hides the bar on the
     * UI thread. With autoHide false, the timer is cancelled and cleared.
     */
    private fun autoHideProgressControl(autoHide: Boolean = true) {
        val timerPeriod = 500L
        if (autoHide) {
            autoHideTimerCount = defaultAutoHideTimerCount
            if (autoHideProgressTimer == null) {
                autoHideProgressTimer = Timer(true)
                autoHideProgressTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the timer thread. Hiding the bar calls
                        // autoHideProgressControl(false), which cancels this timer.
                        autoHideTimerCount -= timerPeriod.toInt()
                        if (autoHideTimerCount <= 0) {
                            activity?.runOnUiThread {
                                setProgressControlVisible(false)
                            }
                        }
                    }
                }, 0, timerPeriod)
            }
        } else {
            autoHideProgressTimer?.let {
                it.cancel()
                it.purge()
            }
            autoHideProgressTimer = null
        }
    }

    /**
     * The single place that sets isProgressShowing. Every show or hide also starts or stops the
     * auto-hide timer.
     */
    private fun setProgressControlVisible(visible: Boolean) {
        isProgressShowing = visible
        if (visible) {
            requireView().findViewById<LinearLayout>(R.id.videoProgressLayout).visibility = View.VISIBLE
            // In full screen, showing the bar starts its auto-hide countdown; windowed, it stays.
            autoHideProgressControl(fullScreen)
        } else {
            requireView().findViewById<LinearLayout>(R.id.videoProgressLayout).visibility = View.GONE
            autoHideProgressControl(false)
        }
    }

    /**
     * Sets visibility for every direct child of rootConstraintLayout except the current main view.
     * Passing true makes them all visible, including the small window.
     */
    private fun setViewsEnableInFullScreen(enable: Boolean) {
        val rootConstraintLayout = requireView().findViewById<ConstraintLayout>(R.id.rootConstraintLayout)
        rootConstraintLayout?.let {
            val rootConstraintLayoutCount = it.childCount
            for (i in 0 until rootConstraintLayoutCount) {
                val view = it.getChildAt(i)
                if (view != currentMainFocus) {
                    view.visibility = if (enable) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    /**
     * Toggles slide auto mode. In auto mode, the step buttons are disabled and the toggle button
     * offers manual mode; in manual mode, the reverse. A toast confirms the change in full screen,
     * and the new mode is pushed to the presenter.
     */
    override fun autoPlayPPT() {
        if (checkBusy())
            return

        auto = !auto
        if (auto) {
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtPrev)?.isEnabled = false
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtNext)?.isEnabled = false
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto)?.setText(getStringRes(R.string.button_video_player_ppt_manual))
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto)?.setDrawableRes(R.drawable.ic_vod_control_ppt_manual)

            if (fullScreen) {
                ToastManager.toastPretty(activity!!, getStringRes(R.string.message_video_player_ppt_manual))
            }
        } else {
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtPrev)?.isEnabled = true
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtNext)?.isEnabled = true
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto)?.setText(getStringRes(R.string.button_video_player_ppt_auto))
            requireView().findViewById<VerticalFrameButton>(R.id.buttonPPtAuto)?.setDrawableRes(R.drawable.ic_vod_control_ppt_auto)

            if (fullScreen) {
                ToastManager.toastPretty(activity!!, getStringRes(R.string.message_video_player_ppt_auto))
            }
        }

        //Sync 'auto' to IntroPresenter
        introPresenter.autoPPt(auto)
    }

    /**
     * Steps to the previous slide, in manual mode only. Example: with currentPlayIndex 0, the
     * index becomes -1 and nothing happens. With 3, the holder at 2 gets play focus, which updates
     * the large image and currentPlayIndex.
     */
    override fun prevPPT() {
        if (checkBusy())
            return

        if (auto)
            return

        // The current index comes from the adapter, which setPlayFocus keeps up to date.
        val index = (requireView().findViewById<EpgListView>(R.id.pptList)?.adapter() as PPtAdapter).currentPlayIndex - 1
        if (index >= 0) {
            var holder:PPtAdapter.ViewHolder? = null
            if(requireView().findViewById<EpgListView>(R.id.pptList) != null) {
                holder = requireView().findViewById<EpgListView>(R.id.pptList)
                    .getViewHolderWithIndex(index) as PPtAdapter.ViewHolder?
            }
            holder?.setPlayFocus(true)
        }
    }

    /**
     * Steps to the next slide, in manual mode only. The index must stay below the page count.
     * Example: with 10 pages and currentPlayIndex 9, index 10 is rejected.
     */
    override fun nextPPT() {
        if (checkBusy())
            return

        if (auto)
            return

        val index = (requireView().findViewById<EpgListView>(R.id.pptList)?.adapter() as PPtAdapter).currentPlayIndex + 1
        if (index < requireView().findViewById<EpgListView>(R.id.pptList)?.adapter()!!.getItemCount()) {
            var holder:PPtAdapter.ViewHolder? = null
            if(requireView().findViewById<EpgListView>(R.id.pptList) != null) {
                holder = requireView().findViewById<EpgListView>(R.id.pptList)
                    .getViewHolderWithIndex(index) as PPtAdapter.ViewHolder?
            }
            holder?.setPlayFocus(true)
        }
    }

    /**
     * Swaps which view fills the main window, between the video and the slide image. If the
     * current main view is neither of them, nothing is swapped but the layout is still reapplied.
     * The main view is raised at the end so it draws above the small one.
     */
    override fun changeMainScreen() {
        if (checkBusy())
            return

        if (currentMainFocus == requireView().findViewById<LinearLayout>(R.id.videoMainWindow)) {
            currentMainFocus = requireView().findViewById<ImageView>(R.id.imagePPt)
            currentMinFocus = requireView().findViewById<LinearLayout>(R.id.videoMainWindow)
        } else if (currentMainFocus == requireView().findViewById<ImageView>(R.id.imagePPt)) {
            currentMainFocus = requireView().findViewById<LinearLayout>(R.id.videoMainWindow)
            currentMinFocus = requireView().findViewById<ImageView>(R.id.imagePPt)
        }

        // In full screen, only the main view is shown. It takes the display size, while the hidden
        // small view is still sized and constrained under the title so it is ready when full
        // screen ends.
        if (fullScreen) {
            currentMainFocus?.visibility = View.VISIBLE
            currentMinFocus?.visibility = View.INVISIBLE

            if (currentMainFocus != null) {
                val metrics = activity!!.resources.displayMetrics
                currentMainFocus!!.layoutParams = ConstraintLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels)
            }

            if (currentMinFocus != null)
                currentMinFocus!!.layoutParams = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMiniDisplayWindow).width, requireView().findViewById<View>(R.id.anchorMiniDisplayWindow).height)

            requireView().findViewById<ConstraintLayout>(R.id.rootConstraintLayout)?.let {
                val constraintSet = ConstraintSet()
                constraintSet.clone(it)

                if (currentMinFocus != null) {
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.START, R.id.textTitle, ConstraintSet.START)
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.TOP, R.id.textTitle, ConstraintSet.BOTTOM)
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.END, R.id.textTitle, ConstraintSet.END)
                    constraintSet.clear(currentMinFocus!!.id, ConstraintSet.BOTTOM)
                    constraintSet.setMargin(currentMinFocus!!.id, ConstraintSet.TOP, minWindowLP.topMargin)
                }

                constraintSet.applyTo(it)
            }
        } else {
            // In windowed mode, both views return to their anchor sizes. The main view is pinned
            // to the main anchor, and the small view is centred under the title with the saved top
            // margin.
            if (currentMainFocus != null)
                currentMainFocus!!.layoutParams = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMainWindow).width, requireView().findViewById<View>(R.id.anchorMainWindow).height)

            if (currentMinFocus != null)
                currentMinFocus!!.layoutParams = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.anchorMiniDisplayWindow).width, requireView().findViewById<View>(R.id.anchorMiniDisplayWindow).height)

            requireView().findViewById<ConstraintLayout>(R.id.rootConstraintLayout)?.let {
                val constraintSet = ConstraintSet()
                constraintSet.clone(it)

                if (currentMainFocus != null) {
                    constraintSet.connect(currentMainFocus!!.id, ConstraintSet.START, R.id.anchorMainWindow, ConstraintSet.START)
                    constraintSet.connect(currentMainFocus!!.id, ConstraintSet.TOP, R.id.anchorMainWindow, ConstraintSet.TOP)
                    constraintSet.clear(currentMainFocus!!.id, ConstraintSet.END)
                    constraintSet.clear(currentMainFocus!!.id, ConstraintSet.BOTTOM)
                    constraintSet.setMargin(currentMainFocus!!.id, ConstraintSet.START, mainWindowLP.marginStart)
                }

                if (currentMinFocus != null) {
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.START, R.id.textTitle, ConstraintSet.START)
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.TOP, R.id.textTitle, ConstraintSet.BOTTOM)
                    constraintSet.connect(currentMinFocus!!.id, ConstraintSet.END, R.id.textTitle, ConstraintSet.END)
                    constraintSet.clear(currentMinFocus!!.id, ConstraintSet.BOTTOM)
                    constraintSet.setMargin(currentMinFocus!!.id, ConstraintSet.TOP, minWindowLP.topMargin)
                }

                constraintSet.applyTo(it)
            }
        }

        //确保currentMainFocus永远在最上层
        if (currentMainFocus != null)
            currentMainFocus!!.bringToFront()
    }

    /**
     * Supplies one item per slide page and loads the chosen page into pptImageView. focusedView
     * and currentPlayIndex record the highlighted item, and only setPlayFocus changes them.
     */
    inner class PPtAdapter(val pptImageView: ImageView) : EpgListView.Adapter<PPtAdapter.ViewHolder>() {
        private var pptList: ArrayList<String> = ArrayList()
        private var focusedView: ViewHolder? = null
        /**
         * Index of the page shown in the large image. It starts at 0 to match the first holder,
         * which is focused in onViewCreated.
         */
        var currentPlayIndex: Int = 0

        /**
         * Builds the page URLs by stripping a ".pdf", ".pptx" or ".ppt" suffix and appending
         * "-page.jpg" with pages counted from 0. Example: "talk.pptx" with totalPage 2 gives
         * "talk-0.jpg" and "talk-1.jpg". A totalPage of 0 leaves the list empty.
         */
        fun refreshList(ppt: PPt) {
            pptList.clear()

            for (i in 0 until ppt.totalPage) {
                val url = "${ppt.pptUrl.removeSuffix(".pdf").removeSuffix(".pptx").removeSuffix(".ppt")}-$i.jpg"
                pptList.add(url)
            }

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): ViewHolder {
            val view = inflater.inflate(R.layout.recycler_item_ppt, container, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return pptList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pptInfo = pptList[position]

            // The label is 1-based, while URLs and indexes are 0-based.
            holder.textTitle.text = (position + 1).toString()
            // The thumbnail is sized to the item image's current width and height.
            Glide.with(activity!!)
                .load(pptInfo)
                .apply(RequestOptions().fitCenter().override(holder.imagePPt.width, holder.imagePPt.height))
                .into(holder.imagePPt)
            // Tapping a thumbnail focuses it in the same way prevPPT and nextPPT do.
            holder.itemView.setOnClickListener {
                holder.setPlayFocus(true)
            }
        }

        inner class ViewHolder(itemView: View) : EpgListView.ViewHolder(itemView) {
            val imagePPt: ImageView = itemView.findViewById(R.id.imagePPt)
            val textTitle: TextView = itemView.findViewById(R.id.textTitle)

            /**
             * With focus true, this highlights the item, loads its page into the large image,
             * scrolls it into view and makes it current. With focus false, it only removes the
             * highlight. Any previously focused holder is then unfocused, so at most one item
             * stays highlighted.
             */
            fun setPlayFocus(focus: Boolean) {
                if (focus) {
                    itemView.setPadding(5, 5, 5, 5)
                    val itemInfo = pptList[position]
                    activity?.run {
                        // The large page bypasses the memory and disk caches and loads at original
                        // size, fading in over 300 ms.
                        Glide.with(this)
                            .load(itemInfo)
                            .transition(DrawableTransitionOptions.withCrossFade(300))
                            .apply(RequestOptions().fitCenter().override(Target.SIZE_ORIGINAL).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(pptImageView)
                    }
                    itemView.setBackgroundColor(Color.YELLOW)

                    // The direction is computed before currentPlayIndex changes. Moving from 3 to
                    // 4 gives +1, which aligns the item's right edge. Moving from 4 to 3 gives -1,
                    // which aligns its left edge. Re-focusing the same item gives 0 and takes the
                    // left-edge path.
                    scrollToViewHolder(this, position - currentPlayIndex)

                    currentPlayIndex = position
                } else {
                    itemView.setPadding(0, 0, 0, 0)
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                }

                //更新Focus View
                if (focusedView != this) {
                    // The recursive call passes false, so it only clears the old highlight and
                    // does not recurse further.
                    focusedView?.setPlayFocus(false)
                    this@PPtAdapter.focusedView = this
                }
            }

            //滾動到當前ViewHolder的位置
            fun scrollToViewHolder(viewHolder: ViewHolder, direction: Int) {
                // parentScroller must be set by the time any item gains focus, because the !!
                // below throws otherwise.
                val targetView = viewHolder.itemView
                val targetScroller = viewHolder.parentScroller!!

                //当前View可视，无需处理
                if (targetView.left > targetScroller.scrollX && targetView.right < targetScroller.scrollX + targetScroller.width) {
                    return
                }

                // Reached when the item is not strictly inside the viewport. An item exactly
                // touching either edge counts as outside and gets scrolled.
                val viewStart = viewHolder.itemView.left
                val viewEnd = viewHolder.itemView.right

                // Example: with a viewport width of 1000 and an item at left 900, right 1100,
                // moving forward scrolls to 100, which puts the item's right edge at the viewport
                // end. Moving back scrolls so the item's left edge is at the start.
                if (direction > 0) {
                    targetScroller.smoothScrollTo(viewEnd - targetScroller.width, 0)
                } else {
                    targetScroller.smoothScrollTo(viewStart, 0)
                }
            }
        }
    }
}
