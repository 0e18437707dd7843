/*
 * Tracks one channel's health on its own thread: after a 5 s start delay it ticks once per second,
 * counting seconds since the last onAnswer and polling an optional IStateCheckable. A failed
 * check, or more than 40 seconds without an answer, leads to onFault. onFault notifies the
 * listeners, publishes Fault, drops all listeners and the checker, and interrupts the thread.
 * onAnswer moves Unknown or Restore to Working and Fault to Restore. Each of the five transition
 * methods reports the new state to ChannelsStateHandler.
 */
package dorneza.channel;

import dorneza.http_server.handlers.ChannelsStateHandler;
import dorneza.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelStateController extends Thread{
    private String channelName;
    private ChannelState channelState = ChannelState.Unknown;
    private List<IChannelStateChangeListener> stateChangeListenerList = new ArrayList<>();
    private IStateCheckable stateCheckable = null;
    /**
     * Both limits are in seconds and are compared with a strict greater-than. A warning line is
     * printed from the 26th second without an answer, and the fault comes at the 41st.
     */
    private static final int MAX_SECONDS_WITHOUT_ANSWER = 40;
    private static final int WARNING_TIME = 25;

    public ChannelStateController(String channelName) {
        this.channelName = channelName;
        setName(channelName + " state controller thread");
    }

    public void registerChangeListener(IChannelStateChangeListener newChannelStateChangeListener){
        stateChangeListenerList.add(newChannelStateChangeListener);
    }

    /**
     * Volatile because onAnswer resets it from whatever thread calls it, while run increments it
     * on this controller's thread.
     */
    private volatile int secondsAfterLastAnswer = 0;

    private void onWork(){
        channelState = ChannelState.Working;
        stateChangeListenerList.forEach(IChannelStateChangeListener::onWorking);
        ChannelsStateHandler.changeChannelState(channelName, channelState);
    }
    private void onRestore(){
        channelState = ChannelState.Restore;
        stateChangeListenerList.forEach(IChannelStateChangeListener::onRestore);
        ChannelsStateHandler.changeChannelState(channelName, channelState);
    }
    private void onFault(String reason){
        System.out.println("channel "  + channelName + " fault by " + reason);
        Log.log("channel", "tryListen").info("channel "  + channelName + " fault by " + reason);
        // Listeners are notified before the state becomes Fault and are then cleared. A later
        // Restore or Working reached through onAnswer therefore reaches no listener.
        stateChangeListenerList.forEach(IChannelStateChangeListener::onFault);
        channelState = ChannelState.Fault;
        ChannelsStateHandler.changeChannelState(channelName, channelState);
        stateChangeListenerList.clear();
        stateCheckable = null;
        // Sets this thread's interrupt flag, so the next sleep in run throws and the loop ends; no
        // more timing or state checks happen after a fault.
        interrupt();
    }
    private void onStart(){
        channelState = ChannelState.Unknown;
        stateChangeListenerList.forEach(IChannelStateChangeListener::onStart);
        ChannelsStateHandler.changeChannelState(channelName, channelState);
    }
    public void onInit(){
        channelState = ChannelState.Initalizing;
        stateChangeListenerList.forEach(IChannelStateChangeListener::onInit);
        ChannelsStateHandler.changeChannelState(channelName, channelState);
    }

    /**
     * Forces Working whatever the current state is, unlike onAnswer.
     */
    public void onReady() {
        onWork();
    }
    public void onAnswer(){
        secondsAfterLastAnswer = 0;
        // In Working and Initalizing only the counter is reset; no transition happens.
        switch (channelState){
            case Unknown:
                onWork();
                break;
            case Fault:
                onRestore();
                break;
            case Restore:
                onWork();
                break;
        }
    }
    private void onExceededWaitTime(){
        // Prevents a second fault report once Fault is set, for example when a failed state check
        // and a timeout land in the same tick.
        if (channelState != ChannelState.Fault) {
            onFault("by time");
        }
    }
    private void checkStateCycle(){
        // Without a checker only the answer timeout can cause a fault.
        if(stateCheckable!=null){
            StateCheckResult checkState = stateCheckable.checkState();
            if (!checkState.isResult()){
                onFault("state:" + checkState.getResultText());
                return;
            }
        }
    }
    private void checkTime(){
        if (secondsAfterLastAnswer > WARNING_TIME){
            StringBuilder timeInfo = new StringBuilder();
            timeInfo.append(channelName).append('\t').append(secondsAfterLastAnswer).append('\t');
            if (secondsAfterLastAnswer > MAX_SECONDS_WITHOUT_ANSWER){
                timeInfo.append("fail").append('\t');
                System.out.println(timeInfo);
                onExceededWaitTime();
            }
            else{
                timeInfo.append("warning");
                System.out.println(timeInfo);
            }
        }
    }
    @Override
    public void run(){
        try {
            // Nothing is published during the first 5 s. An interrupt here ends the thread before
            // onStart.
            sleep(5000);
        } catch (InterruptedException ex) {
            Log.log("channel", "run").error(ex, ex);
            return;
        }
        onStart();
        try{
            while (true){
                sleep(1000);
                secondsAfterLastAnswer++;
                checkStateCycle();
                checkTime();
            }
        }
        catch (InterruptedException ex){
            Log.log("channel", "run").error(ex, ex);
        }
    }
    public void setStateCheckable(IStateCheckable stateCheckable){
        this.stateCheckable = stateCheckable;
    }
}
