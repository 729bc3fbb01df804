/*
 * Empty marker interface that TaskExecutor implements; it declares no methods.
 */
package app.async;

public interface ExecutorContract { }
