/*
 * Estimates a video's frame rate from measured fps samples: the average of the last
 * SAMPLE_WINDOW positive samples, snapped to the nearest common frame rate. The listener hears
 * each change of the estimate, with the raw average.
 */
package xyz.doikki.norvovia;

import java.util.ArrayDeque;

public class FrameRateEstimator {

    public interface OnFrameRateChangedListener {
        void onFrameRateChanged(int newFrameRate, float rawAverageFrameRate);
    }

    private static final int SAMPLE_WINDOW = 5;
    private static final int[] COMMON_FRAME_RATES = {15, 24, 25, 30, 50, 60};

    private final ArrayDeque<Integer> samples_ = new ArrayDeque<>();
    private int sum_;
    private int estimate_ = -1;
    private OnFrameRateChangedListener listener_;

    public void setOnFrameRateChangedListener(OnFrameRateChangedListener listener) {
        listener_ = listener;
    }

    public void addSample(int fps) {
        if (fps <= 0) return;
        samples_.addLast(fps);
        sum_ += fps;
        if (samples_.size() > SAMPLE_WINDOW) sum_ -= samples_.removeFirst();
        if (samples_.size() < SAMPLE_WINDOW) return;

        float average = (float) sum_ / samples_.size();
        int nearest = COMMON_FRAME_RATES[0];
        for (int rate : COMMON_FRAME_RATES) {
            if (Math.abs(rate - average) < Math.abs(nearest - average)) nearest = rate;
        }
        if (nearest != estimate_) {
            estimate_ = nearest;
            if (listener_ != null) listener_.onFrameRateChanged(nearest, average);
        }
    }
}
