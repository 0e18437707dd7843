/*
 * Wraps serial-library failures in one checked type; for a wrapped exception only its message is
 * kept.
 */
package dorneza.com_port;

public class MySerialPortException extends Exception{
    public MySerialPortException(String message) {
        super(message);
    }

    public MySerialPortException(Exception ex) {
        super(ex.getMessage());
    }
}
