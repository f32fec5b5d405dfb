/*
 * Wraps one MediaPlayer that draws onto a SurfaceView, prepares the stored video path
 * asynchronously, and reports play states to an optional listener. The constructor registers this
 * object for every player callback and for the surface holder's callback. When the surface is
 * created, it binds the display and, half a second later, prepares the path given by setVideoPath
 * if the player is not prepared yet. Callers then drive start, pause, seek and stop, while the
 * player callbacks move playerState through stateChange. Stop and completion reset the player and
 * schedule another prepare of the same path. requestQuit releases the player, after which prepare
 * does nothing.
 */
package tw.org.pribeno.nclibrary.fragments.vod;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Map;

import tw.org.pribeno.nclibrary.tool.DebugLog;

public class PlayControl implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Last non-zero video size reported by the player, applied to the surface as its fixed size.
     */
    private int                      mVideoWidth, mVideoHeight;
    private MediaPlayer mMediaPlayer;
    /**
     * Last state sent to the listener; starts as Stopped.
     */
    private PlayerState              playerState = PlayerState.Stopped;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Whether playback is wanted, which onSeekComplete uses to decide between resuming and staying
     * paused; volatile so writes are seen across threads.
     */
    private volatile boolean playing = false;
    /**
     * True from onPrepared until reset; start, pause, seek and stop only touch the player while it
     * is set.
     */
    private volatile boolean mPrepared = false;
    /**
     * Makes setDisplay run once per surface lifetime; surfaceDestroyed clears it.
     */
    private volatile boolean mDisplaySetup = false;
    private Context mContext;
    private String            videoPath;
    /**
     * Sent as request headers together with the data source in prepare.
     */
    private Map<String, String> cookieHeaders;
    private OnPlayStateChangeListener mOnPlayStateChangeListener;
    private OnBufferedListener        mOnBufferedListener;
    /**
     * Null until the first onError and never cleared afterwards.
     */
    private ErrorMessage              errorMessage        = null;

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    /**
     * Only stores the path, which prepare reads later, so it must be set before the surface's
     * delayed prepare runs.
     */
    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    public class ErrorMessage {
        public int what;
        public int extra;

        ErrorMessage(int what, int extra) {
            this.what = what;
            this.extra = extra;
        }
    }

    public enum PlayerState {Prepared, Playing, Paused, Stopped, Completion, Seeking, SeekComplete, Error};

    public interface OnPlayStateChangeListener {
        void onStateChange(PlayerState state);
    }

    public interface OnBufferedListener {
        void buffered(int percent);
    }

    public void setOnPlayStateChange(OnPlayStateChangeListener onPlayStateChangeListener) {
        this.mOnPlayStateChangeListener = onPlayStateChangeListener;
    }

    public void setOnBufferedListener(OnBufferedListener onBufferedListener) {
        this.mOnBufferedListener = onBufferedListener;
    }


    /**
     * All player listeners are registered before any prepare can run, so no early callback is
     * missed.
     */
    public PlayControl(Context context, Map<String, String> headers, SurfaceView surface) {
        this.mSurfaceHolder = surface.getHolder();
        this.mContext = context;
        this.cookieHeaders = headers;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mSurfaceHolder.addCallback(this);
    }

    public void requestQuit() {
        releaseMediaPlayer();
    }

    /**
     * When not prepared, this only starts preparation; onPrepared does not start playback, so
     * start must be called again after Prepared is reported. A failure is printed and the state is
     * left unchanged.
     */
    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
            this.playing = true;
            stateChange(PlayerState.Playing);
        } else {
            try {
                prepare(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paused is reported even when the player is not prepared, although then neither the player
     * nor the playing flag is touched.
     */
    public void pause() {
        if (mPrepared) {
            this.playing = false;
            mMediaPlayer.pause();
        }
        stateChange(PlayerState.Paused);
    }

    public void stop() {
        // The listener sees Stopped before reset stops the player and schedules the next prepare.
        stateChange(PlayerState.Stopped);
        this.playing = false;
        if (mPrepared) {
            reset();
        }
    }

    public void seek(int milliSeconds) {
        if (mPrepared) {
            // The playing flag is left true, so onSeekComplete knows to restart playback after the
            // seek.
            if (this.playing) {
                mMediaPlayer.pause();
            }

            stateChange(PlayerState.Seeking);
            mMediaPlayer.seekTo(milliSeconds);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        DebugLog.Companion.d(TAG, "onSeekComplete .. current state = " + this.playerState.name());

        if (this.playerState != PlayerState.Stopped) {
            stateChange(PlayerState.SeekComplete);
        }

        if (this.playing) {
            stateChange(PlayerState.Playing);
            mp.start();

        } else {
            mp.pause();
        }
    }

    private void stateChange(PlayerState newState) {
        // Repeated states are dropped, so pausing twice notifies the listener once.
        if (this.playerState != newState) {
            this.playerState = newState;

            if (mOnPlayStateChangeListener != null) mOnPlayStateChangeListener.onStateChange(newState);
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            this.playing = false;
            // stop() is only called while playing; reset() and release() follow in every case.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            mMediaPlayer.reset();   // clean state
            mMediaPlayer.release(); // Media Player instance has been released.
            mMediaPlayer = null;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        DebugLog.Companion.d(TAG, "onVideoSizeChanged: width=" + width + " , height=" + height);
        // A zero width or height means the size is not known yet or there is no video, so the last
        // known size is kept.
        if (width == 0 || height == 0) return;

        mVideoWidth = width;
        mVideoHeight = height;

        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Scales the video to fit the surface once the player is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        DebugLog.Companion.i(TAG, "onPrepared with size: (" + mVideoWidth + "," + mVideoHeight + ")");
        mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // The flag is set before the listener is notified, so a start() made inside onStateChange
        // takes the prepared path.
        mPrepared = true;
        stateChange(PlayerState.Prepared);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.Companion.i(TAG, "onCompletion");
        stateChange(PlayerState.Completion);
        // After the Completion report, the player is reset and the same path is prepared again 500
        // ms later.
        if (mPrepared) {
            this.playing = false;
            reset();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mOnBufferedListener != null) this.mOnBufferedListener.buffered(percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.Companion.e(TAG, "onError: what(" + what + "), extra(" + extra + ")");

        this.errorMessage = new ErrorMessage(what, extra);
        stateChange(PlayerState.Error);

        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion; mPrepared is not cleared here.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (!mDisplaySetup) {
            mDisplaySetup = true;
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }

        // The delayed task uses a Handler on the calling thread's Looper, and it skips preparing
        // if the player became prepared within the 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mPrepared) {
                    try {
                        prepare(videoPath);
                    } catch (IOException | IllegalStateException ex) {
                        DebugLog.Companion.e(TAG, "prepare error with " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DebugLog.Companion.i(TAG, "surfaceChanged: " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DebugLog.Companion.i(TAG, "surfaceDestroyed");
        // the player is bound again to the next surface
        mDisplaySetup = false;
    }

    /**
     * Prepare player
     *
     * @param dataSourceUrl url of video to play
     * @throws IOException
     */
    private void prepare(String dataSourceUrl) throws IOException {
        DebugLog.Companion.i(TAG, "prepare start: url=" + dataSourceUrl);

        if (mMediaPlayer != null) {
            // prepareAsync returns at once; the result arrives later through onPrepared or
            // onError.
            mMediaPlayer.setDataSource(mContext, Uri.parse(dataSourceUrl), cookieHeaders);
            mMediaPlayer.prepareAsync();
        }
    }

    private void reset() {
        // The flag is cleared first, so the delayed task below prepares again and the public
        // controls stop touching the player until then.
        mPrepared = false;
        mMediaPlayer.stop();
        mMediaPlayer.reset();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mPrepared) {
                    try {
                        prepare(videoPath);
                    } catch (Exception ex) {
                        DebugLog.Companion.e(TAG, "prepare error with " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    /**
     * Callers can use this to tell whether start will play at once or only begin preparation.
     */
    public boolean isPrepared() {
        return mPrepared;
    }

    public boolean isPlaying() {
        return playing;
    }
}
