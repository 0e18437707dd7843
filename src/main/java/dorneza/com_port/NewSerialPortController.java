/*
 * Serial port access through jSerialComm. Every send opens the port if needed and reapplies 115200
 * baud 8N1 plus the FlowControl mask. A failed string send is retried once on a freshly created
 * port object. Incoming data reaches a listener through a background thread that polls every 100
 * ms, while receiveLine and receiveData read directly. close and removeComPortListener stop that
 * thread.
 */
package dorneza.com_port;

import com.fazecast.jSerialComm.SerialPort;

import dorneza.logger.Log;

import java.util.stream.Stream;

public class NewSerialPortController implements ICommonSerialPortController{
    /**
     * Not final: recreateSerialPort swaps in a new object, and the polling thread reads this field
     * on each pass.
     */
    private SerialPort serialPort;
    /**
     * At most one polling thread is tracked; null when no listener is registered.
     */
    private Thread receiveDataThread = null;

    public NewSerialPortController(ComPort comPort) {
        serialPort = SerialPort.getCommPort(comPort.getName());
    }

    @Override
    public void setDefaultParams() {
        // Called before every send, so the port always uses the current FlowControl settings.
        serialPort.setComPortParameters(115200,8, SerialPort.ONE_STOP_BIT,SerialPort.NO_PARITY);
        serialPort.setFlowControl(getFlowControlMask());
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    @Override
    public boolean open() {
        if (serialPort == null) return false;
        // Up to five attempts. isOpen short-circuits, so an already open port succeeds on the
        // first pass without reopening.
        for (int i = 0; i < 5; i++) {
            boolean tryOpen = serialPort.isOpen() || serialPort.openPort();
            if (tryOpen) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean close() {
        // The reader thread is interrupted before the port closes; then up to five close attempts
        // are made.
        stopReceiveDataThread();
        for (int i = 0; i < 5; i++) {
            boolean tryClose = serialPort.closePort();
            if (tryClose) {
                return true;
            }
        }
        return false;
    }

    private void stopReceiveDataThread() {
        if (receiveDataThread != null) {
            try {
                // The interrupt makes the thread's sleep throw, and that breaks its loop. A read
                // already in progress still finishes its pass.
                receiveDataThread.interrupt();
                receiveDataThread = null;
            } catch (Exception ex) {
                Log.log("serialPortController", "stopReceiveDataThread").error(ex, ex);
            }
        }
    }

    @Override
    public boolean sendBytes(byte[] data) {
        // jSerialComm returns the count written or -1, so only a positive count gives true; a
        // partial write also counts as success.
        return serialPort.writeBytes(data,data.length) > 0;
    }

    @Override
    public boolean sendData(byte[] data) {
        // Unlike the String overload, there is no retry on a new port object.
        if(open()) {
            setDefaultParams();
            return sendBytes(data);
        }
        return false;
    }

    @Override
    public boolean sendData(String data){
        // The default adds a trailing carriage return.
        return sendData(data, true);
    }

    @Override
    public boolean sendByte(byte singleByte) {
        return sendBytes(new byte[]{singleByte });
    }

    /**
     * Closes the port object and replaces it with a fresh one for the same system name, then
     * reopens it. A running reader thread reads this field, so it moves to the new object.
     */
    private void recreateSerialPort(){
        String portName = serialPort.getSystemPortName();
        serialPort.closePort();
        serialPort = SerialPort.getCommPort(portName);
        // The open result is ignored here; trySendData opens again and reports failure itself.
        open();
    }

    /**
     * Two attempts at most: if the first fails, the port is recreated and the second attempt's
     * result is returned.
     */
    public boolean sendData(String data, boolean addEndR) {
        if(trySendData(data, addEndR)){
            return true;
        }
        recreateSerialPort();
        return trySendData(data, addEndR);
    }

    public boolean trySendData(String data, boolean addEndR) {
        // "AT" becomes "AT\r", "AT\r" stays as it is, and with addEndR false the data is sent
        // unchanged.
        if(addEndR & ! data.endsWith("\r")){
            data += '\r';
        }
        if(open()){
            setDefaultParams();
            // Encoded with the platform default charset.
            byte[] dataBytes = data.getBytes();
            return sendBytes(dataBytes);
        }
        return false;
    }

    /**
     * Sorted as plain text, so "COM10" comes before "COM2".
     */
    public static String[] getSerialPortNames(){
        SerialPort[] commPorts = SerialPort.getCommPorts();

        return Stream.of(commPorts).map(port -> port.getSystemPortName())
                .sorted()
                .toArray(String[]::new);
    }

    @Override
    public String receiveLine() throws MySerialPortException {
        int bytesAvailable = serialPort.bytesAvailable();
        // Returns whatever is buffered, not text up to a line end. An empty string comes back when
        // nothing is waiting or the library reports -1.
        if (bytesAvailable <= 0) return "";
        byte[] readBuffer = new byte[bytesAvailable];
        serialPort.readBytes(readBuffer, readBuffer.length);
        return new String(readBuffer);
    }

    @Override
    public String receiveData(int count) throws MySerialPortException {
        // A negative count makes the array allocation throw NegativeArraySizeException.
        byte[] readBuffer = new byte[count];
        // Only the bytes actually read are returned; a failed read gives an empty string.
        int readCount = serialPort.readBytes(readBuffer, readBuffer.length);
        return new String(readBuffer, 0, Math.max(readCount, 0));
    }

    @Override
    public void addComPortListener(IComPortEventListener comPortEventListener) {
        // Registering again replaces the previous listener by interrupting its thread.
        if (receiveDataThread != null) {
            receiveDataThread.interrupt();
        }
        receiveDataThread = new Thread(() -> {
            while (true) {
                try {
                    int bytesAvailable = serialPort.bytesAvailable();
                    if (bytesAvailable > 0) {
                        // The buffer is sized from a second bytesAvailable call, made after the
                        // positive check.
                        byte[] readBuffer = new byte[serialPort.bytesAvailable()];
                        serialPort.readBytes(readBuffer, readBuffer.length);
                        String receiveLine = new String(readBuffer);
                        comPortEventListener.onReceiveEvent(receiveLine);
                    }
                    // Polls every 100 ms. An interrupt ends the thread; any other exception is
                    // logged and polling continues.
                    Thread.sleep(100);
                }
                catch (InterruptedException ex){
                    break;
                }
                catch (Exception ex) {
                    Log.log("serialPortController", "addComPortListener").error(ex, ex);
                }
            }
        });
        receiveDataThread.setName("receiveDataThread");
        receiveDataThread.start();
    }

    @Override
    public void removeComPortListener() {
        stopReceiveDataThread();
    }

    @Override
    public String getLibraryName() {
        // Returns the fully qualified class name of jSerialComm's SerialPort.
        return SerialPort.class.getName();
    }



    @Override
    public int getFlowControlMask() {
        boolean flow_control_disable = FlowControl.getInstance().isFlow_control_disable();
        // All four flags off gives 0, no flag set.
        if (flow_control_disable){
            return 0;
        }
        else {
            int mask = 0;
            boolean flow_control_rtscts_in = FlowControl.getInstance().isFlow_control_rtscts_in();
            boolean flow_control_rtscts_out = FlowControl.getInstance().isFlow_control_rtscts_out();
            boolean flow_control_xonoff_in = FlowControl.getInstance().isFlow_control_xonoff_in();
            boolean flow_control_xonoff_out = FlowControl.getInstance().isFlow_control_xonoff_out();
            // With the default FlowControl values, only FLOW_CONTROL_RTS_ENABLED ends up in the
            // mask. RTS/CTS input maps to the RTS flag, and output maps to the CTS flag.
            if (flow_control_rtscts_in){
                mask |= SerialPort.FLOW_CONTROL_RTS_ENABLED;
            }
            if(flow_control_rtscts_out) {
                mask |= SerialPort.FLOW_CONTROL_CTS_ENABLED;
            }
            if(flow_control_xonoff_in) {
                mask |= SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
            }
            if(flow_control_xonoff_out) {
                mask |= SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
            }
            return mask;
        }
    }

    @Override
    public boolean isCTS(){
        // CTS is read only on an open port; a null or closed port gives false.
        boolean canReadCTSFlag = (serialPort != null && serialPort.isOpen());
        if (canReadCTSFlag) {
            return serialPort.getCTS();
        }
        return false;
    }
}
