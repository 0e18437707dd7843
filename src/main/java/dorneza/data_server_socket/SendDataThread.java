/*
 * One thread per connected client that drains a queue of strings into that client's socket.
 * addData may be called from any thread, while run empties the queue every 100 ms and writes each
 * entry with writeUTF until the socket is closed or the thread is interrupted.
 */
package dorneza.data_server_socket;

import dorneza.logger.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/** класс нитки для каждого подключенного клиента, очередь отправки данных*/
class SendDataThread extends Thread {
	private Socket socket = null;
	private DataOutputStream dataOutputStream = null;

	public SendDataThread(Socket socket, String channel) {
		this.socket = socket;
		if (socket != null)
			setName("send data thread from channel " + channel + " to " + socket.toString());
		init();
	}
	
	private Deque<String> sendQueue = new ConcurrentLinkedDeque<>();
	
	final boolean init() {
		try {
			OutputStream outputStream = socket.getOutputStream();
			// If getOutputStream fails, dataOutputStream stays null and sendData then passes over
			// every queued entry.
			dataOutputStream = new DataOutputStream(outputStream);
			return true;
		} catch (IOException ex) {
			Log.log("gsmModemDriver", "SendDataThread").error(ex, ex);
			return false;
		}
	}
	
	public void addData(String data) {
		String end = "\r\n";
		boolean endsWithNR = data.endsWith(end);
		if (!endsWithNR) {
			// Every message ends with CRLF: "ok" is queued as "ok\r\n", and "ok\r\n" is queued
			// unchanged.
			data += end;
		}
		sendQueue.addLast(data);
	}
	
	private boolean sendData(String data) {
		if (dataOutputStream != null) {
			try {
				// writeUTF prefixes a two-byte length and uses modified UTF-8, so clients must
				// read that framing; a string over 65535 encoded bytes throws an IOException and
				// drops the client.
				dataOutputStream.writeUTF(data);
			} catch (IOException ex) {
				// a client that cannot be written to is dropped: closing its socket ends run()
				Log.log("gsmModemDriver", "SendDataThread").error(ex, ex);
				try {
					socket.close();
				} catch (IOException closeEx) {
				}
				return false;
			}
		}
		return false;
	}
	
	@Override
	public void run() {
		while (!socket.isClosed()) {
			while (sendQueue.size() > 0) {
				String data = sendQueue.poll();
				sendData(data);
			}
			
			try {
				// The pause keeps the idle thread from spinning; an interrupt from stopServer ends
				// the thread here.
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
