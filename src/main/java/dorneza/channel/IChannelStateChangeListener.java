/*
 * Callbacks ChannelStateController invokes on each state transition.
 */
package dorneza.channel;

public interface IChannelStateChangeListener {
    void onFault();
    void onRestore();
    void onWorking();
    void onStart();
    void onInit();
}
