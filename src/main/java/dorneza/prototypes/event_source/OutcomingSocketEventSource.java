/*
 * TCP client event source: the constructor connects to the given server. Once the caller starts
 * the thread, this object's run loop reads the server's output line by line and passes each
 * non-blank line whole to the event handler. When the connection is found closed the loop
 * reconnects, and after an I/O error it waits five seconds before the next attempt. Outgoing text
 * is written as lines through an auto-flushing PrintWriter, which stays null until a connection
 * succeeds. close interrupts the loop and closes the socket, which ends the thread.
 */
package dorneza.prototypes.event_source;

import dorneza.channel.StateCheckResult;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class OutcomingSocketEventSource extends EventSourcePrototype {

    /**
     * Pause between reads in normal operation; readLine itself blocks until a line arrives.
     */
    private static final long READ_WAIT_TIME_MS = 1;
    /**
     * Pause used after an IOException, so a broken connection is retried every five seconds.
     */
    private static final long EXTENDED_READ_WAIT_TIME_MS = 5000;

    private String serverAddress;
    private int serverPort;
    private Socket socket;

    /**
     * Both are replaced on each successful connect and stay null until the first one.
     */
    BufferedReader in = null;
    PrintWriter out = null;

    public OutcomingSocketEventSource(String serverAddress, int port, String channel_name, IEventHandler eventHandler) {
        super(channel_name, eventHandler);
        this.serverAddress = serverAddress;
        this.serverPort = port;

        init();

        Log.log("gsmModemDriver", "OutcomingSocketEventSource").info("start outcomin socket channel: " + channel_name);
    }

    @Override
    public boolean sendData(String data, boolean ignoreCSD) {
        if (!ignoreCSD && isCSD()) {
            return false;
        }

        if (out == null) {
            return false;
        }

        // println adds a line separator and the writer auto-flushes; PrintWriter does not throw on
        // write errors, so true only means the line was handed to the writer.
        out.println(data);

        return true;
    }

    @Override
    public void close() {
        stopLoggers();
        // The reading thread ends instead of reconnecting.
        interrupt();
        // The interrupt is set before the socket closes: closing makes a blocked readLine throw,
        // and the next sleep in run then sees the interrupt and returns.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            Log.log("outcomingSocketEventSource", "close").error(ex, ex);
        }
    }

    /**
     * Connects once; a later call while connected succeeds without a second connection, which
     * would end the first on a server that takes one client.
     */
    @Override
    public boolean init() {
        if (checkConnection()) {
            return true;
        }
        try {
            // A failed connect is reported as false; run retries through reconnect on a later
            // pass.
            socket = new Socket(serverAddress, serverPort);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            return true;
        } catch (IOException ex) {
        }

        return false;
    }

    @Override
    public boolean sendData(String data) {
        return sendData(data, false);
    }

    @Override
    public boolean sendCSDData(byte[] dataBytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendControlCommand(String command) {
        // Unlike the serial sources, control commands here go through the CSD check.
        return sendData(command);
    }

    @Override
    public boolean sendByte(byte byte_data) {
        if (out == null) {
            return false;
        }

        // The byte is written as decimal text, e.g. 13 goes out as the characters "13" and a line
        // separator, not as a raw byte.
        out.println(byte_data);
        return true;
    }

    @Override
    public void run() {

        // Switches to the long wait only after an IOException and back to 1 ms after a successful
        // read; reconnect attempts themselves do not change it.
        boolean hasSocketProblems = false;

        while (true) {
            try {
                if (hasSocketProblems) {
                    Thread.sleep(EXTENDED_READ_WAIT_TIME_MS);
                } else {
                    Thread.sleep(READ_WAIT_TIME_MS);
                }

                if (checkConnection()) {
                    readData();
                    hasSocketProblems = false;
                } else {
                    reconnect();
                }
            } catch (IOException ex) {

                Log.log("outcomingSocketEventSource", "run").error(ex, ex);

                hasSocketProblems = true;
            } catch (InterruptedException ex) {
                Log.log("outcomingSocketEventSource", "run").error(ex, ex);

                return;
            } catch (Exception ex) {
                Log.log("outcomingSocketEventSource", "run").error(ex, ex);
            }
        }
    }

    /**
     * Check socket connection
     */
    private boolean checkConnection() {
        if (socket == null) {
            return false;
        }

        // Socket.isConnected stays true after close, so closed and input-shutdown sockets are
        // ruled out first.
        if (socket.isClosed()) {
            return false;
        }

        if (socket.isInputShutdown()) {
            return false;
        }

        return socket.isConnected();
    }

    /**
     * Try to reconnect server
     */
    private boolean reconnect() {
        try {
            if (socket != null) {
                try {
                    // The old socket is closed first, so init's checkConnection sees it closed and
                    // opens a new one instead of returning early.
                    socket.close();
                } catch (IOException ex) {
                }
            }

            init();

            return checkConnection();
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Data is empty
     */
    private boolean isDataIsEmpty(String data) {
        if (data == null) {
            return true;
        }

        // Lines made only of CR and LF count as empty, e.g. "\r" is empty.
        return data.replace("\r", "").replace("\n", "").isEmpty();
    }

    /**
     * Prepare incoming data for processing
     */
    public static List<String> prepareData(String data) {

        // Returns a one-element list with the whole line, e.g. "OK" gives ["OK"]; null gives an
        // empty list.
        List<String> commands = new ArrayList<>();

        if (data == null) {
            return commands;
        }

        commands.add("CMGL");
        commands.add("CPMS");

        String[] split = {data};

        return Arrays.asList(split);
    }

    /**
     * Read and process incoming data from socket
     *
     * @throws Exception
     */
    private void readData() throws Exception {
        if (in == null) {
            return;
        }

        // readLine returns null at end of stream: the server has closed the connection, so the
        // socket is closed and the next pass reconnects after the extended wait.
        String data = in.readLine();
        if (data == null) {
            socket.close();
            throw new IOException("end of stream");
        }

        try {

            // Blank lines return before onAnswer, so they do not count as an answer.
            if (isDataIsEmpty(data)) {
                return;
            }

            receiveAnyData = true;

            Log.log(channelName, "readData").info(Log.buildMessage(data));

            final List<String> prepareData = prepareData(data);

            prepareData.stream()
                    .filter(Objects::nonNull)
                    .forEach(prepared -> {
                        try {

                            getEventHandler().processCommand(prepared, channelName, OutcomingSocketEventSource.this);

                        } catch (Exception e) {

                            // A handler failure for one item is logged without stopping the
                            // others.
                            String message = "problem prepared data: " + prepared + ", e: " + e.getMessage();
                            Log.log(channelName, "readData").error(e, e);
                            Log.log(channelName, "readData").error(message);
                        }
                    });

        } catch (Exception e) {

            String message = "problem data: " + data + ", e: " + e.getMessage();
            Log.log(channelName, "readData").error(e, e);
            Log.log(channelName, "readData").error(message);

            // Rethrown to run, which logs it; onAnswer is then skipped for this line.
            throw e;
        }

        if (channelStateController != null) {
            channelStateController.onAnswer();
        }
    }

    @Override
    public StateCheckResult isAvailable() {
        // Always reports success, even while disconnected.
        return StateCheckResult.createSuccessResult();
    }
}
