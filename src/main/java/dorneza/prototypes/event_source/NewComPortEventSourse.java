/*
 * Serial-port event source built on jSerialComm that polls instead of using callbacks. The
 * constructor opens the port and starts a thread that sends the initial AT commands. Incoming data
 * is read by this object's own run loop, which runs only once the caller starts the thread. Each
 * poll reads every available byte, forwards the raw text to the data server socket when one is
 * set, splits it into CRLF-separated lines and hands each line to the event handler. close stops
 * the loop by interrupting this thread, and isAvailable reports failure once that thread is no
 * longer alive.
 */
package dorneza.prototypes.event_source;

import com.fazecast.jSerialComm.SerialPort;

import dorneza.channel.StateCheckResult;
import dorneza.com_port.ComPort;
import dorneza.com_port.NewSerialPortController;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;
import dorneza.received_command.ReceivedCommand;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NewComPortEventSourse extends CommonComPortEventSource {

    /**
     * Poll interval in milliseconds while no bytes are waiting.
     */
    private static final int WAIT_DATA_TIMEOUT = 20;

    private NewSerialPortController serialPortController;

    public NewComPortEventSourse(ComPort comPort, String channel_name, IEventHandler event_handler) {
        super(channel_name, event_handler);
        this.serialPortController = new NewSerialPortController(comPort);

        init();
    }

    @Override
    public boolean sendData(String data, boolean ignoreCSD) {
        if (!ignoreCSD && isCSD()) {
            return false;
        }

        Log.log(channelName, "send NCPES line 46").info(Log.buildMessage(data));
        // In CSD state text is refused unless ignoreCSD is true; anything thrown by the controller
        // reaches the caller.
        return serialPortController.sendData(data);
    }

    @Override
    public void close() {
        try {
            stopLoggers();
        } catch (Exception ex) {
        }

        if (serialPortController != null) {
            serialPortController.removeComPortListener();
            serialPortController.close();
        }
        // Interrupting makes the current or next sleep in run throw, which ends the loop.
        this.interrupt();
    }

    @Override
    public boolean init() {
        serialPortController.open();

        // The initial AT commands run on a separate thread so the constructor does not wait out
        // the 200 ms pauses; an interrupt there is logged.
        Thread thread = new Thread(() -> {
            try {
                initChannel(NewComPortEventSourse.this);
            } catch (InterruptedException ex) {
                Log.log("comPortEventSource", "init").error(ex, ex);
            }
        });
        thread.setName("init channel thread");
        thread.start();

        return true;
    }

    @Override
    public boolean sendData(String data) {
        return sendData(data, false);
    }

    @Override
    public boolean sendCSDData(byte[] dataBytes) {
        Log.log(channelName, "send NCPES line 91").info(Log.buildMessage(Arrays.toString(dataBytes)));
        return serialPortController.sendData(dataBytes);
    }

    @Override
    public boolean sendControlCommand(String command) {
        Log.log(channelName, "send NCPES line 98").info(Log.buildMessage(command));
        // Control commands bypass the CSD check and are encoded with the platform default charset.
        return serialPortController.sendData(command.getBytes());
    }

    @Override
    public boolean sendByte(byte byte_data) {
        return serialPortController.sendByte(byte_data);
    }

    /**
     * вот тут получаем данные из COM порта
     */
    @Override
    public void run() {
        SerialPort serialPort = serialPortController.getSerialPort();

        while (true) {

            /**
             * Ожидаем данные в COM порту
             */
            while (serialPort.bytesAvailable() <= 0) {
                try {
                    // An interrupt while waiting for data ends run; this is how close stops the
                    // thread.
                    Thread.sleep(WAIT_DATA_TIMEOUT);
                } catch (InterruptedException ex) {
                    return;
                }
            }

            // The buffer is sized to the bytes waiting at this moment, so one pass reads
            // everything queued, possibly several lines at once.
            byte[] readBuffer = new byte[serialPort.bytesAvailable()];
            int numRead = serialPort.readBytes(readBuffer, readBuffer.length);

            /**
             * Если что-то прочитали
             */
            if (numRead > 0) {
                String data = new String(readBuffer);

                // Only the first received data is logged and printed here; later data is logged
                // per handled command below.
                if (!receiveAnyData) {
                    Log.log("comPortEventSource", "run").info(channelName + " receive data:" + Log.buildMessage(data));
                    System.out.println(channelName + " receive data:" + data);
                    receiveAnyData = true;
                }

                if (dataServerSocket != null) {
                    dataServerSocket.sendData(data);
                }
            }

            IEventHandler eventHandler = getEventHandler();
            if (eventHandler != null) {
                List<String> preProcessData = preProcessData(readBuffer);

                // onAnswer is called only when at least one non-empty line was received.
                if (!preProcessData.isEmpty() && channelStateController != null) {
                    channelStateController.onAnswer();
                }

                preProcessData.forEach((oneEvent) -> {
                    try {
                        List<ReceivedCommand> processCommand = eventHandler.processCommand(oneEvent, channelName, NewComPortEventSourse.this);
                        processCommand.forEach(receivedCommand -> {
                            Log.log(channelName, "receive NCPES line 146").info(receivedCommand.getShortInfo());
                        });
                    } catch (Exception e) {

                        // A failing line is logged and skipped; the remaining lines and the loop
                        // continue.
                        String message = "problem data: " + oneEvent + ", e: " + e.getMessage();
                        Log.log("comPortEventSource", "run").info(message);
                        Log.log("comPortEventSource", "run").error(e, e);
                    }
                });
            }
        }
    }

    private List<String> preProcessData(byte[] readBuffer) {
        // Splits on CRLF and drops empty pieces, e.g. "+CSQ: 15,0\r\n\r\nOK\r\n" yields "+CSQ:
        // 15,0" and "OK"; text without CRLF stays one line.
        String data = new String(readBuffer);

        return Stream.of(data.split("\r\n"))
                .filter(spl -> spl.length() > 0)
                .collect(Collectors.toList());
    }

    @Override
    protected boolean hasInComPortList() {
        // Case-insensitive match of this port's system name against the names the controller
        // lists.
        final String thisComPortName = serialPortController.getSerialPort().getSystemPortName().toLowerCase();
        return Stream.of(NewSerialPortController.getSerialPortNames())
                .anyMatch((t) -> t.toLowerCase().equals(thisComPortName));
    }

    @Override
    public StateCheckResult isAvailable() {
        // The polling thread must be running, since without it no data is read.
        if (!this.isAlive()) {
            return StateCheckResult.createFailResult("source thread not running");
        }

        if (!serialPortController.isCTS()) {
            return StateCheckResult.createFailResult("com port cts flag is false!");
        }

        return StateCheckResult.createSuccessResult();
    }
}
