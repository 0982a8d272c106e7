/*
 * track gives the OutputTrack for an id and type, endTracks marks the end of the track list, and
 * seekMap hands over how times map to positions.
 */
package unnamed;

/**
 * Receives what an Extractor finds: its tracks, the end of the track list and the seek map.
 */
public interface ExtractorOutput {
    OutputTrack track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
