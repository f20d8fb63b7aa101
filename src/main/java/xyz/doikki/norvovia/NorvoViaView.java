/*
 * The video view: a BaseVideoView that reads fps, TCP speed, drop rate and frame rate from its
 * engine, and passes the engine's internal events (HTTP segments, internal errors) on to every
 * listener added with addInternalEventListener.
 */
package xyz.doikki.norvovia;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class NorvoViaView extends BaseVideoView {

    private final List<AbstractPlayer.InternalEventListener> internalListeners_ = new CopyOnWriteArrayList<>();

    public NorvoViaView(Context context) {
        this(context, null);
    }

    public NorvoViaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMediaPlayer.setInternalEventListener(new AbstractPlayer.InternalEventListener() {
            @Override
            public void onHttpSegment(long costTime, long byteSize, int httpCode, String url) {
                for (AbstractPlayer.InternalEventListener listener : internalListeners_) {
                    listener.onHttpSegment(costTime, byteSize, httpCode, url);
                }
            }

            @Override
            public void onInternalError(String source, String errorString) {
                for (AbstractPlayer.InternalEventListener listener : internalListeners_) {
                    listener.onInternalError(source, errorString);
                }
            }
        });
    }

    public void addInternalEventListener(AbstractPlayer.InternalEventListener listener) {
        internalListeners_.add(listener);
    }

    public void removeInternalEventListener(AbstractPlayer.InternalEventListener listener) {
        internalListeners_.remove(listener);
    }

    /** Frames shown per second now, or -1 when there is no reading. */
    public float getVideoFps() {
        return mMediaPlayer.getVideoFps();
    }

    /** Download speed in Kbps. */
    public long getTcpSpeed() {
        return mMediaPlayer.getTcpSpeed();
    }

    /** Share of frames dropped, in percent. */
    public float getDropFrameRate() {
        return mMediaPlayer.getDropFrameRate();
    }

    /** The frame rate the container declares, or -1 when unknown. */
    public float getVideoFrameRate() {
        return mMediaPlayer.getVideoFrameRate();
    }
}
