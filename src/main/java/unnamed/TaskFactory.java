/*
 * Supplies Task objects, either a default one or one built from a spec and options.
 */
package unnamed;

public interface TaskFactory {
    Task createDefaultTask();

    Task createTask(TaskSpec spec, TaskOptions options);
}
