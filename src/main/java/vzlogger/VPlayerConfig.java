/*
 * Player settings.
 */
package vzlogger;

public class VPlayerConfig {
    /** A TS or M3U8 request that takes longer than this, in ms, counts as slow. */
    public long slowRequestThreshold = 3000;
}
