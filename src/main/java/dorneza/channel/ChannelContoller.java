/*
 * Keeps one process-wide registry of running channels keyed by phone, starts each channel on its
 * own thread and rebuilds a channel after a fault. createChannel adds a channel to the map and
 * marks it Working in ChannelsStateHandler only after upChannel succeeds. onChannelFault
 * interrupts and removes the old channel, reloads its configuration when its event source is
 * unavailable, and calls createChannel again. comPortInUse checks a COM port against the
 * registered channels.
 */
package dorneza.channel;

import dorneza.GsmModemDriver;
import dorneza.com_port.ComPort;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.http_server.handlers.ChannelsStateHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ChannelContoller {

    private ChannelContoller() {
    }

    public static ChannelContoller getInstance() {
        return ChannelContollerHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates INSTANCE exactly once even with concurrent callers.
     */
    private static class ChannelContollerHolder {

        private static final ChannelContoller INSTANCE = new ChannelContoller();
    }

    /**
     * Key is the channel's phone, so a second channel with the same phone replaces the first.
     * Channels are added from their own start-up threads, hence the concurrent map.
     */
    private Map<String, Channel> channelMap = new ConcurrentHashMap<>();

    /**
     * Names are compared in lower case, so "COM3" and "com3" count as the same port.
     */
    private boolean channelUseComPort(Channel channel, ComPort comPort) {
        String channelPortName = channel.getChannelInfo().getPort().toLowerCase();
        String comPortName = comPort.getName().toLowerCase();
        return channelPortName.equals(comPortName);
    }

    /**
     * Only COM-type channels in the map are checked, so a channel that is still starting up is not
     * counted. The joined list of all registered ports is built only for the log messages.
     */
    public boolean comPortInUse(ComPort comPort) {
        String channelPorts = channelMap.values().stream().map(t -> t.getChannelInfo().getPort()).collect(Collectors.joining(","));
        boolean comPortInUse = channelMap
                .values()
                .stream()
                .filter(t -> t.getChannelInfo().getChannelType().equals(ChannelType.COM))
                .anyMatch(t -> channelUseComPort(t, comPort));
        if (comPortInUse) {
            Log.log("channel", "upChannel").info("com port already in use: " + comPort.getName() + "[" + channelPorts + "]");
            System.out.println("com port already using: " + comPort.getName() + "[" + channelPorts + "]");
        } else {
            Log.log("channel", "upChannel").info("com port free: " + comPort.getName() + "[" + channelPorts + "]");
            System.out.println("com port free: " + comPort.getName() + "[" + channelPorts + "]");
        }
        return comPortInUse;
    }

    /**
     * Availability is read before interruptChannel, which closes the source. An available source
     * keeps the old ChannelInfo; otherwise the configuration is reloaded. The event handler
     * carries over to the new channel.
     */
    public void onChannelFault(Channel channel) {
        ChannelInfo channelInfo = channel.getChannelInfo();
        IEventHandler eventHandler = channel.getEventHandler();
        EventSourcePrototype eventSource = channel.getEventSource();
        boolean eventSourceIsAvailable = eventSource != null && eventSource.isAvailable().isResult();
            channel.interruptChannel();
            removeChannel(channel);
            if (!eventSourceIsAvailable) {
                printChannelActionInfo(channel, "start reconfigure channel");
                channelInfo = reconfigureChannel(channel);
            }
            printChannelActionInfo(channel, "start recreate event source");
            createChannel(channelInfo, eventHandler);
    }

    /**
     * upChannel runs on a thread named "up channel: <phone>", so the caller does not wait for the
     * up to five attempts. A channel whose start fails is never added here; after five failed
     * attempts its own onFault calls back into this controller.
     */
    public void createChannel(ChannelInfo channelInfo, IEventHandler eventHandler) {
            Thread threadUpChannel = new Thread(() -> {
            Channel channel = new Channel(channelInfo, eventHandler);
            if (channel.upChannel()) {
                Log.log("channel", "upChannel").info("channel up: " + channelInfo.getPhone() + ", port " + channelInfo.getPort());
                System.out.println("channel up");
                channel.onStart();
                addChannel(channel);
            }
        });
           threadUpChannel.setName("up channel: " + channelInfo.getPhone());
           threadUpChannel.start();
    }
    /**
     * Builds "<info>:<channel description>", for example "is ready:" followed by the ChannelInfo
     * string, and returns it so Channel can also send it to its event socket.
     */
    public static String printChannelActionInfo(Channel channel, String info) {
        String fullInfo = info + ":" + channel.getChannelInfo().asString();
        Log.log("channel", "print").info(fullInfo);
        System.out.println(fullInfo);
        return fullInfo;
    }


    /**
     * Reloads the whole configuration through GsmModemDriver and picks the entry with the same
     * phone; if there is none, the old ChannelInfo is returned unchanged.
     */
    private ChannelInfo reconfigureChannel(Channel channel) {
        System.out.println("old config:" + channel.getChannelInfo().asString());
        Log.log("channel", "reconfigureChannel").info("old config:" + channel.getChannelInfo().asString());
        Configuration configuration = GsmModemDriver.preload(GsmModemDriver.getConfig());
        ChannelInfo newChannelInfo = configuration.getChannelInfoMap().getOrDefault(channel.getChannelInfo().getPhone(), null);
        if (newChannelInfo != null) {
            System.out.println("new config:" + newChannelInfo.asString());
            Log.log("channel", "reconfigureChannel").info("new config:" + newChannelInfo.asString());
            return newChannelInfo;
        }
        System.out.println("no new config!");
        Log.log("channel", "reconfigureChannel").info("no new config!");
        return channel.getChannelInfo();
    }

    /**
     * Removes the phone from both the local map and ChannelsStateHandler; a null channel is
     * ignored.
     */
    private void removeChannel(Channel channel) {
        if (channel != null) {
            System.out.println("removing channel:" + channel.getChannelInfo().asString());
            Log.log("channel", "removeChannel").info(channel.getChannelInfo().asString());
            String channelName = channel.getChannelInfo().getPhone();
            channelMap.remove(channelName);
            ChannelsStateHandler.removeChannel(channelName);
        }
    }

    /**
     * Registers the channel under its phone and marks it Working in ChannelsStateHandler.
     */
    private void addChannel(Channel channel) {
        if (channel != null) {
            System.out.println("add channel:" + channel.getChannelInfo().asString());
            Log.log("channel", "add channel:").info(channel.getChannelInfo().asString());
            String channelName = channel.getChannelInfo().getPhone();
            channelMap.put(channelName, channel);
            ChannelsStateHandler.changeChannelState(channelName, ChannelState.Working);
        }
    }

    /**
     * Each channel is interrupted and then removed; onFault is not called, so no replacement
     * channels are started.
     */
    public void stopAllChannels() {
        // removeChannel modifies channelMap, so iterate over a copy
        new ArrayList<>(channelMap.values()).forEach(t -> {
            t.interruptChannel();
            removeChannel(t);
        });
    }

}
