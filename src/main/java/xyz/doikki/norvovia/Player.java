/*
 * The player on a NorvoViaView: each IPlayer call maps onto the view, and the view's play states
 * onto the listener's events (3 playing, 4 paused, 5 completed, 6 buffering, 7 buffered, -1
 * error). While the media plays (states 3, 6 and 7) it reports the position once a second as
 * OnTimeUpdate.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import xyz.doikki.videoplayer.player.BaseVideoView;

/**
 * Adapts a NorvoViaView to IPlayer. Control calls pass straight to the view, while a state
 * listener registered in the constructor turns view play states into NorvoViaEventListener calls.
 * A main-thread Handler repeats timeUpdate_ every second for as long as the view reports that it
 * is playing, and each state change cancels and re-arms it. Only one event listener is held, and
 * loop and volume are mirrored in fields that the getters read back. Destroy stops the timer,
 * detaches from the view and releases it, so it is the last call to make.
 */
public class Player implements IPlayer {

    private static final long TIME_UPDATE_MS = 1000;

    private final NorvoViaView view_;
    private final int playerType_;
    /**
     * The handler posts on the main looper, so the position reports run on the UI thread, where
     * the view is read.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    private PlayerSource currentSource_;
    private NorvoViaEventListener listener_;
    private boolean loop_;
    /**
     * GetVolume returns this field, which stays at 1f until SetVolume is called.
     */
    private float volume_ = 1f;

    private final Runnable timeUpdate_ = new Runnable() {
        @Override
        public void run() {
            // The argument sent is the current position. The runnable then re-posts itself, so
            // reports repeat until removeCallbacks stops them.
            if (listener_ != null) listener_.OnTimeUpdate(view_.getCurrentPosition());
            handler_.postDelayed(this, TIME_UPDATE_MS);
        }
    };

    private final BaseVideoView.OnStateChangeListener stateListener_ = new BaseVideoView.OnStateChangeListener() {
        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void onPlayStateChanged(int playState) {
            // The pending report is always cancelled first and re-armed only while isPlaying is
            // true, so at most one report is queued and reports stop on pause, end or error.
            handler_.removeCallbacks(timeUpdate_);
            if (view_.isPlaying()) handler_.postDelayed(timeUpdate_, TIME_UPDATE_MS);
            // The listener is read once into a local, so a RemoveEventListener between the null
            // check and the call cannot cause a null dereference.
            NorvoViaEventListener listener = listener_;
            if (listener == null) return;
            switch (playState) {
                case BaseVideoView.STATE_PLAYING:
                    listener.OnPlaying();
                    break;
                case BaseVideoView.STATE_PAUSED:
                    listener.OnPause();
                    break;
                case BaseVideoView.STATE_PLAYBACK_COMPLETED:
                    listener.OnEof();
                    break;
                case BaseVideoView.STATE_BUFFERING:
                    listener.OnWaiting();
                    break;
                case BaseVideoView.STATE_BUFFERED:
                    listener.OnCanPlayThrough();
                    break;
                case BaseVideoView.STATE_ERROR:
                    // what receives the state constant itself, and the message names the current
                    // source's url, or null when there is none.
                    listener.OnError(playState, "play error: " + (currentSource_ != null ? currentSource_.url : null));
                    break;
                default:
                    break;
            }
        }
    };

    public Player(PlayerSource dataSource, int playerType, NorvoViaView view) {
        currentSource_ = dataSource;
        playerType_ = playerType;
        view_ = view;
        // Registering here means state changes are handled from construction on; Destroy
        // unregisters this listener.
        view_.addOnStateChangeListener(stateListener_);
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        // A new listener replaces any earlier one.
        listener_ = listener;
    }

    @Override
    public void RemoveEventListener(NorvoViaEventListener listener) {
        // The field is cleared only if the given listener is the current one, so removing a stale
        // listener leaves a newer one in place.
        if (listener_ == listener) listener_ = null;
    }

    @Override
    public void SendEvent(PlayerEvent ev, JSONObject param) {
        if (ev == PlayerEvent.REPLAY) {
            // A null param replays with true; otherwise a missing key also gives true, and
            // {"resetPosition":false} passes false.
            view_.replay(param == null || param.optBoolean("resetPosition", true));
        }
    }

    @Override
    public PlayerSource getCurrentSource() {
        return currentSource_;
    }

    /**
     * Plays the first source that has a url; with none, OnPlayError is reported and false
     * returned.
     */
    @Override
    public boolean Play(List<PlayerSource> dataSources) {
        // Null entries and entries with a null or empty url are skipped. For example, [null, "",
        // "a.m3u8"] plays the third entry.
        PlayerSource source = null;
        if (dataSources != null) {
            for (PlayerSource candidate : dataSources) {
                if (candidate != null && !TextUtils.isEmpty(candidate.url)) {
                    source = candidate;
                    break;
                }
            }
        }
        if (source == null) {
            // On failure, the previous current source is reported rather than a rejected one, and
            // the view is left untouched.
            if (listener_ != null) listener_.OnPlayError(currentSource_, playerType_);
            return false;
        }
        currentSource_ = source;
        view_.setUrl(source.url);
        // The stored loop flag is re-applied with each new url, so a SetLoop call made before Play
        // carries over to the new source.
        view_.setLooping(loop_);
        view_.start();
        // OnPlay is sent as soon as start is requested; OnPlaying follows separately when the view
        // reports the playing state.
        if (listener_ != null) listener_.OnPlay();
        return true;
    }

    @Override
    public void Pause() {
        view_.pause();
    }

    @Override
    public void Resume() {
        view_.resume();
        // OnPlay is reported unconditionally, just as Play reports it.
        if (listener_ != null) listener_.OnPlay();
    }

    @Override
    public void Seek(long time) {
        view_.seekTo(time);
    }

    @Override
    public void Destroy() {
        // Stopping the timer and detaching the state listener before release means that state
        // changes made during release neither reach the listener nor re-arm the timer.
        handler_.removeCallbacks(timeUpdate_);
        view_.removeOnStateChangeListener(stateListener_);
        listener_ = null;
        view_.release();
    }

    @Override
    public BufferRange GetBuffered() {
        // Buffering is treated as running from 0. Multiplying before dividing keeps precision: for
        // example, 120000 ms at 25 percent gives 120000 * 25 / 100 = 30000.
        return new BufferRange(0, view_.getDuration() * view_.getBufferedPercentage() / 100);
    }

    @Override
    public long GetCurrentTime() {
        return view_.getCurrentPosition();
    }

    @Override
    public long GetDuration() {
        return view_.getDuration();
    }

    @Override
    public int GetHeight() {
        // Index 1 of the view's video size is read as the height, and index 0 as the width in
        // GetWidth.
        return view_.getVideoSize()[1];
    }

    @Override
    public float GetSpeed() {
        return view_.getSpeed();
    }

    @Override
    public float GetVolume() {
        return volume_;
    }

    @Override
    public int GetWidth() {
        return view_.getVideoSize()[0];
    }

    @Override
    public boolean IsLoop() {
        return loop_;
    }

    @Override
    public boolean IsMuted() {
        return view_.isMute();
    }

    @Override
    public boolean IsPaused() {
        // True only in the paused state; buffering, completed and error states all count as not
        // paused.
        return view_.getCurrentPlayState() == BaseVideoView.STATE_PAUSED;
    }

    @Override
    public void SetLoop(boolean loop) {
        loop_ = loop;
        // The flag is also stored so that a later Play re-applies it to the new source.
        view_.setLooping(loop);
    }

    @Override
    public void SetMuted(boolean muted) {
        view_.setMute(muted);
    }

    @Override
    public void SetSpeed(float value) {
        view_.setSpeed(value);
    }

    @Override
    public void SetVolume(float value) {
        volume_ = value;
        // The same value is applied to both channels.
        view_.setVolume(value, value);
    }

    @Override
    public JSONObject SyncInfo() {
        JSONObject info = new JSONObject();
        try {
            // JSONObject.put throws only for a null name, so with these fixed keys the catch is
            // not reached.
            info.put("type", playerType_);
            info.put("state", view_.getCurrentPlayState());
            info.put("currentTime", view_.getCurrentPosition());
            info.put("duration", view_.getDuration());
        } catch (JSONException ignored) {
        }
        return info;
    }
}
