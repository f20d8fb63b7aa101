/*
 * Stand-in for the video engine under DKPlayer's BaseVideoView, a renderer that is not rebuilt
 * here: it decodes and draws nothing. A run drives it with readings (setReadings) and with HTTP
 * segment and internal error events (dispatchHttpSegment, dispatchInternalError), which it hands
 * to its InternalEventListener.
 */
package xyz.doikki.videoplayer.player;

public abstract class AbstractPlayer {

    public interface InternalEventListener {
        void onHttpSegment(long costTime, long byteSize, int httpCode, String url);

        void onInternalError(String source, String errorString);
    }

    private InternalEventListener internalEventListener;
    private float videoFps = -1;
    private long tcpSpeed;
    private float dropFrameRate;
    private float videoFrameRate = -1;

    public void setInternalEventListener(InternalEventListener listener) {
        internalEventListener = listener;
    }

    /** Readings the engine would measure; -1 fps or frame rate means no value. */
    public void setReadings(float videoFps, long tcpSpeed, float dropFrameRate, float videoFrameRate) {
        this.videoFps = videoFps;
        this.tcpSpeed = tcpSpeed;
        this.dropFrameRate = dropFrameRate;
        this.videoFrameRate = videoFrameRate;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public long getTcpSpeed() {
        return tcpSpeed;
    }

    public float getDropFrameRate() {
        return dropFrameRate;
    }

    public float getVideoFrameRate() {
        return videoFrameRate;
    }

    public void dispatchHttpSegment(long costTime, long byteSize, int httpCode, String url) {
        if (internalEventListener != null) internalEventListener.onHttpSegment(costTime, byteSize, httpCode, url);
    }

    public void dispatchInternalError(String source, String errorString) {
        if (internalEventListener != null) internalEventListener.onInternalError(source, errorString);
    }
}
