/*
 * Sums the values fed to it over a window of windowMs. The feed that finds the window has run
 * its length closes it: it returns true, and getReportValue and getReportWindowMs then give the
 * closed window's sum and its real length; the next window starts at that feed.
 */
package xyz.doikki.norvovia;

import android.os.SystemClock;

public class TimeWindow {
    private final long windowMs_;
    private long windowStart_ = SystemClock.elapsedRealtime();
    private long sum_;
    private long reportValue_;
    private long reportWindowMs_;

    public TimeWindow(long windowMs) {
        windowMs_ = windowMs;
    }

    public boolean feed(long value) {
        sum_ += value;
        long now = SystemClock.elapsedRealtime();
        if (now - windowStart_ < windowMs_) return false;
        reportValue_ = sum_;
        reportWindowMs_ = now - windowStart_;
        sum_ = 0;
        windowStart_ = now;
        return true;
    }

    public long getReportValue() {
        return reportValue_;
    }

    public long getReportWindowMs() {
        return reportWindowMs_;
    }
}
