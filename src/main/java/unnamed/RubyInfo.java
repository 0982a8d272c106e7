/*
 * Pairs the ruby text with an int position code; both are final and set only by the constructor.
 */
package unnamed;

/**
 * Ruby (annotation) text of a TextStyle and where it sits relative to the base text.
 */
public final class RubyInfo {
    public final String text;

    public final int position;

    public RubyInfo(String text, int position) {
        this.text = text;
        this.position = position;
    }
}
