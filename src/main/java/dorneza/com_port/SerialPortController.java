/*
 * Serial port access through jSSC, behind the same interface as the jSerialComm controller.
 * Sending opens the port once if needed and reapplies 115200 baud 8N1 plus the FlowControl mask. A
 * failed string send is retried once on a fresh SerialPort object. Library exceptions become
 * MySerialPortException for open, close, parameters and reads, while the send methods turn them
 * into false. Incoming data reaches a listener through a jSSC event listener rather than a polling
 * thread.
 */
package dorneza.com_port;

import dorneza.logger.Log;

import java.util.stream.Stream;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialPortController implements ICommonSerialPortController{
    private SerialPort serialPort;

    public SerialPortController(ComPort comPort) {
        serialPort = new SerialPort(comPort.getName());
    }

    @Override
    public void setDefaultParams() throws MySerialPortException{
        try {
            // Called before each sendData, so the current FlowControl settings are reapplied every
            // time.
            serialPort.setParams(SerialPort.BAUDRATE_115200,SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            int mask = getFlowControlMask();
            serialPort.setFlowControlMode(mask);
        } catch (SerialPortException ex) {
            throw new MySerialPortException(ex);
        }
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    @Override
    public boolean open() throws MySerialPortException {
        try {
            // Makes one attempt, unlike the five tries of the jSerialComm controller. An already
            // open port returns true without reopening.
            return serialPort.isOpened() || serialPort.openPort();
        } catch (SerialPortException ex) {
            throw new MySerialPortException(ex);
        }
    }

    @Override
    public boolean close() throws MySerialPortException {
        try {
            // A port that is not open counts as closed and returns true.
            return !serialPort.isOpened() || serialPort.closePort();
        }
        catch (SerialPortException ex){
            throw new MySerialPortException(ex);
        }
    }

    public void addListener(SerialPortEventListener eventListener) throws MySerialPortException {
        try {
            // Any existing listener is removed first. A failure there is ignored so that the new
            // listener is still added.
            serialPort.removeEventListener();
        } catch (SerialPortException e) {
        }
        try {
            serialPort.addEventListener(eventListener);
        } catch (SerialPortException e) {
            throw new MySerialPortException(e);
        }
    }

    @Override
    public boolean sendData(byte[] data) {
        try {
            // Any library or wrapped exception is swallowed and reported as false.
            if (open()) {
                setDefaultParams();
                return serialPort.writeBytes(data);
            }
        } catch (SerialPortException | MySerialPortException e) {
        }
        return false;
    }

    @Override
    public boolean sendData(String data){
        return sendData(data, true);
    }

    @Override
    public boolean sendByte(byte singleByte) {
        try {
            // Writes without opening the port or applying parameters, unlike sendData.
            return serialPort.writeByte(singleByte);
        } catch (SerialPortException e) {
            return false;
        }
    }

    /**
     * Closes the old SerialPort, swaps in a new one for the same name and opens it. A failure to
     * close is ignored.
     */
    private void recreateSerialPort() throws MySerialPortException {
        String portName = serialPort.getPortName();
        try {
            close();
        } catch (MySerialPortException e) {
        }
        serialPort = new SerialPort(portName);
        // Unlike the ignored close failure, an exception from open propagates, and sendData turns
        // it into false.
        open();
    }

    /**
     * Returns the result of a second attempt on a recreated port when the first fails; any
     * MySerialPortException along the way yields false.
     */
    public boolean sendData(String data, boolean addEndR) {
        try {
            if(trySendData(data, addEndR)){
                return true;
            }
            recreateSerialPort();
            return trySendData(data, addEndR);
        } catch (MySerialPortException e) {
            return false;
        }
    }

    public boolean trySendData(String data, boolean addEndR) throws MySerialPortException {
        // A carriage return is added only when requested and not already present, so "AT" becomes
        // "AT\r".
        if(addEndR & ! data.endsWith("\r")){
            data += '\r';
        }
        if(open()){
            try {
                setDefaultParams();
                // A SerialPortException from the parameters or the write falls through to the
                // final false.
                return serialPort.writeString(data);
            } catch (SerialPortException e) {
            }
        }
        return false;
    }

    public static String[] getSerialPortNames(){
        // jSSC's port list, sorted as plain text.
        return Stream.of(SerialPortList.getPortNames())
                .sorted()
                .toArray(String[]::new);
    }

    @Override
    public boolean sendBytes(byte[] data) {
        try {
            // Sends on the current port object as it stands, with no open or parameter step.
            return serialPort.writeBytes(data);
        } catch (SerialPortException e) {
        }
        return false;
    }

    @Override
    public String receiveLine() throws MySerialPortException {
        try {
            // Reads all data jSSC has buffered; library errors are rethrown wrapped.
            return serialPort.readString();
        } catch (SerialPortException e) {
            throw new MySerialPortException(e);
        }
    }

    @Override
    public String receiveData(int count) throws MySerialPortException {
        try {
            // Asks jSSC for count bytes as a string; errors are rethrown wrapped.
            return serialPort.readString(count);
        }
        catch (SerialPortException ex){
            throw new MySerialPortException(ex);
        }
    }

    @Override
    public void addComPortListener(IComPortEventListener comPortEventListener) {
        try {
            addListener(spe -> {
                try {
                    // The event value is taken as the number of bytes to read for this event.
                    int eventValue = spe.getEventValue();
                    String readString = serialPort.readString(eventValue);
                    comPortEventListener.onReceiveEvent(readString);
                }catch (SerialPortException ex1){
                    Log.log("serialPortController", "addComPortListener").error(ex1, ex1);
                }
            });
        } catch (MySerialPortException ex) {
            // A failure to register is only logged, so the caller gets no signal.
            Log.log("serialPortController", "addComPortListener").error(ex, ex);
        }
    }

    @Override
    public void removeComPortListener() {
        if (serialPort != null) {
            try {
                serialPort.removeEventListener();
            } catch (SerialPortException e) {
                Log.log("serialPortController", "addComPortListener").error(e, e);
            }
        }
    }

    @Override
    public String getLibraryName() {
        return SerialPort.class.getName();
    }

    @Override
    public int getFlowControlMask() {
        // Uses the same FlowControl rules as the jSerialComm controller with jSSC's constants.
        // RTS/CTS input and output map to FLOWCONTROL_RTSCTS_IN and _OUT, and the defaults give
        // only FLOWCONTROL_RTSCTS_IN.
        boolean flow_control_disable = FlowControl.getInstance().isFlow_control_disable();
        if (flow_control_disable){
            return 0;
        }
        else {
            int mask = 0;
            boolean flow_control_rtscts_in = FlowControl.getInstance().isFlow_control_rtscts_in();
            boolean flow_control_rtscts_out = FlowControl.getInstance().isFlow_control_rtscts_out();
            boolean flow_control_xonoff_in = FlowControl.getInstance().isFlow_control_xonoff_in();
            boolean flow_control_xonoff_out = FlowControl.getInstance().isFlow_control_xonoff_out();
            if (flow_control_rtscts_in){
                mask |= SerialPort.FLOWCONTROL_RTSCTS_IN;
            }
            if(flow_control_rtscts_out) {
                mask |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
            }
            if(flow_control_xonoff_in) {
                mask |= SerialPort.FLOWCONTROL_XONXOFF_IN;
            }
            if(flow_control_xonoff_out) {
                mask |= SerialPort.FLOWCONTROL_XONXOFF_OUT;
            }
            return mask;
        }
    }
    @Override
    public boolean isCTS(){
        // CTS is read only on an open port. A closed or null port, or a read error, gives false.
        boolean canReadCTSFlag = (serialPort != null && serialPort.isOpened());
        if (canReadCTSFlag) {
            try {
                return serialPort.isCTS();
            }
            catch (SerialPortException ex){
                return false;
            }
        }
        return false;
    }
}
