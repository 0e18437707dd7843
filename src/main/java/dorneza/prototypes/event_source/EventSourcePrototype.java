/*
 * Base for the channel event sources: it runs as a Thread and holds the channel name, the event
 * handler, the channel state controller, the CSD flag, the received-data flag and an optional data
 * server socket for subclasses. The static initChannel sends the modem's initial AT commands
 * through a subclass's sendData(String), pausing between them, so the commands are refused while
 * the CSD flag is set.
 */
package dorneza.prototypes.event_source;

import dorneza.at_commands.ModemATCommands;
import dorneza.channel.ChannelStateController;
import dorneza.channel.StateCheckResult;
import dorneza.data_server_socket.DataServerSocket;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSource;

public abstract class EventSourcePrototype extends Thread implements IEventSource {

    /**
     * With N initial commands initChannel takes about N × 200 ms, since it also sleeps after the
     * last one.
     */
    private static final int INIT_COMMANDS_SEND_PAUSE = 200;   //пауза между отправками каждой AT команды в модем при запуске канала в мс

    protected String channelName;

    /**
     * обработчик для этого источника событий
     */
    private IEventHandler eventHandler;

    /**
     * модель канала к которому привязан этот источник событий
     */
    protected ChannelStateController channelStateController;

    /**
     * Set to true by subclasses when data first arrives and never reset here.
     */
    protected boolean receiveAnyData = false;

    /**
     * Channel state is incoming or outgoing CSD
     */
    private boolean isCSD = false;

    public abstract boolean sendData(String data, boolean ignoreCSD);

    public boolean isCSD() {
        return isCSD;
    }

    public void setCSD(boolean CSD) {
        isCSD = CSD;
    }

    /**
     * When set, NewComPortEventSourse forwards each raw read to this socket; null skips
     * forwarding.
     */
    protected DataServerSocket dataServerSocket = null;

    public EventSourcePrototype(String channelName, IEventHandler event_handler) {
        this.channelName = channelName;
        this.eventHandler = event_handler;

        // Thread name is class plus channel, e.g. "NewComPortEventSourse:gsm1" for a channel named
        // gsm1.
        setName(this.getClass().getSimpleName() + ":" + channelName);
    }

    public void setChannelStateController(ChannelStateController channelStateController) {
        this.channelStateController = channelStateController;
    }

    public ChannelStateController getChannelStateController() {
        return channelStateController;
    }

    public IEventHandler getEventHandler() {
        return eventHandler;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Initialize channel with initial AT commands
     *
     * @return true if at least one command was sent
     */
    public static boolean initChannel(EventSourcePrototype eventSource) throws InterruptedException {

        final String[] modemInitialSettings = ModemATCommands.getModemInitialSettings();

        int successSendCommand = 0;

        for (String initATCommand : modemInitialSettings) {

            // A command is counted only if sendData returned true; an interrupt during the pause
            // propagates and skips the remaining commands.
            if (eventSource.sendData(initATCommand)) {
                successSendCommand++;
            }

            Thread.sleep(INIT_COMMANDS_SEND_PAUSE);
        }

        return (successSendCommand > 0);
    }

    public abstract void close();

    /**
     * No-op hooks; the subclasses' close methods call stopLoggers.
     */
    public void initLoggers() {
    }

    public void stopLoggers() {
    }

    public abstract StateCheckResult isAvailable();

    public boolean isReceiveAnyData() {
        return receiveAnyData;
    }

    public void setDataServerSocket(DataServerSocket dataServerSocket) {
        this.dataServerSocket = dataServerSocket;
    }

}
