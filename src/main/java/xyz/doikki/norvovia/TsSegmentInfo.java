/*
 * What a TS segment's url tells: the number that ends its file name before ".ts" (query left
 * out), e.g. 8 for ".../live_8.ts?k=v". A url without one does not match.
 */
package xyz.doikki.norvovia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsSegmentInfo {
    private static final Pattern SEGMENT = Pattern.compile("(\\d+)\\.ts$");

    private final boolean matched_;
    private final long playDurationMs_;

    private TsSegmentInfo(boolean matched, long playDurationMs) {
        matched_ = matched;
        playDurationMs_ = playDurationMs;
    }

    public static TsSegmentInfo parse(String url) {
        if (url == null) return new TsSegmentInfo(false, -1);
        int query = url.indexOf('?');
        Matcher matcher = SEGMENT.matcher(query >= 0 ? url.substring(0, query) : url);
        if (!matcher.find()) return new TsSegmentInfo(false, -1);
        try {
            return new TsSegmentInfo(true, Long.parseLong(matcher.group(1)));
        } catch (NumberFormatException e) {
            return new TsSegmentInfo(false, -1);
        }
    }

    public boolean matched() {
        return matched_;
    }

    public long playDurationMs() {
        return playDurationMs_;
    }
}
