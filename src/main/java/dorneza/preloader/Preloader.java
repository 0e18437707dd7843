/*
 * Probes serial ports before startup and reconciles the configured channel-to-port mapping with
 * what the ports report. preload keeps the ports that send any data in answer to AT commands
 * within about ten seconds. It then asks each remaining port for its SIM CCID, waiting up to
 * fifteen seconds. Finally checkComPortCCID points COM channels at the port that reports their
 * configured CCID. Each probe opens its own controller and uses a timer thread and an I/O thread
 * that talk through one-element arrays; the caller polls once a second and closes the port in
 * finally.
 */
package dorneza.preloader;

import dorneza.GsmModemDriver;
import dorneza.at_command.list.CCID_Command;
import dorneza.at_commands.ModemATCommands;
import dorneza.channel.ChannelType;
import dorneza.com_port.ComPort;
import dorneza.com_port.ICommonSerialPortController;
import dorneza.com_port.MySerialPortException;
import dorneza.com_port.NewSerialPortController;
import dorneza.com_port.SerialPortController;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;
import dorneza.logger.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

public class Preloader {

    /**
     * The global flag picks the controller implementation; both are used through the same
     * interface.
     */
    private ICommonSerialPortController createCommonSerialPortController(ComPort comPort){
        if(GsmModemDriver.USE_NEW_COM_PORT_LIBRARY_FLAG){
            return new NewSerialPortController(comPort);
        }
        
        return new SerialPortController(comPort);        
    }
    
    private ComPort findComPortWithCCID(ComPort[] comPorts, String ccid) {
        // Matching follows PreloaderHelper.ccidsEqual; the first match wins, and null means no
        // port has that CCID.
        return Stream.of(comPorts).filter(t -> PreloaderHelper.ccidsEqual(t.getCcid(), ccid)).findFirst().orElse(null);
    }

    private ComPort findComPortWithCom(ComPort[] comPorts, String comName) {
        // Case-insensitive, so "COM3" matches "com3"; comName must not be null.
        return Stream.of(comPorts).filter(t -> t.getName().toLowerCase().equals(comName.toLowerCase())).findFirst().orElse(null);
    }

    public Configuration checkComPortCCID(Configuration configuration, ComPort[] comPortsWithCCID) {
        ServerInfo serverInfo = configuration.getServerInfo();
        Map<String, ChannelInfo> channelInfoMap = configuration.getChannelInfoMap();
        // With no channels at all, a server-wide reconfiguration is requested and the
        // configuration is returned unchanged.
        if (channelInfoMap.isEmpty()) {
            PreloaderHelper.reconfigure(serverInfo, "Необходима переконфигурация канала модема");
            return configuration;
        }

        for (ChannelInfo channelInfo : channelInfoMap.values()) {
            // Only COM channels are rebound; channels of other types keep their settings.
            if (!channelInfo.getChannelType().equals(ChannelType.COM)) {
                continue;
            }
            String port = channelInfo.getPort();
            String phone = channelInfo.getPhone();
            String configCCID = channelInfo.getSimCCID();
            // A channel with no configured CCID cannot be matched to a port, so it is flagged for
            // reconfiguration and skipped.
            if (configCCID == null || configCCID.length() <= 0) {
                PreloaderHelper.reconfigureChannel(channelInfo, serverInfo, "Необходима переконфигурация канала модема");
                continue;
            }

            ComPort comPortWithCCID = findComPortWithCCID(comPortsWithCCID, configCCID);
            ComPort comPortWithCom = findComPortWithCom(comPortsWithCCID, port);           
            // If no answering port holds the configured SIM, the channel is flagged and the loop
            // stops, so later channels are not checked on this run.
            if (comPortWithCCID == null) {
                PreloaderHelper.reconfigureChannel(channelInfo, serverInfo, "Необходима переконфигурация канала модема");
                break;
            } else if (comPortWithCom != null){
                if(!comPortWithCCID.getCcid().equals(comPortWithCom.getCcid())){
                    String ccid = comPortWithCom.getCcid();
                    ComPort comPortWithPortCCID = findComPortWithCCID(comPortsWithCCID, ccid);
                    if (comPortWithPortCCID != null) {
                        channelInfo.setPort(comPortWithCCID.getName());
                        Log.log("preloader", "checkComPortCCID").info("switched com-ports ("+port+","+comPortWithCCID.getName()+")");
                    }
                }
            } else if(comPortWithCCID != null){
                System.out.println("channel "+phone+" moved from "+port+" to "+comPortWithCCID.getName());
                Log.log("preloader", "checkComPortCCID").info("channel "+phone+" moved from "+port+" to "+comPortWithCCID.getName());
                channelInfo.setPort(comPortWithCCID.getName());
            }
        }
        return configuration;
    }

    public Configuration preload(Configuration configuration, ComPort[] comPorts) {
        String initComPortList = Arrays.toString(comPorts);
        System.out.println("checking com-ports: "+initComPortList);
        Log.log("preloader", "preload").info("checking com-ports: "+initComPortList);
        // Ports are probed one after another, each for up to about ten seconds, so the total time
        // grows with the port count.
        ComPort[] activeComport = getActiveComport(comPorts);
        if (activeComport.length == 0) {
            System.out.println("no active com-ports");
            Log.log("preloader", "preload").info("no active com-ports");
        } else {
            Stream.of(activeComport).forEach(t -> {
                System.out.println("port:" + t.getName() + " is active");
                Log.log("preloader", "preload").info("port:" + t.getName() + " is active");
            });
        }
        
        // The percentage is only printed and logged; it does not affect the returned
        // configuration.
        double comPortAvailablePercentage = PreloaderHelper.getComPortAvailablePercentage(configuration, activeComport);
        System.out.println("configuration com port availability: "+comPortAvailablePercentage);
        Log.log("preloader", "preload").info("configuration com port availability: "+comPortAvailablePercentage);
        
        // Only active ports are queried, and this call also stores the found CCID on each ComPort
        // for checkComPortCCID to read.
        ComPort[] comPortsWithCCID = getComPortsWithCCID(activeComport);
        if (comPortsWithCCID.length == 0) {
            Log.log("preloader", "preload").info("no com-ports with ccid");
            System.out.println("no com-ports with ccid");
        } else {
            Stream.of(comPortsWithCCID).forEach(t -> {
                Log.log("preloader", "preload").info("port:" + t.getName()+" has ccid: "+t.getCcid());
                System.out.println("port:" + t.getName()+" has ccid: "+t.getCcid());                
            });
        }

        return checkComPortCCID(configuration, comPortsWithCCID);
    }

    /**
     * Returns an empty string when the text has no CCID response or parsing fails; callers treat
     * empty as not found.
     */
    private String findCCID(String data) {
        if (CCID_Command.hasInText(data)) {
            CCID_Command ccidCommand = new CCID_Command();
            if (ccidCommand.parseCommand(data)) {
                return ccidCommand.getCCID();
            }
        }
        return "";
    }

    /**
     * Returns the CCID read within 15 seconds, or an empty string. The timer thread clears isWait
     * after 15 s or when interrupted. The listener interrupts the timer once it finds a CCID, so
     * the polling loop ends within about a second.
     */
    private String getComPortICCID(ComPort comPort) {
        String comPortName = comPort.getName();
        ICommonSerialPortController commonSerialPortController = createCommonSerialPortController(comPort);
        try {
            // One-element arrays let the lambdas write values that this method reads after the
            // wait.
            boolean isWait[] = {true};
            String ccid[] = {""};

            Thread interruptThread = new Thread(() -> {
                try {
                    Thread.sleep(15000);
                    PreloaderHelper.printComPortStatus(comPortName, "disable by time");
                    isWait[0] = false;
                } catch (InterruptedException ex1) {
                    PreloaderHelper.printComPortStatus(comPortName, "interrupt");
                    isWait[0] = false;
                }
            });
            interruptThread.start();

            Thread initPortThread = new Thread(() -> {
                try {
                    boolean open = commonSerialPortController.open();
                    // A failed open is only reported; the listener and the command are still
                    // attempted.
                    if(!open){
                        PreloaderHelper.printComPortStatus(comPortName, "cannot open com port ");
                    } else {
                        PreloaderHelper.printComPortStatus(comPortName, "open com port ");
                    }
                    commonSerialPortController.addComPortListener(readData -> {
                        PreloaderHelper.printComPortStatus(comPortName, "get event "+readData);
                        String foundCCID = findCCID(readData);
                        if (foundCCID != null && !"".equals(foundCCID)) {
                            ccid[0] = foundCCID;
                            PreloaderHelper.printComPortStatus(comPortName, "find ccid:" + foundCCID);
                            interruptThread.interrupt();
                        }
                    });                    
                    // Sent once; if no event contains a parsable CCID, the 15-second timer ends
                    // the wait with an empty result.
                    byte[] commandBytes = "AT+CCID\r\n".getBytes();
                    commonSerialPortController.sendBytes(commandBytes);
                } catch (MySerialPortException ex1) {
                    // A port error ends the wait at once, and the result stays empty.
                    interruptThread.interrupt();
                    isWait[0] = false;
                }
            });
            initPortThread.start();

            // Checked once a second, so the result arrives up to a second after the flag is
            // cleared.
            while (isWait[0]) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // If the calling thread is interrupted, whatever CCID has been found so far is
                    // returned.
                    return ccid[0];
                }
            }

            return ccid[0];
        } finally {
            try {
                if (commonSerialPortController != null) {
                    boolean close = commonSerialPortController.close();
                    if(!close){
                        PreloaderHelper.printComPortStatus(comPortName, "cannot close port");
                    } else {
                        PreloaderHelper.printComPortStatus(comPortName, "port closed");
                    }
                }
            } catch (MySerialPortException ex) {
                Log.log("preloader", "preload").error(ex, ex);
            }
        }
    }

    /**
     * Counts a port as available if it sends any data at all within about ten seconds; the reply's
     * content is not checked. Up to two 5-second sleeps in the timer thread bound the wait, and a
     * received event interrupts the timer early.
     */
    private boolean checkComPortAvailability(ComPort comPort) {
        String comPortName = comPort.getName();
        ICommonSerialPortController commonSerialPortController = createCommonSerialPortController(comPort);
        try {
            boolean[] isAvailable = {false};
            boolean[] isWait = {true};
            Thread interruptThread = new Thread(() -> {
                try {
                   PreloaderHelper.printComPortStatus(comPortName, "waiting data");
                   Thread.sleep(5000);
                   PreloaderHelper.printComPortStatus(comPortName, "still waiting data");
                   Thread.sleep(5000);
                   PreloaderHelper.printComPortStatus(comPortName, "disable by time");
                   isWait[0] = false;
                } catch (InterruptedException ex1) {
                    PreloaderHelper.printComPortStatus(comPortName, "interrupt");
                    isWait[0] = false;
                }catch(Exception ex1){
                    PreloaderHelper.printComPortStatus(comPortName, "interrupted by common exception");
                    isWait[0] = false;
                }
            });
            

            Thread initPortThread = new Thread(() -> {
                try {
                    // Closes before opening so the controller starts from a closed state.
                    commonSerialPortController.close();
                    System.out.println("");
                    boolean openPort = commonSerialPortController.open();
                    if(!openPort){
                        PreloaderHelper.printComPortStatus(comPortName, "cannot open port");
                    } else {
                        PreloaderHelper.printComPortStatus(comPortName, "open port");
                    }   
                    commonSerialPortController.setDefaultParams();
                    commonSerialPortController.addComPortListener((readString) -> {
                        readString = readString.replace("\n", " ").replace("\r", " ");
                        PreloaderHelper.printComPortStatus(comPortName, "get event: " + readString);
                        isAvailable[0] = true;
                        interruptThread.interrupt();
                        // The listener detaches after the first event, so later replies don't
                        // interrupt the timer again or change the result.
                        commonSerialPortController.removeComPortListener();
                    });
                    // Five rounds of AT and the CCID request, sent 10 ms apart, give the modem
                    // several chances to answer.
                    for (int i = 0; i < 5; i++) {
                        commonSerialPortController.sendData("AT");
                        commonSerialPortController.sendData(ModemATCommands.REQUEST_SIM_CCID);
                        Thread.sleep(10);
                    }
                } catch (MySerialPortException | InterruptedException ex1) {
                    // A port error or an interrupt ends the wait at once, and the port is reported
                    // as unavailable.
                    interruptThread.interrupt();
                    isWait[0] = false;
                }
            });
            initPortThread.setName("init port "+comPortName+" thread");
            initPortThread.start();
            interruptThread.setName("interrupt port "+comPortName+" thread");
            interruptThread.start();

            while (isWait[0]) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return isAvailable[0];
                }
            }
            PreloaderHelper.printComPortStatus(comPortName, "available status:"+isAvailable[0]);
            return isAvailable[0];
        } finally {
            // The port is closed in every case, so the following CCID probe can open it again.
            if (commonSerialPortController != null) {
                try {
                    commonSerialPortController.close();
                } catch (MySerialPortException ex) {
                    Log.log("preloader", "preload").error(ex, ex);
                }
            }
        }
    }

    private ComPort[] getActiveComport(ComPort[] comPorts) {
        // Any exception from a probe counts as unavailable, so one bad port does not stop the
        // scan.
        return Stream.of(comPorts).filter(port -> {
            try {
                return checkComPortAvailability(port);
            } catch (Exception ex) {
                return false;
            }
        }).toArray(ComPort[]::new);
    }

    private ComPort[] getComPortsWithCCID(ComPort[] comPorts) {
        return Stream.of(comPorts).filter(port -> {
            // Besides filtering, this writes the found CCID onto the ComPort, which
            // checkComPortCCID relies on.
            String comPortICCID = getComPortICCID(port);
            if (!"".equals(comPortICCID)) {
                port.setCcid(comPortICCID);
                return true;
            } else {
                return false;
            }
        }).toArray(ComPort[]::new);
    }

}
