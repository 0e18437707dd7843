/*
 * Runs one configured modem connection. upChannel opens an "event" DataServerSocket, then makes up
 * to five attempts, each building an event source for the channel type (listening socket, COM port
 * through the old or new library, or outgoing socket), sending it "AT", waiting for data and
 * calling its init. After a successful attempt onReady adds loggers, the task schedule, a
 * ChannelStateController that calls back into checkState, and a "data" DataServerSocket attached
 * to the source. onFault stops the sockets and tasks, tells the event handler and passes the
 * channel to ChannelContoller, which builds a replacement. Progress messages go to the log, stdout
 * and, once it exists, the event socket.
 */
package dorneza.channel;

import dorneza.GsmModemDriver;
import dorneza.com_port.ComPort;
import dorneza.configuration.ChannelInfo;
import dorneza.data_server_socket.DataServerSocket;
import dorneza.http_server.handlers.ScheduledTaskHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.ComPortEventSource;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.prototypes.event_source.NewComPortEventSourse;
import dorneza.prototypes.event_source.OutcomingSocketEventSource;
import dorneza.prototypes.event_source.SocketEventSource;
import dorneza.tasks.ScheduleTaskController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Channel implements IChannelStateChangeListener, IStateCheckable {
    private ChannelInfo channelInfo;
    private IEventHandler eventHandler;
    /**
     * Null until onReady, so the process methods hand the new source a null controller during
     * start attempts; initChannelStateController sets the real one later.
     */
    private ChannelStateController channelStateController;
    private EventSourcePrototype eventSource;
    private ScheduleTaskController scheduleTaskController = new ScheduleTaskController();
    /**
     * Created only in onReady and attached to the source there; the event socket below is created
     * at the start of upChannel.
     */
    private DataServerSocket dataServerSocket;
    private DataServerSocket eventServerSocket;

    /**
     * Only stores the configuration; nothing is opened until upChannel is called.
     */
    Channel(ChannelInfo channelInfo, IEventHandler eventHandler) {
        this.channelInfo = channelInfo;
        this.eventHandler = eventHandler;
    }

    /**
     * The listener and state checker are registered before start so the controller can call back
     * as soon as it runs. Needs eventSource to be set, which holds only after a successful
     * attempt.
     */
    private void initChannelStateController() {
        channelStateController = new ChannelStateController(this.channelInfo.getPhone());
        channelStateController.registerChangeListener(this);
        channelStateController.setStateCheckable(this);
        channelStateController.start();
        eventSource.setChannelStateController(channelStateController);
    }

    /**
     * Any exception, such as a port that does not parse as an int or a null channel type, turns
     * into false. A type with no case builds nothing and still returns true.
     */
    private boolean createEventSource() {
        try {
            ChannelType channelType = channelInfo.getChannelType();
            String port = channelInfo.getPort();
            String phone = channelInfo.getPhone();
            String serverAddress = channelInfo.getServerAddress();
            switch (channelType) {
                case IP:
                    processIPChannelType(port, phone);
                    break;
                case COM:
                    // The flag chooses between the two COM event source classes; both wrap a
                    // ComPort opened by the configured port name.
                    if (GsmModemDriver.USE_NEW_COM_PORT_LIBRARY_FLAG) {
                        processNewComChannelType(port, phone);
                    } else {
                        processComChannelType(port, phone);
                    }
                    break;
                case IP_OUT:
                    processIPoutChannelType(port, phone, serverAddress);
                    break;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The port must parse as an int; otherwise NumberFormatException reaches createEventSource,
     * which reports the attempt as failed.
     */
    private void processIPChannelType(String port, String phone) {
        eventSource = new SocketEventSource(Integer.parseInt(port), phone, eventHandler);
        eventSource.setChannelStateController(channelStateController);
        eventSource.start();
    }

    private void processComChannelType(String port, String phone) {
        ComPort comPort = new ComPort(port);
        eventSource = new ComPortEventSource(comPort, phone, eventHandler);
        eventSource.setChannelStateController(channelStateController);
        eventSource.start();
    }

    private void processNewComChannelType(String port, String phone) {
        ComPort comPort = new ComPort(port);
        eventSource = new NewComPortEventSourse(comPort, phone, eventHandler);
        eventSource.setChannelStateController(channelStateController);
        eventSource.start();
    }

    /**
     * The outgoing variant is the only one that uses the configured server address.
     */
    private void processIPoutChannelType(String port, String phone, String serverAddress) {
        int portNumber = Integer.parseInt(port);
        eventSource = new OutcomingSocketEventSource(serverAddress, portNumber, phone, eventHandler);
        eventSource.setChannelStateController(channelStateController);
        eventSource.start();
    }

    /**
     * Called when all start attempts fail, and is also the listener callback registered with the
     * ChannelStateController. The steps run in order: sockets stopped, the source's data-socket
     * reference cleared, tasks stopped, handler notified, then the controller rebuild.
     */
    @Override
    public void onFault() {
        printChannelActionInfo("start faulting channel");

        if (dataServerSocket != null) {
            dataServerSocket.stopServer();
            dataServerSocket.interrupt();
        }

        if (eventServerSocket != null) {
            eventServerSocket.stopServer();
            eventServerSocket.interrupt();
        }

        if (eventSource != null) {
            eventSource.setDataServerSocket(null);
        }

        if (scheduleTaskController != null) {
            scheduleTaskController.stopAllTasks();
        }

        // A failing handler is only logged, so the controller rebuild below still runs.
        try {
            if (eventHandler != null) {
                eventHandler.processChannelFault(channelInfo.getPhone());
            }
        } catch(Exception ex) {
            Log.log("channel", "onFault").error(ex, ex);
        }
        
        // The controller interrupts and removes this channel and starts a new Channel on its own
        // thread; this object is not brought up again.
        ChannelContoller.getInstance().onChannelFault(this);

    }

    /**
     * Each part sits in its own try so a failure stopping the controller does not keep the source
     * from being closed.
     */
    public void interruptChannel() {
        try {
            printChannelActionInfo("start interrupting channel state controller");
            interruptChanelStateController();
        } catch (Exception ex) {
            Log.log("channel", "interruptChannel").error(ex, ex);
        }

        try {
            printChannelActionInfo("start interrupting channel event source");
            interruptEventSource();
        } catch (Exception ex) {
            Log.log("channel", "interruptChannel").error(ex, ex);
        }
    }

    /**
     * Exceptions are logged and swallowed, so upChannel can call this before every attempt, even
     * when there is no source yet or it was already closed.
     */
    private void interruptEventSource() {
        try {
            if (eventSource != null) {
                eventSource.close();
                eventSource.interrupt();
            }
        } catch (Exception ex) {
            Log.log("channel", "interruptEventSource").error(ex, ex);
        }
    }

    private void interruptChanelStateController() {
        try {
            if (channelStateController != null) {
                channelStateController.interrupt();
            }
        } catch (Exception ex) {
            Log.log("channel", "interruptChanelStateController").error(ex, ex);
        }
    }

    /**
     * These state callbacks need no work here; among the listener methods only onFault reacts.
     */
    @Override
    public void onInit() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestore() {
    }

    @Override
    public void onWorking() {
    }

    /**
     * With no source yet the result is a failure carrying the channel description; otherwise the
     * source's own isAvailable result is returned.
     */
    @Override
    public StateCheckResult checkState() {
        if (eventSource == null) {
            String info = channelInfo.asString();
            return StateCheckResult.createFailResult("no event source in channel: " + info);
        }
        return eventSource.isAvailable();
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public IEventHandler getEventHandler() {
        return eventHandler;
    }

    public EventSourcePrototype getEventSource() {
        return eventSource;
    }

    /**
     * The message is always logged and printed by ChannelContoller, and also sent to the event
     * socket once upChannel has created it.
     */
    private void printChannelActionInfo(String info) {
        String fullInfo = ChannelContoller.printChannelActionInfo(this, info);
          if (eventServerSocket != null) {
              eventServerSocket.sendData(fullInfo);
          }
    }


    /**
     * On a new channel the state controller does not exist yet, so onInit is skipped. The event
     * socket is opened before the attempts so their progress messages reach it.
     */
    public boolean upChannel() {
        if (channelStateController != null) {
            channelStateController.onInit();
        }
        createEventDataServer();
        // Attempts are numbered 1 to 5 in the messages; only after the fifth failure does onFault
        // run.
        final int MAX_TRY_COUNT = 5;
        for (int i = 0; i< MAX_TRY_COUNT; i++) {
            // the source of a failed attempt is released before the next one builds its own
            interruptEventSource();
            if (tryCreateChannel(i + 1, MAX_TRY_COUNT)) {
                try {
                    Log.log("channel", "upChannel").info("try onReady");
                    System.out.println("try onReady");
                    onReady();
                    return true;
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    Log.log("channel", "upChannel").error(ex, ex);
                    return false;
                }
            }
        }
        // onFault leads to ChannelContoller building a new channel, so a channel that cannot start
        // is retried with the same or reloaded configuration.
        onFault();
        return false;
    }

    /**
     * "AT" is sent on its own thread so a blocking sendData cannot hold up the attempt, and it
     * gives the source something to answer before tryListen checks for received data. The second
     * thread interrupts the sender after 5000 ms.
     */
    private void startSendindDataThreads() {
        Thread sendCommandThread = new Thread(() -> {
            if (eventSource != null) {
                eventSource.sendData("AT");
            }
        });
        sendCommandThread.setName("send AT request thread");
        sendCommandThread.start();

        Thread stopSendCommandThread = new Thread(() -> {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                Log.log("channel", "startSendindDataThreads").error(ex, ex);
                Logger.getLogger(Channel.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            sendCommandThread.interrupt();
        });
        stopSendCommandThread.setName("stop send AT request thread");
        stopSendCommandThread.start();
    }

    /**
     * A false result at any stage ends this attempt. The source it built is released before the
     * next one.
     */
    private boolean tryCreateChannel(int tryIndex, int maxTry) {
        // Prefix for this attempt's messages, for example "\t2 / 5, " on the second of five tries.
        String tryText = "\t" + tryIndex + " / " + maxTry + ", ";
        try {
            if (!tryCreate()) {
                printChannelActionInfo(tryText + "cannot create source");
                return false;
            }
            printChannelActionInfo(tryText + "create source: OK");

            // The "AT" request is started before listening, so its reply can count as received
            // data.
            startSendindDataThreads();

            if (!tryListen()) {
                printChannelActionInfo(tryText + "cannot listen channel");
                return false;
            }
            printChannelActionInfo(tryText + "listen channel: OK");
            if (!tryInit()) {
                printChannelActionInfo(tryText + "cannot init channel,");
                return false;
            }
            printChannelActionInfo(tryText + "init channel: OK");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * One call per attempt; the previous attempt's source was already closed by upChannel.
     */
    private boolean tryCreate() {
        return createEventSource();
    }

    /**
     * Checks once before the loop, then once a second while count grows: the loop leaves when data
     * has arrived or count reaches 6, so there are at most seven checks over about six seconds.
     * The last check decides the result, and an interrupted sleep counts as failure.
     */
    private boolean tryListen() {
        if (eventSource == null) {
            Log.log("channel", "tryListen").info("EVENTSOURCE IN NULL");
            System.out.println("EVENTSOURCE IN NULL");
            return false;
        }
        int count = 0;
        boolean receiveData = eventSource.isReceiveAnyData();
        while (true) {
           printChannelActionInfo("waiting data " + count + "...");
           if (count > 5) {
               break;
           }
           if (receiveData) {
              break;
           }
           try {
               Thread.sleep(1000l);
           } catch (InterruptedException ex) {
               return false;
           }
           receiveData = eventSource.isReceiveAnyData();
           count++;
        }
        return receiveData;
        
    }

    /**
     * Any exception from the source's init counts as a failed attempt rather than reaching
     * upChannel.
     */
    private boolean tryInit() {
        if (eventSource == null) {
            return false;
        }
        try {
            return eventSource.init();
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * The port comes from DataServerSocket for the phone and the "event" type, so each channel
     * gets its own event socket.
     */
    private void createEventDataServer() {
        String type = "event";
        String phone = channelInfo.getPhone();
        int associatedPort = DataServerSocket.getAssociatedPort(phone, type);
        eventServerSocket = new DataServerSocket(associatedPort, phone, type);
        eventServerSocket.start();
    }

    /**
     * Order matters: the schedule is registered under the phone, the state controller is created
     * and started and given to the source, then the data socket is started and attached last.
     * onFault clears this attachment. Any exception here makes upChannel return false.
     */
    private void onReady() {
        eventSource.initLoggers();
        printChannelActionInfo("is ready");
        scheduleTaskController.addChannel(eventSource);
        ScheduledTaskHandler.addTaskController(channelInfo.getPhone(), scheduleTaskController);
        printChannelActionInfo("add schedule");
        initChannelStateController();
        printChannelActionInfo("init channel state controller");
        channelStateController.onReady();
        String type = "data";
        String phone = channelInfo.getPhone();
        int associatedPort = DataServerSocket.getAssociatedPort(phone, type);
        dataServerSocket = new DataServerSocket(associatedPort, phone, type);
        dataServerSocket.start();
        eventSource.setDataServerSocket(dataServerSocket);
    }
}
