/*
 * A checked IOException subtype for media parsing failures, so code that already catches
 * IOException also catches it; it can carry a message, a cause or both.
 */
package unnamed;

import java.io.IOException;

/**
 * The base of the media parsing errors.
 */
public class BaseException extends IOException {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
