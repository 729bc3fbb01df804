/*
 * Class with no members; it only combines ExecutorContract, TaskContract and ExecutorRole.
 */
package app.async;

public class TaskExecutor implements
        ExecutorContract,
        TaskContract, ExecutorRole
{
}
