/*
 * Declares init plus four send methods for text, CSD bytes, control commands and single bytes,
 * each returning a success flag.
 */
package dorneza.interfaces;

public interface IEventSource {
    
    public boolean init();
    public boolean sendData(String data);
    public boolean sendCSDData(byte[] data);
    public boolean sendControlCommand(String command);
    public boolean sendByte(byte data);
  
}
