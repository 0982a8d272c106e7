package unnamed;

/**
 * How a task is built.
 */
public interface TaskOptions {
}
