/*
 * Serial-port event source built on jSSC: the constructor opens the port through
 * SerialPortController, registers itself as the port's event listener and starts a separate thread
 * that sends the modem's initial AT commands. Incoming bytes arrive through serialEvent callbacks.
 * Each callback reads the announced number of bytes, splits the text into answers, marks the
 * channel as answered and passes each answer to the event handler. Outgoing text goes through
 * sendData, which refuses while the channel is in CSD mode unless told to ignore it; raw CSD
 * bytes, control commands and single bytes bypass that check. Send failures are logged and
 * reported as false rather than thrown.
 */
package dorneza.prototypes.event_source;

import dorneza.at_commands.ModemAnswers;
import dorneza.channel.StateCheckResult;
import dorneza.com_port.ComPort;
import dorneza.com_port.MySerialPortException;
import dorneza.com_port.SerialPortController;
import dorneza.interfaces.IEventHandler;
import dorneza.logger.Log;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class ComPortEventSource extends CommonComPortEventSource implements SerialPortEventListener {

    private SerialPortController serialPortController;

    public ComPortEventSource(ComPort com_port, String channel_name, IEventHandler event_handler) {
        super(channel_name, event_handler);
        // The controller is created before init(), which the constructor calls at once, so the
        // port is opened during construction.
        serialPortController = new SerialPortController(com_port);

        init();
    }

    @Override
    public boolean init() {
        try {
            serialPortController.open();
            // The listener is registered before the init thread starts, so modem replies to the
            // initial AT commands are delivered to serialEvent.
            serialPortController.addListener(this);
            // initChannel sleeps 200 ms after each command, so it runs on its own thread and the
            // constructor does not block; true is returned as soon as that thread starts, whatever
            // the commands' outcome.
            Thread thread = new Thread(() -> {
                try {
                    initChannel(ComPortEventSource.this);
                } catch (InterruptedException ex) {
                }
            });
            thread.setName("init channel thread");
            thread.start();

            return true;
        } catch (MySerialPortException ex) {
            Log.log("comPortEventSource", "init").error(ex, ex);
        }

        return false;
    }

    @Override
    public boolean sendData(String data) {
        return sendData(data, false);
    }

    @Override
    public boolean sendCSDData(byte[] dataBytes) {
        try {
            // Logging has its own try, so a failure while formatting or writing the log entry
            // still lets the bytes be sent.
            try {
                Log.log(channelName, "send").info(Log.buildMessage(Arrays.toString(dataBytes)));
            } catch (Exception e) {
                Log.log("comPortEventSource", "sendCSDData").error(e, e);
            }

            return serialPortController.sendData(dataBytes);
        } catch (Exception ex) {
            Log.log("comPortEventSource", "sendCSDData").error(ex, ex);
        }

        return false;
    }

    @Override
    public boolean sendControlCommand(String command) {
        try {
            Log.log(channelName, "send").info(Log.buildMessage(command));
            // Unlike sendData, control commands skip the CSD check; the text is encoded with the
            // platform default charset.
            return serialPortController.sendData(command.getBytes());
        } catch (Exception ex) {
            Log.log("comPortEventSource", "sendControlCommand").error(ex, ex);
        }

        return false;
    }

    @Override
    public boolean sendByte(byte byte_data) {
        try {
            return serialPortController.sendByte(byte_data);
        } catch (Exception ex) {
            Log.log("comPortEventSource", "sendByte").error(ex, ex);
        }

        return false;
    }

    /**
     * Ф-ция вызывается каждый раз когда поступают какие-либо данные в Com порт из модема
     */
    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event == null) {
            return;
        }

        int eventType = event.getEventType();
        getEventType(eventType);

        int event_value = event.getEventValue();
        //размер входных данных (в байтах) это тоже event value
        if (event_value > 0) {

            // The flag is set before reading, so it turns true even if the read below fails.
            receiveAnyData = true;

            try {
                StringBuilder dataStringBuilder = new StringBuilder();
                SerialPort serialPort = serialPortController.getSerialPort();
                try {
                    // A read failure ends the loop but keeps what was read so far, and that
                    // partial text is still processed below.
                    for (int i = 0; i < event_value; i++) {
                        //считываем по 1 байту
                        dataStringBuilder.append(serialPort.readString(1));
                    }
                } catch (Exception e) {
                    Log.log("comPortEventSource", "serialEvent").error(e, e);
                    Log.log("comPortEventSource", "serialEvent").info("data after exception: " + dataStringBuilder.toString());
                }

                String eventText = dataStringBuilder.toString();

                Log.log(channelName, "receive").info(Log.buildMessage(eventText));

                String[] splitEvents;

                // Text containing the CMGL marker is kept as one event so its several lines reach
                // the handler together; other text is split on CRLF with empty pieces dropped,
                // e.g. "\r\nOK\r\n" becomes just "OK".
                if (eventText.contains(ModemAnswers.CMGL)) {
                    splitEvents = new String[]{eventText};
                } else {
                    splitEvents = Arrays.stream(eventText.split("\r\n"))
                            .filter(Objects::nonNull)
                            .filter(it -> !it.isEmpty())
                            .toArray(String[]::new);
                }

                // onAnswer is called once per callback before dispatch, even when every split
                // piece was empty.
                if (channelStateController != null) {
                    channelStateController.onAnswer();
                }

                for (String oneEvent : splitEvents) {
                    try {

                        getEventHandler().processCommand(oneEvent, channelName, this);
                    } catch (Exception ex) {
                        String message = "problem data: " + oneEvent + ", e: " + ex.getMessage();
                        Log.log("comPortEventSource", "serialEvent").error(message);
                        Log.log("comPortEventSource", "serialEvent").error(ex, ex);

                        // The rethrow is caught by the outer catch below, so one failing answer
                        // stops the remaining answers of this callback from being handled.
                        throw ex;
                    }
                }

            } catch (SerialPortException ex) {
                Log.log("comPortEventSource", "serialEvent").error(ex, ex);
            } catch (Exception ex) {
                Log.log("comPortEventSource", "serialEvent").error(ex, ex);
            }
        }
    }

    @Override
    public boolean sendData(String data, boolean ignoreCSD) {
        try {
            // In CSD state text is refused with false unless ignoreCSD is true; sendData(String)
            // always passes false, so it is refused then.
            if (!ignoreCSD && isCSD()) {
                return false;
            }
            Log.log(channelName, "send").info(Log.buildMessage(data));
            return serialPortController.sendData(data);
        } catch (Exception ex) {
            Log.log("comPortEventSource", "sendData").error(ex, ex);
        }

        return false;
    }

    @Override
    public void close() {
        try {
            // Exceptions here, including one from reading the port name, are logged and not
            // rethrown to the caller.
            stopLoggers();
            System.out.println("close " + serialPortController.getSerialPort().getPortName());
            Log.log("comPortEventSource", "close").info("close " + serialPortController.getSerialPort().getPortName());

            serialPortController.close();
        } catch (Exception ex) {
            Log.log("comPortEventSource", "close").error(ex, ex);
        }
    }

    /**
     * Maps a serial port event type code to its name
     *
     * @return Event name
     */
    private static String getEventType(int typeCode) {
        switch (typeCode) {
            case SerialPort.MASK_RXCHAR:
                return "RXCHAR";
            case SerialPort.MASK_RXFLAG:
                return "RXFLAG";
            case SerialPort.MASK_TXEMPTY:
                return "TXEMPTY";
            case SerialPort.MASK_CTS:
                return "CTS";
            case SerialPort.MASK_DSR:
                return "DSR";
            case SerialPort.MASK_RLSD:
                return "RLSD";
            case SerialPort.MASK_BREAK:
                return "BREAK";
            case SerialPort.MASK_ERR:
                return "ERR";
            case SerialPort.MASK_RING:
                return "RING";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public StateCheckResult isAvailable() {

        // CTS is the modem's clear-to-send line; while it is down the channel is reported
        // unavailable.
        if (!serialPortController.isCTS()) {
            return StateCheckResult.createFailResult("com port cts flag is false!");
        }

        return StateCheckResult.createSuccessResult();
    }

    @Override
    protected boolean hasInComPortList() {
        // Names are compared in lower case, so "com3" and "COM3" match.
        String thisComPortName = serialPortController.getSerialPort().getPortName().toLowerCase();

        return Stream.of(SerialPortController.getSerialPortNames())
                .anyMatch(it -> it.toLowerCase().equals(thisComPortName));
    }
}
