/*
 * Builds a plain-text report and sends it on each request. The report has one "key:     value"
 * line per item, joined with newlines, and covers runtime, OS, memory, working directory, serial
 * ports, configuration, event queue, server reachability and per-channel SMS storage.
 * getInterruptTimeout returns INFINITE_TIMEOUT (0), so BaseHttpHandler's watchdog thread returns
 * at once and the slow network probes below are never cut off by the 12-second default.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.com_port.FlowControl;
import dorneza.configuration.ServerInfo;
import dorneza.controllers.SendingEventsQueueController;
import dorneza.sms.SMSStorageInfo;
import dorneza.util.JavaUtil;
import dorneza.util.MemoryUtil;
import dorneza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DiagnosticHandler extends BaseHttpHandler
{
	private List<String> getDiagnosticInfoAsList()
	{
		List<String> infoList = new ArrayList<>();

		infoList.add(concat("java", JavaUtil.getJavaVersionText()));
		infoList.add(concat("uptime", JavaUtil.getProcessUptime()));
		infoList.add(concat("OS", SystemUtil.getSystemInfo()));
		infoList.add(concat("user", SystemUtil.getUserInfo()));
		infoList.add(""); //empty line

		infoList.add(concat("memory", MemoryUtil.getMemoryInfo()));

		File file = new File(".");
		infoList.add("LOGS");
		infoList.add(concat("location", file.getAbsolutePath()));
		infoList.add(""); //empty
		
		infoList.add(concat("comports", Arrays.toString(GsmModemDriver.getSerialPortNames())));
		infoList.add(concat("version", VersionController.getBuildVersion()));
		infoList.add(concat("config", GsmModemDriver.loadConfiguration().getInfo()));

		infoList.add("com property:");
		infoList.add(concat("new com port library", Boolean.toString(GsmModemDriver.USE_NEW_COM_PORT_LIBRARY_FLAG)));
		
		infoList.add(concat("flow", FlowControl.getInstance().getFlowControlInfo()));
		
		infoList.add("processed events");
		// The count is the size of the list returned by getLastEvents(100), not a separately kept
		// total.
		infoList.add(concat("send_events_count", "" + ProcessedEventsHandler.getLastEvents(100).size()));
		infoList.add(concat("queue_events_count", "" + ProcessedEventsHandler.getSendQueueSize()));
		infoList.add(concat("queue_event_alive", "" + SendingEventsQueueController.getInstance().isRunning()));

		Map<String, SMSStorageInfo> allChannelsSmsStorageInfoMap = SMSStorageHandler.getAllChannelsSmsStorageInfoMap();

		ServerInfo serverInfo = GsmModemDriver.loadConfiguration().getServerInfo();
		int connectCount = 0;
		int connectTry = 5;
		// Makes five connect attempts, each limited to a 200 ms connect timeout, so this loop
		// alone can take about a second when the server is down.
		for (int i = 0; i < connectTry; i++)
		{
			if (serverAvailable(serverInfo))
				connectCount++;
		}

		// The cast comes before the division, so 3 successes give 3.0 / 5 * 100 = 60.0%, where
		// integer division would give 0.
		double connectPercent = (double) connectCount / connectTry * 100;

		infoList.add(concat("server_connection_percent", connectPercent + "%"));

		infoList.add(concat("is KROS service", Boolean.toString(GsmModemDriver.isRunAsKROSService())));

		// Appends one line per channel after all the other items, keyed "smsUse_" plus the channel
		// name, in the map's iteration order.
		allChannelsSmsStorageInfoMap.entrySet().forEach(entry -> infoList.add(concat("smsUse_" + entry.getKey(), entry.getValue().getShortMemoryUsageTextInfo())));

		return infoList;
	}

	public boolean serverAvailable(ServerInfo serverInfo)
	{
		Socket socket = null;

		try
		{
			String serverAddress = serverInfo.getServerAddress();
			int serverPort = serverInfo.getServerPort();
			InetSocketAddress serverSocketAddress = new InetSocketAddress(serverAddress, serverPort);
			socket = new Socket();
			int timeout = 200; //ms
			
			socket.connect(serverSocketAddress, timeout);
			return socket.isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// The socket is closed on both success and failure, and errors raised by close are
			// ignored.
			if (socket != null)
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	private String getDiagnosticInfo()
	{
		return getDiagnosticInfoAsList().stream().collect(Collectors.joining("\n"));
	}

	private static String concat(String key, String value)
	{
		// For example, concat("java", "x") gives "java:     x".
		return key + ":     " + value;
	}

	@Override
	public void myHandle(HttpExchange he) throws IOException
	{
		writeAnswer(he, getDiagnosticInfo());
	}

	@Override
	protected long getInterruptTimeout()
	{
		return INFINITE_TIMEOUT;
	}

}
