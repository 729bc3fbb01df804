/*
 * Empty class that marks an asynchronous operation by implementing Operation.
 */
package app.async;

public class AsyncOperation implements Operation {
}
