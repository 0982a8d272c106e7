package unnamed;

/**
 * What a task is built from.
 */
public interface TaskSpec {
}
