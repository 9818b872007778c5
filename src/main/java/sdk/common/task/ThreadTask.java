/*
 * Takes no arguments and returns nothing, so work hands results out through captured final
 * variables.
 */
package sdk.common.task;

/**
 * A unit of work handed to ThreadHelper, run on a new thread, on the main thread or after a delay.
 */
public interface ThreadTask {
    void run();
}
