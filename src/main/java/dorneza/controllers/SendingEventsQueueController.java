/*
 * Hands events to one background sender thread through a shared queue, using a single instance
 * created at class load. Any thread can call addEvent; registerSender supplies the sender and
 * starts the thread, whose run loop drains the queue once per second. Failed events return to the
 * queue's tail, and their results go into a bounded list. Readers copy that list through a method
 * synchronized on the same instance as the writer.
 */
package dorneza.controllers;

import dorneza.event.Event;
import dorneza.http_server.handlers.ProcessedEventsHandler;
import dorneza.interfaces.IEventSender;
import dorneza.logger.Log;
import dorneza.prototypes.SendEventResult;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendingEventsQueueController extends Thread {

    /**
     * At 25 stored results the oldest are dropped before a new one is added, so the list never
     * exceeds 25.
     */
    private static final int MAX_FAILT_LIST_SIZE = 25;

    private ConcurrentLinkedQueue<Event> eventsQueue = new ConcurrentLinkedQueue<>();
    private IEventSender eventSender;
    private boolean isRunning = false;

    private LinkedList<SendEventResult> lastFailEventSendResult = new LinkedList<>();

    public static SendingEventsQueueController getInstance() {
        return ourInstance;
    }

    private static SendingEventsQueueController ourInstance = new SendingEventsQueueController();

    private SendingEventsQueueController() {
        setName("sending events queue thread");
    }

    /**
     * Successful results are ignored, so the list only holds failures.
     */
    private synchronized void addFailSendResult(SendEventResult sendEventResult){
        if(sendEventResult.isSuccess()) return;

        if(lastFailEventSendResult.size()>=MAX_FAILT_LIST_SIZE){
            while (lastFailEventSendResult.size()>=MAX_FAILT_LIST_SIZE) {
                lastFailEventSendResult.removeFirst();
            }
        }
        lastFailEventSendResult.add(sendEventResult);
    }

    public boolean hasEventsInQueue(){
        return eventsQueue.size()>0;
    }

    /**
     * Starts the thread on the first registration; while it is alive, later calls only replace the
     * sender used by the next send.
     */
    public void registerSender(final IEventSender eventSender) {
        this.eventSender = eventSender;

        if(!isAlive()) start();
    }

    public void addEvent(Event event) {
        if (event != null) {
            eventsQueue.add(event);
        }
    }

    private void sendCycle() {
        if (eventSender == null) return;

        while (eventsQueue.size() > 0) {
            Event event = eventsQueue.poll();

            if (event != null) {
                SendEventResult sendEventResult = eventSender.sendEvent(event);

                if(!sendEventResult.isSuccess()) {
                    // A failed event is re-appended at the tail, so the others are tried before it
                    // again; the loop keeps running while any event, this one included, remains.
                    eventsQueue.add(event);
                    Log.log("kros_"+event.getChannelName(),"failed").info(event.getInfo());
                    addFailSendResult(sendEventResult);
                }else{
                    Log.log("kros_"+event.getChannelName(),"sent").info(event.getInfo());
                    ProcessedEventsHandler.addEvent(event);
                }
                ProcessedEventsHandler.setSendQueueSize(eventsQueue.size());
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Log.log("eventsQueue","sendCycle").error(ex,ex);
                return;
            }
        }
    }

    @Override
    public void run() {
        // A failure thrown inside a cycle is logged and the loop goes on; only an interrupt during
        // the one-second pause ends the thread, with isRunning set to false.
        while (true) {
            try {
                isRunning = true;
                sendCycle();
            }catch (Exception ex){
                Log.log("eventsQueue","run").error(ex,ex);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Log.log("eventsQueue","run").error(ex,ex);
                isRunning = false;
                return;
            }
        }
    }

    /**
     * A copy, taken while the sender thread cannot change the list.
     */
    public synchronized List<SendEventResult> getLastFailEventSendResult(){
        return new LinkedList<>(lastFailEventSendResult);
    }

    public boolean isRunning() {
        return isRunning;
    }
}
