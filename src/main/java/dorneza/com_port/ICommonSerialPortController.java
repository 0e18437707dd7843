/*
 * Common contract for the two serial-port back ends, one built on jSerialComm and one on jSSC. It
 * covers opening and closing, sending, reading, one receive listener, the library name, the
 * flow-control mask derived from FlowControl, and the CTS line.
 */
package dorneza.com_port;

public interface ICommonSerialPortController {
    void setDefaultParams() throws MySerialPortException;
    boolean open() throws MySerialPortException;
    boolean close() throws MySerialPortException;
    boolean sendBytes(byte[] data);
    boolean sendByte(byte singleByte);
    boolean sendData(byte[] data);
    boolean sendData(String data);
    String receiveLine() throws MySerialPortException;
    String receiveData(int len) throws MySerialPortException;
    void addComPortListener(IComPortEventListener comPortEventListener);
    void removeComPortListener();
    String getLibraryName();

    int getFlowControlMask();

    /**
     * Получение текущего состояния линии CTS
     * @return true или false
     */
    boolean isCTS();
}
