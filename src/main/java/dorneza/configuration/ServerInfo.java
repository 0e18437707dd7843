/*
 * Holds the server endpoint with an optional login, password and alternative port.
 */
package dorneza.configuration;

public class ServerInfo {
    
    private String serverAddress;
    
    private int serverPort;
    
    /**
     * Stays 0 unless setServerAlternativePort is called; the parser calls it only when alt_port is
     * present.
     */
    private int serverAlternativePort;
    
    private String login;
    
    private String password;

    public ServerInfo(String serverAddress, int serverPort, String login, String password) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.login = login;
        this.password = password;
    }
    
    /**
     * Login and password default to empty strings, not null.
     */
    public ServerInfo(String serverAddress, int serverPort) {
        this(serverAddress, serverPort, "", "");
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
    
    public int getServerAlternativePort() {
        return serverAlternativePort;
    }

    public void setServerAlternativePort(int serverAlternativePort) {
        this.serverAlternativePort = serverAlternativePort;
    } 
    
}
