/*
 * Holds a serial port's fixed name and a CCID that can be set later, and prints as the name alone
 * wherever it is turned into text.
 */
package dorneza.com_port;

/**
 * A serial port by its system name, with the SIM CCID that the preloader found on it.
 */
public class ComPort {

    private final String name;

    private String ccid;

    public ComPort(String name) {
        this.name = name;
    }

    /**
     * A plain port number gets the Windows-style name: 3 becomes "COM3".
     */
    public ComPort(int number) {
        this("COM" + number);
    }

    public String getName() {
        return name;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    @Override
    public String toString() {
        return name;
    }
}
