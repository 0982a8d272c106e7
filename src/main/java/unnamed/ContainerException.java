/*
 * Final BaseException subclass whose three constructors pass a message, a cause, or both to the
 * superclass.
 */
package unnamed;

public final class ContainerException extends BaseException {
    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerException(Throwable cause) {
        super(cause);
    }
}
