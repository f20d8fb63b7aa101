/*
 * The buffered part of the media, in ms.
 */
package xyz.doikki.norvovia;

public class BufferRange {
    public final long start;
    public final long end;

    public BufferRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
