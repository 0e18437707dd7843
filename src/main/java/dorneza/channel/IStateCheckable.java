/*
 * Lets a channel supply an extra health check, polled once per second.
 */
package dorneza.channel;

public interface IStateCheckable {
    StateCheckResult checkState();
}
