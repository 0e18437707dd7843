/*
 * Builds AT command strings for the modem's TCP features: a query form for any command name, the
 * auto-TCP switch, and the IPTCP socket set-up in client or server mode. Both socket helpers use a
 * delay of 100.
 */
package dorneza.at_commands;

public class ModemTCPIPCommands {

    /**
     * Wraps the name as a query, so "IPTCP" gives "AT+IPTCP?".
     */
    public static String getRequestCommand(String command) {
        return "AT+" + command + "?";
    }
    public static final String IPTCP_COMMAND = "IPTCP";

    public static String getEnableDisableAutoTCPCommand(boolean enable) {
        String enableFlag = enable ? "1" : "0";
        return "AT+AUTOTCP=" + enableFlag;
    }

    /**
     * Field order is port, regime, address, delay: port 5000 with address "host" in client mode
     * gives "AT+IPTCP=5000,C,host,100".
     */
    private static String getTCPSocketClientParams(int port, String serverAddress, Character regime, int delay) {
        StringBuilder paramsStringBuilder = new StringBuilder();
        paramsStringBuilder
        .append("AT+")
        .append(IPTCP_COMMAND).append("=")
        .append(port).append(",")
        .append(regime).append(",")
        .append(serverAddress).append(",")
        .append(delay);
        return paramsStringBuilder.toString();
    }

    public static String getTCPSocketClientParams(int port, String serverAddress) {
        return getTCPSocketClientParams(port, serverAddress, 'C', 100);
    }

    /**
     * Same builder as the client form, differing only in the 'S' regime.
     */
    public static String getTCPSocketServerParams(int port, String serverAddress) {
        return getTCPSocketClientParams(port, serverAddress, 'S', 100);
    }

}
