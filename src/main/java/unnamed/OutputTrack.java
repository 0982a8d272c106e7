/*
 * Holds one declared track's fixed id and type; format stays null until something assigns it, such
 * as TrackUtil.setFormat.
 */
package unnamed;

/**
 * One track an Extractor declared, with the format it set.
 */
public final class OutputTrack {
    public final int id;

    public final int type;

    public FormatBuilder format;

    public OutputTrack(int id, int type) {
        this.id = id;
        this.type = type;
    }
}
