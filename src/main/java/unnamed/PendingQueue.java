/*
 * Plain holder, with public fields, of a lock object, a raw pending list and an active flag.
 */
package unnamed;

import java.util.ArrayList;

public final class PendingQueue {

    public final Object lock = new Object();

    public final ArrayList pending = new ArrayList();

    public boolean active;

    public PendingQueue(QueueOwner owner, SystemUiController controller) {
    }
}
