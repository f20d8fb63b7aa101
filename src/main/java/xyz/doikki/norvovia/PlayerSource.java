/*
 * One source a player can play.
 */
package xyz.doikki.norvovia;

public class PlayerSource {
    public final String url;

    public PlayerSource(String url) {
        this.url = url;
    }
}
