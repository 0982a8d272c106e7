package unnamed;

/**
 * What owns a PendingQueue.
 */
public interface QueueOwner {
}
