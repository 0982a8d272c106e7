/*
 * Contract for container parsers like the HEIF one here: sniff tests input, init takes the output,
 * read advances, seek repositions; supported formats default to an empty list.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public interface Extractor {
    boolean sniff(ExtractorInput extractorInput) throws EOFException;

    int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException;

    void init(ExtractorOutput extractorOutput);

    void seek(long position, long timeUs);

    void release();

    default List getSupportedFormats() {
        return Collections.emptyList();
    }
}
