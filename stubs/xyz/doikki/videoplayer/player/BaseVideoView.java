/*
 * Stand-in for DKPlayer's BaseVideoView, the view of a renderer that is not rebuilt here: it
 * shows no video. It keeps what it is told (url, position, speed, mute, looping) and the
 * play state, numbered as DKPlayer numbers them, and tells its OnStateChangeListeners of each
 * change. start and replay only reach PREPARING: a run drives the states after that with
 * setPlayState, the progress with setProgress and the size with setVideoSize.
 */
package xyz.doikki.videoplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BaseVideoView extends FrameLayout {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_BUFFERED = 7;

    public interface OnStateChangeListener {
        void onPlayerStateChanged(int playerState);

        void onPlayStateChanged(int playState);
    }

    protected final AbstractPlayer mMediaPlayer = new AbstractPlayer() {
    };

    private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<>();
    private int currentPlayState = STATE_IDLE;
    private String url;
    private long position;
    private long duration;
    private int bufferedPercentage;
    private float speed = 1f;
    private boolean mute;
    private boolean looping;
    private final int[] videoSize = {0, 0};

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void start() {
        setPlayState(STATE_PREPARING);
    }

    public void replay(boolean resetPosition) {
        if (resetPosition) position = 0;
        setPlayState(STATE_PREPARING);
    }

    public void pause() {
        if (isPlaying()) setPlayState(STATE_PAUSED);
    }

    public void resume() {
        if (currentPlayState == STATE_PAUSED) setPlayState(STATE_PLAYING);
    }

    public void release() {
        if (currentPlayState != STATE_IDLE) setPlayState(STATE_IDLE);
    }

    public boolean isPlaying() {
        return currentPlayState == STATE_PLAYING || currentPlayState == STATE_BUFFERING
                || currentPlayState == STATE_BUFFERED;
    }

    public void seekTo(long pos) {
        position = pos;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    public void setProgress(long position, long duration, int bufferedPercentage) {
        this.position = position;
        this.duration = duration;
        this.bufferedPercentage = bufferedPercentage;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * The volume is ignored in this stub, unlike DKPlayer, whose BaseVideoView passes both values
     * on to its player.
     */
    public void setVolume(float left, float right) {
    }

    public int[] getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(int width, int height) {
        videoSize[0] = width;
        videoSize[1] = height;
    }

    public int getCurrentPlayState() {
        return currentPlayState;
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void setPlayState(int playState) {
        currentPlayState = playState;
        for (OnStateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
            listener.onPlayStateChanged(playState);
        }
    }
}
