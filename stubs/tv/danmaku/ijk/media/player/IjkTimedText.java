// Stand-in for ijkplayer's IjkTimedText (not the library): one subtitle text.
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    /**
     * ijkplayer's also takes a Rect and has getBounds().
     */
    public String getText() {
        return text;
    }
}
