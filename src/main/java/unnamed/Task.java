package unnamed;

/**
 * A unit of work a TaskFactory creates.
 */
public interface Task {
}
