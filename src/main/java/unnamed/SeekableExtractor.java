/*
 * Its one method returns a SeekResult, whose type says whether the target was found.
 */
package unnamed;

/**
 * Finds where reading should start for a target sample.
 */
public interface SeekableExtractor {
    SeekResult getSeekPoint(ExtractorInput extractorInput, long target);
}
