/*
 * Turns configuration JSON into a Configuration: a required server object with address and port,
 * an optional alt_port, and a required ports array of channel entries. Missing top-level or server
 * keys abort with an Exception, while channel entries lacking phone, port or type are skipped. The
 * numeric port of a COM channel is replaced by the name of a ComPort built from that number, which
 * is the text ConfigurationCorrectChecker compares against detected port names.
 */
package dorneza.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dorneza.channel.ChannelType;
import dorneza.com_port.ComPort;

public class JsonConfigurationParser {
        
    private final String SERVER_KEY = "server";
    private final String PORTS_KEY = "ports";
    
    private final String ADDRESS_KEY = "address"; 
    private final String PORT_KEY = "port";
    private final String ALT_PORT_KEY = "alt_port";
    
    private final String PHONE_KEY = "phone";
    private final String TYPE_KEY = "type";
    private final String CCID_KEY = "ccid";
    
    public Configuration parseConfigurationFromJSON(String jsonText) throws Exception {
        // Uses Gson's JsonParser, so text whose root is not a JSON object fails here with an
        // exception from Gson.
        JsonObject configJsonObject = new JsonParser().parse(jsonText).getAsJsonObject();
        if (!configJsonObject.has(SERVER_KEY)) throw new Exception("no server info in configuration");
        if (!configJsonObject.has(PORTS_KEY)) throw new Exception("no ports info");    
        
        JsonObject serverJsonObject = configJsonObject.get(SERVER_KEY).getAsJsonObject();
        if (!serverJsonObject.has(ADDRESS_KEY)) throw new Exception("no server address info");
        if (!serverJsonObject.has(PORT_KEY)) throw new Exception("no server port info");  
        
        Configuration configuration = new Configuration();
        
        String serverAddress = serverJsonObject.get(ADDRESS_KEY).getAsString();
        int serverPort = serverJsonObject.get(PORT_KEY).getAsInt();
        ServerInfo serverInfo = new ServerInfo(serverAddress, serverPort);
        if (serverJsonObject.has(ALT_PORT_KEY)) {
            int altServerPort = serverJsonObject.get(ALT_PORT_KEY).getAsInt();
            serverInfo.setServerAlternativePort(altServerPort);
        }
        configuration.setServerInfo(serverInfo);        
        
        JsonArray portsJsonArray = configJsonObject.get(PORTS_KEY).getAsJsonArray();
        for (int i = 0; i < portsJsonArray.size(); ++i) {
            JsonObject portJsonObject = portsJsonArray.get(i).getAsJsonObject();
            // Drops an incomplete entry without any error instead of failing the whole file.
            if (!portJsonObject.has(PHONE_KEY) || !portJsonObject.has(PORT_KEY) || !portJsonObject.has(TYPE_KEY)) continue;
            
            String phone = portJsonObject.get(PHONE_KEY).getAsString();
            String portText = portJsonObject.get(PORT_KEY).getAsString();  
            String channelTypeText = portJsonObject.get(TYPE_KEY).getAsString();  
            
            // This is outside the try, so an unknown type name throws IllegalArgumentException and
            // ends the whole parse.
            ChannelType channelType = ChannelType.valueOf(channelTypeText);
            
            try {
                // getAsInt throws on non-numeric text, and the catch then keeps portText. The text
                // comparison keeps forms like "03" as given, because they parse to 3 but differ
                // from "3".
                int port = portJsonObject.get(PORT_KEY).getAsInt();
                if (portText.equals(String.valueOf(port)) && channelType.equals(ChannelType.COM)) portText = new ComPort(port).getName();     
            }
            catch (Exception e) {
                // non-numeric port: keep the text as given
            }                        
            
            ChannelInfo channelInfo = new ChannelInfo(phone, channelType, portText);
            
            if (portJsonObject.has(CCID_KEY)) {
                String ccid =  portJsonObject.get(CCID_KEY).getAsString(); 
                channelInfo.setSimCCID(ccid);
            }
            
            // The per-channel address uses the same key name as the server's address.
            if (portJsonObject.has(ADDRESS_KEY)) {
                String modemServerAddress = portJsonObject.get(ADDRESS_KEY).getAsString(); 
                channelInfo.setServerAddress(modemServerAddress);
            }
            
            configuration.addChannel(channelInfo);
        }
        
        return configuration;
    }    
}
