/*
 * Runs the driver's embedded HTTP server on the JDK's com.sun.net.httpserver. start creates an
 * unbound server, binds it to the first free port among 8818 and the next four, maps each URL path
 * to its handler and begins serving. Every context created is also kept in allAddedContexts, which
 * is handed to the handler at "/all". stop must come after a successful start, because server is
 * only created there.
 */
package dorneza.http_server;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dorneza.http_server.handlers.ChannelsStateHandler;
import dorneza.http_server.handlers.DebugCommandHandler;
import dorneza.http_server.handlers.DiagnosticHandler;
import dorneza.http_server.handlers.FavIconHandler;
import dorneza.http_server.handlers.MainPageEventHandler;
import dorneza.http_server.handlers.ProcessedEventsHandler;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.http_server.handlers.ScheduledTaskHandler;
import dorneza.http_server.handlers.SendCommandHandler;
import dorneza.http_server.handlers.SupportedCommandsHandler;
import dorneza.http_server.handlers.TerminalHandler;
import dorneza.http_server.handlers.ThreadInfoHandler;
import dorneza.http_server.handlers.TranslatedCommandsHandler;
import dorneza.http_server.handlers.UnsavedLogHandler;
import dorneza.http_server.handlers.UtilHttpHandlers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DriverHttpServer {
	private HttpServer server;
	private static final int DEFAULT_HTTP_PORT = 8818;
	private int currentHttpPort = DEFAULT_HTTP_PORT;
	/**
	 * Holds every registered context in the order it was added.
	 */
	List<HttpContext> allAddedContexts = new ArrayList<>();
	
	public int getPort() {
		// getAddress stays null until a bind succeeds, so -1 means the server is not started or
		// not bound.
		if (server != null && server.getAddress() != null) 
			return server.getAddress().getPort();
		return -1;
	}
	
	private void addContext(String path, HttpHandler handler) {
		HttpContext context = server.createContext(path, handler);
		if (context != null) {
			allAddedContexts.add(context);
		}
	}
	
	/**
	 * A failed bind returns false instead of throwing, so start can try the next port; a backlog
	 * of 0 lets the system choose its default.
	 */
	private boolean tryBind(int port) {
		try {
			server.bind(new InetSocketAddress(port), 0);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
	public void start() throws IOException {
		server = HttpServer.create();
		// At most five ports are tried: if 8818 and 8819 are taken the server binds 8820, and
		// currentHttpPort is left at the bound port.
		for (int i = 0; i < 5; i++) {
			if (tryBind(currentHttpPort)) {
				break;
			}
			currentHttpPort++;
		}
		// After five failed binds the server has no address, so start throws instead of serving on
		// nothing.
		if (server.getAddress() == null) {
			throw new IOException("no free http port");
		}
		
		// Requests go to the context whose path is the longest matching prefix of the URI, so "/"
		// also receives every path not registered below.
		addContext("/", new MainPageEventHandler());
		addContext("/state", new ChannelsStateHandler());
		addContext("/pid", new UtilHttpHandlers.PidHttpHandler());
		addContext("/config", new UtilHttpHandlers.ConfigHttpHandler());
		addContext("/comports", new UtilHttpHandlers.ComPortsHttpHandler());
		addContext("/events", new ProcessedEventsHandler());
		addContext("/version", new UtilHttpHandlers.VersionHttpHandler());
		addContext("/memory", new UtilHttpHandlers.MemoryInfoHandler());
		addContext("/threads", new ThreadInfoHandler());
		addContext("/commands", new TranslatedCommandsHandler());
		addContext("/selftest", new DiagnosticHandler());
		addContext("/storage", new SMSStorageHandler());
		addContext("/send", new SendCommandHandler());
		addContext("/terminal", new TerminalHandler());
		addContext("/stop", new UtilHttpHandlers.StopServerHandler());
		addContext("/favicon.ico", new FavIconHandler());
		addContext("/unsaved", new UnsavedLogHandler());
		addContext("/task", new ScheduledTaskHandler());
		addContext("/supported", new SupportedCommandsHandler());
		// Registered last, when allAddedContexts already holds every other context.
		addContext("/all", new DebugCommandHandler(allAddedContexts));
		// No executor is set, so requests are handled by the server's default executor.
		server.start();
	}
	
	public void stop() {
		// A delay of 0 stops at once without waiting for exchanges still in progress.
		server.stop(0);
	}
}
