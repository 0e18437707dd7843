/*
 * Serves modem-style text over TCP. It listens on one port and accepts one client at a time. It
 * splits the incoming bytes into CR LF terminated lines and passes each line to the event handler,
 * and it writes replies back to the client accepted most recently. The constructor binds the port
 * through init; run then loops, accepting clients until the server socket is closed or the thread
 * is interrupted. The send methods share lastSocket with that loop.
 */
package dorneza.prototypes.event_source;

import dorneza.channel.StateCheckResult;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketEventSource extends EventSourcePrototype {
    /**
     * Null until init binds; checkConnection reads its state to decide whether run keeps looping
     * and whether init binds again.
     */
    private ServerSocket serverSocket = null;
    /**
     * The client accepted most recently; every send method writes here and returns false while it
     * is null or closed.
     */
    private Socket lastSocket = null;
    private int listenPort;

    public SocketEventSource(int listenPort, String channelName, IEventHandler handler) {
        super(channelName, handler);

        this.listenPort = listenPort;
        // A failed bind is only logged: serverSocket stays null, so a later run returns at once
        // without accepting anyone.
        init();
    }

    /**
     * Binds the port once; a later call while it is bound succeeds without binding again.
     */
    @Override
    public boolean init() {
        if (checkConnection()) {
            return true;
        }
        try {
            serverSocket = new ServerSocket(listenPort);
            return true;
        } catch (IOException ex) {
            Log.log("socketEventSource", "init").error(ex, ex);
            return false;
        }
    }

    /**
     * Blocks in accept, then reads that one client until its socket is closed; the parameter is
     * replaced by the client's stream before use. Returns at once when no server socket exists.
     */
    private void readData(InputStream s) throws Exception {
        if (serverSocket == null) {
            return;
        }

        int nextByte;
        int symbol;
        char lastSymbol;

        lastSocket = serverSocket.accept();
        s = lastSocket.getInputStream();

        while(!lastSocket.isClosed()) {
            nextByte = s.read();
            StringBuilder stringBuilder = new StringBuilder();

            // Bytes are gathered one at a time; end of stream (-1) and also a zero byte leave this
            // loop, and any text gathered since the last CR LF is dropped when the outer loop
            // makes a new buffer.
            while(nextByte > 0) {
                receiveAnyData = true;

                symbol = nextByte;

                lastSymbol = (char) symbol;
                stringBuilder.append((char) symbol);

                nextByte = s.read();
                symbol = nextByte;

                // a line ends with CR LF; the LF starts the next buffer
                if (lastSymbol == '\r' && symbol == '\n') {
                    // Each dispatched text keeps its trailing CR, and every one after the first
                    // starts with the LF, so "AT\r\nOK\r\n" gives "AT\r" and then "\nOK\r".
                    getEventHandler().processCommand(stringBuilder.toString(), channelName, this);
                    // channelStateController may be null; when present it is told of each
                    // dispatched line.
                    if (channelStateController != null) {
                        channelStateController.onAnswer();
                    }
                    stringBuilder = new StringBuilder();
                }
            }
            // the client has closed its end: the next client is accepted
            if (nextByte < 0) {
                lastSocket.close();
            }
        }
    }

    @Override
    public void run() {
        InputStream s = null;
        // Closing or interrupting the source ends this thread; other failures are logged and the
        // next client is accepted.
        while(!isInterrupted() && checkConnection()) {
            try {
                readData(s);
            } catch (IOException ex) {
                Log.log("socketEventSource", "run").error(ex, ex);
            } catch (InterruptedException ex) {
                Log.log("socketEventSource", "run").error(ex, ex);
                return;
            } catch (Exception ex) {
                Log.log("socketEventSource", "run").error(ex, ex);
            } finally {
                // readData takes its stream from the accepted socket, so that socket is closed
                try {
                    // Closing an already closed socket has no effect, so a client that readData
                    // already ended causes no error here.
                    if (lastSocket != null) {
                        lastSocket.close();
                    }
                } catch (IOException ex) {
                    Log.log("socketEventSource", "run").error(ex, ex);
                }
            }
        }
    }

    @Override
    public boolean sendData(String str) {
        return sendData(str, false);
    }

    @Override
    public boolean sendCSDData(byte[] data) {
        // CSD binary data is always refused with an exception, never with a false return.
        throw new UnsupportedOperationException("CSD commands to socket not supported now");
    }

    @Override
    public boolean sendControlCommand(String str) {
        // Goes through sendData(str, false), so it returns false while the source is in CSD mode.
        return sendData(str);
    }

    @Override
    public boolean sendByte(byte value) {
        // Unlike sendData, no CSD mode check is made, so single bytes go out in either mode.
        if (lastSocket == null || lastSocket.isClosed()) {
            return false;
        }

        OutputStream s = null;

        try {
            s = lastSocket.getOutputStream();
            s.write(value);
        } catch (IOException ex) {
            return false;
        } finally {
            // The stream is flushed, not closed: closing a socket's output stream closes the
            // socket too.
            if (s != null) {
                try {
                    s.flush();
                } catch (IOException ex) {
                    Log.log("socketEventSource", "sendByte").error(ex, ex);
                }
            }
        }

        return true;
    }

    @Override
    public boolean sendData(String str, boolean ignoreCSDMode) {
        // ignoreCSDMode lets a caller write text even while isCSD reports CSD mode; otherwise
        // nothing is sent.
        if (!ignoreCSDMode && isCSD()) {
            return false;
        }

        if (lastSocket == null || lastSocket.isClosed()) {
            return false;
        }

        OutputStream s = null;

        try {
            // Writes to the current client only: "AT" goes out as "AT\r" and "AT\r" is sent
            // unchanged, encoded with the platform default charset.
            s = lastSocket.getOutputStream();
            // The modem runs a command when its CR arrives, so one is added unless already there.
            s.write((str.endsWith("\r") ? str : str + "\r").getBytes());
        } catch (IOException ex) {
            // A failed write is reported as false without logging, while flush failures below are
            // logged.
            return false;
        } finally {
            // As in sendByte, the connection stays open for the next command.
            if (s != null) {
                try {
                    s.flush();
                } catch (IOException ex) {
                    Log.log("socketEventSource", "sendByte").error(ex, ex);
                }
            }
        }

        return true;
    }

    /**
     * True only when a server socket exists, is open and is bound.
     */
    private boolean checkConnection() {
        if (serverSocket == null) {
            return false;
        }

        if (serverSocket.isClosed()) {
            return false;
        }

        return serverSocket.isBound();
    }

    @Override
    public void close() {
        // Closing the server socket ends run's loop at its next check; closing the client unblocks
        // a read that is waiting on it.
        stopLoggers();

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (lastSocket != null) {
                lastSocket.close();
            }
        } catch (IOException ex) {
            Log.log("socketEventSource", "sendByte").error(ex, ex);
        }
    }

    @Override
    public StateCheckResult isAvailable() {
        // Always reports success, whether or not a port is bound or a client is connected.
        return StateCheckResult.createSuccessResult();
    }
}
