/*
 * Reports preloader conditions to the server and checks channel hardware against the
 * configuration. The two reconfigure methods each build a KROSDriverEventSender from the
 * ServerInfo address, main port and alternative port, create a RECONFIGURE event and send it at
 * once, returning the send result. The other static helpers stand alone: one measures how many
 * configured channel ports appear among the active COM ports, one echoes a port status line to
 * stdout and the log, and one compares two SIM CCIDs loosely.
 */
package dorneza.preloader;

import dorneza.com_port.ComPort;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;
import dorneza.event.Event;
import dorneza.logger.Log;
import dorneza.prototypes.KROSDriverEventSender;
import dorneza.prototypes.SendEventResult;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class PreloaderHelper {
	public static SendEventResult reconfigure(ServerInfo serverInfo, String message) {
		System.out.println("need reconfigure!");
		Log.log("preloader", "reconfigure").info("need reconfigure!");
		KROSDriverEventSender eventSender = new KROSDriverEventSender(serverInfo.getServerAddress(), serverInfo.getServerPort());
		eventSender.setAlternativePort(serverInfo.getServerAlternativePort());
		Event event = eventSender.createNeedConfingReconfigure(message);
		return eventSender.sendEvent(event);
	}
	/**
	 * The channel's phone is what identifies it to the server; it is passed as the channel name of
	 * the event.
	 */
	public static SendEventResult reconfigureChannel(ChannelInfo channelInfo, ServerInfo serverInfo, String message) {
		System.out.println("need reconfigure channel:" + channelInfo.getPhone());
		Log.log("preloader", "reconfigure").info("need reconfigure channel:" + channelInfo.getPhone());
		KROSDriverEventSender eventSender = new KROSDriverEventSender(serverInfo.getServerAddress(), serverInfo.getServerPort());
		eventSender.setAlternativePort(serverInfo.getServerAlternativePort());
		Event event = eventSender.createNeedChannelReconfigure(channelInfo.getPhone(), message);
		return eventSender.sendEvent(event);
	}
	/**
	 * Returns the share, from 0 to 100, of configured channels whose port name matches an active
	 * COM port ignoring case; with 3 channels and 2 matched ports the result is 100.0 * 2 / 3 =
	 * 66.67. An empty channel map returns 0 before the division could divide by zero.
	 */
	public static double getComPortAvailablePercentage(Configuration configuraion, ComPort[] activeComPort) {
		Map<String, ChannelInfo> channelInfoMap = configuraion.getChannelInfoMap();
		if(channelInfoMap.isEmpty()) {
			return 0;
		}
		int availableCount = 0;
		for(ChannelInfo channelInfo : channelInfoMap.values()) {
			String portName = channelInfo.getPort().toLowerCase();
			Predicate<ComPort> filter = t -> t.getName().toLowerCase().equals(portName);
			if(Stream.of(activeComPort).anyMatch(filter)) {
				availableCount++;
			}
		}
		return 100.0 * availableCount / channelInfoMap.size();
	}
	public static void printComPortStatus(String comPortName, String message) {
		System.out.println(comPortName + "\t" + message);
		Log.log("preloader", "printComPortStatus").info(comPortName + "\t" + Log.buildMessage(message));
	}
	/**
	 * Both CCIDs must be non-empty and at least 8 characters long; they then match if they are
	 * equal ignoring case or if either is a prefix of the other, so a 19-digit and a 20-digit form
	 * of the same CCID compare equal.
	 */
	public static boolean ccidsEqual(String ccid1, String ccid2) {
		if(ccid1 == null || ccid1.isEmpty()) {
			return false;
		}
		if(ccid2 == null || ccid2.isEmpty()) {
			return false;
		}
		if(ccid1.length() < 8) {
			return false;
		}
		if(ccid2.length() < 8) {
			return false;
		}
		if(ccid1.toLowerCase().equals(ccid2.toLowerCase())) {
			return true;
		}
		if(ccid1.toLowerCase().startsWith(ccid2.toLowerCase())) {
			return true;
		}
		if(ccid2.toLowerCase().startsWith(ccid1.toLowerCase())) {
			return true;
		}
		return false;
	}
}
