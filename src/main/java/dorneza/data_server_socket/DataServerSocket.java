/*
 * A thread that listens on one TCP port per channel and type, gives each accepted client its own
 * SendDataThread, and passes every string handed to sendData to all of them. The constructor opens
 * the port at once, start() runs the accept loop, and stopServer closes the listener and
 * interrupts the client threads. Static helpers choose ports between 2500 and 2700, derived from a
 * COM port name or handed out in rotation.
 */
package dorneza.data_server_socket;

import dorneza.logger.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** открывает серверный сокет на заданном порту, сокет используется для передачи клиентам данных*/
public class DataServerSocket extends Thread {
	private static final int MIN_PORT = 2500;
	private static final int MAX_PORT = 2700;
	/**
	 * Shared by all instances; holds the port getNextPort hands out next.
	 */
	private static int nextPort = MIN_PORT;
	private ServerSocket serverSocket;
	private int port;
	private String channelName;
	private List<SendDataThread> threads;
	private final String type;
	
	public DataServerSocket(int port, String channelName, String type) {
		// A copy-on-write list lets sendData iterate while the accept loop adds clients, with no
		// locking.
		threads = new CopyOnWriteArrayList<>();
		this.port = port;
		this.channelName = channelName;
		this.type = type;
		setName("data server socket thread, channel:" + channelName + ", type: " + type);
		init();
	}
	
	final void init() {
		try {
			// If binding fails the error is only logged and serverSocket stays null, which run
			// checks before accepting.
			serverSocket = new ServerSocket(port);
			System.out.println("start server " + channelName + ", " + type + ", on port: " + port);
			Log.log("gsmModemDriver", "DataServerSocket").info("start server " + channelName + ", " + type + ", on port: " + port);
		} catch (IOException ex) {
			Log.log("gsmModemDriver", "DataServerSocket").error(ex, ex);
		}
	}
	
	/** добавляет строку в очередь отправки данных
	 * @param data - строка для отправки, будет добавлена в очередь для данного канала с соответствующим портом
	 * */
	public void sendData(String data) {
		// Each client gets the string in its own queue; with no clients connected the data is not
		// kept anywhere.
		threads.forEach(t -> t.addData(data));
	}
	
	@Override
	public void run() {
		super.run();
		// the port could not be opened in init: there is nothing to accept
		if (serverSocket == null) {
			return;
		}
		try {
			while (true) {
				if (serverSocket.isClosed()) {
					break;
				}
				// accept blocks until a client connects; closing the socket in stopServer makes it
				// throw, which ends the loop through the catch and finally.
				Socket clientSocket = this.serverSocket.accept();
				System.out.println("accepted:" + clientSocket.toString());
				Log.log("gsmModemDriver", "DataServerSocket").info("accepted:" + clientSocket.toString());
				SendDataThread sendDataThread = new SendDataThread(clientSocket, channelName);
				this.threads.add(sendDataThread);
				sendDataThread.start();
			}
		} catch (IOException e) {
		} finally {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/** получить следующий номер порта, после MAX_PORT вернет снова MIN_PORT */
	public synchronized static int getNextPort() {
		// Wraps after MAX_PORT: with nextPort at 2700 the call returns 2700, and the following
		// call resets and returns 2500.
		if (nextPort > MAX_PORT) {
			nextPort = MIN_PORT;
		}
		return nextPort++;
	}
	
	/** получает номер порта на основе названия канала*/
	public static int getAssociatedPort(String comName, String type) {
		// The port is MIN_PORT plus the COM index plus an offset of 0 for "event", 10 for "data"
		// and 1 otherwise: com3 with "data" gives 2500 + 2 + 10 = 2512.
		int addIndex = 1;
		if (type.toLowerCase().equals("event")) {
			addIndex = 0;
		}
		if (type.toLowerCase().equals("data")) {
			addIndex = 10;
		}
		int baseIndex = 0;
		switch (comName.toLowerCase()) {
			case "com1": baseIndex = 0; break;
			case "com2": baseIndex = 1; break;
			case "com3": baseIndex = 2; break;
			case "com4": baseIndex = 3; break;
			case "com5": baseIndex = 4; break;
			case "com6": baseIndex = 5; break;
			// Names other than com1 to com6 fall back to the rotating counter.
			default:
				return getNextPort();
		}
		// Moves the rotation counter just past the derived port, so later getNextPort calls
		// continue from the port after it.
		nextPort = MIN_PORT + baseIndex + addIndex + 1;
		return nextPort - 1;
	}
	
	/** остановка сервера и потоков отправки данных */
	public void stopServer() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ex) {
			Log.log("gsmModemDriver", "DataServerSocket").error(ex, ex);
		}
		
		// Interrupting ends each SendDataThread at its next sleep; a thread busy writing finishes
		// its queue first.
		threads.forEach(t -> t.interrupt());
	}
}
