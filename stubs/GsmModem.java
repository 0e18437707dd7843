/*
 * Stand-in for a GSM modem, which is a device outside the driver. It is not a modem: it answers
 * the driver's AT commands over TCP in PDU mode, keeps a small SIM message store, and plays the
 * SMS and calls an operator types on its standard input.
 *
 *   java stubs/GsmModem.java listen <port> [rssi] [iccid]    for an IP_OUT channel (driver connects)
 *   java stubs/GsmModem.java connect <port> [rssi] [iccid]   for an IP channel (connects to the driver
 *                                                             on this machine, again after each close)
 *
 * Standard input: "pdu <hex>" stores an incoming SMS-DELIVER PDU (with its SMSC block) and
 * announces it with +CMTI; "call <number>" plays an incoming voice call ringing twice.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class GsmModem {

    private static final int STORAGE_SIZE = 20;
    private static final int RECEIVED_UNREAD = 0;
    private static final int RECEIVED_READ = 1;
    private static final int ALL_MESSAGES = 4;

    /** Stored PDUs by index, each with its status. */
    private static final Map<Integer, String> storedPdus = new TreeMap<>();
    private static final Map<Integer, Integer> storedStatus = new TreeMap<>();

    private static int rssi = 20;
    private static String iccid = "89701010000000000001";
    private static boolean awaitingPdu = false;
    private static int messageReference = 0;
    private static OutputStream current;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        if (args.length > 2) {
            rssi = Integer.parseInt(args[2]);
        }
        if (args.length > 3) {
            iccid = args[3];
        }
        Thread operator = new Thread(GsmModem::readOperatorLines);
        operator.setDaemon(true);
        operator.start();
        if (args[0].equals("listen")) {
            listen(port);
        } else {
            connect(port);
        }
    }

    /**
     * One client at a time: a new connection replaces the old one, as a serial device server does.
     */
    private static void listen(int port) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("modem listening on port " + port);
            Socket client = null;
            while (true) {
                Socket socket = serverSocket.accept();
                if (client != null) {
                    client.close();
                }
                client = socket;
                OutputStream out = socket.getOutputStream();
                setCurrent(out);
                System.out.println("driver connected");
                new Thread(() -> {
                    try {
                        readCommands(socket.getInputStream(), command -> write(out, answer(command)));
                    } catch (IOException ex) {
                        System.out.println("connection closed: " + ex.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Each command is answered on the connection it came on; when the driver closes it, the
     * stand-in connects again.
     */
    private static void connect(int port) throws InterruptedException {
        System.out.println("modem connecting to port " + port + " on this machine");
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                OutputStream out = socket.getOutputStream();
                setCurrent(out);
                write(out, "\r\nRDY\r\n");
                readCommands(socket.getInputStream(), command -> write(out, answer(command)));
            } catch (ConnectException ex) {
                Thread.sleep(1000);
            } catch (IOException ex) {
                System.out.println("connection closed: " + ex.getMessage());
            }
        }
    }

    /**
     * Commands end with CR, LF or Ctrl-Z (after a PDU), or at the end of the stream.
     */
    private static void readCommands(InputStream in, Consumer<String> onCommand) throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        for (int next; ; ) {
            next = in.read();
            // A PDU after the > prompt ends here at CR or LF as well as at Ctrl-Z, and ESC is kept
            // as part of the text. A modem ends the PDU only at Ctrl-Z and cancels the send on
            // ESC.
            if (next == -1 || next == '\r' || next == '\n' || next == 0x1A) {
                if (command.size() > 0) {
                    onCommand.accept(command.toString(StandardCharsets.UTF_8).trim());
                    command.reset();
                }
                if (next == -1) {
                    return;
                }
            } else {
                command.write(next);
            }
        }
    }

    /**
     * Commands are never echoed, while a modem echoes them with its default ATE1. Commands the
     * stub does not know are answered OK, where a modem answers ERROR.
     */
    private static synchronized String answer(String command) {
        System.out.println("<- " + command);
        if (awaitingPdu) {
            awaitingPdu = false;
            System.out.println("SMS to send, PDU: " + command);
            return lines("+CMGS: " + (++messageReference));
        }
        String upper = command.toUpperCase();
        try {
            switch (upper) {
                case "AT+CPIN?": return lines("+CPIN: READY");
                case "AT+CREG?": return lines("+CREG: 1,1");
                // Settings are accepted but not kept: this stays 0 even after AT+CMGF=1, where a
                // modem would switch to text mode and then report 1.
                case "AT+CMGF?": return lines("+CMGF: 0");
                case "AT+CRC?": return lines("+CRC: 1");
                case "AT+CBST=?": return lines("+CBST: (0-71),(0,1),(0-3)");
                case "AT+CRC=?": return lines("+CRC: (0,1)");
                case "AT+CMGL=?": return lines("+CMGL: (0-4)");
                case "AT+CMGF=?": return lines("+CMGF: (0,1)");
                case "AT+CPMS=?": return lines("+CPMS: (\"SM\",\"ME\"),(\"SM\",\"ME\"),(\"SM\",\"ME\")");
                case "AT+CSQ": return lines("+CSQ: " + rssi + ",0");
                case "AT+CCID": return lines("+CCID: \"" + iccid + "\"");
                case "AT+CPMS?":
                    String usage = "\"SM\"," + storedPdus.size() + "," + STORAGE_SIZE;
                    return lines("+CPMS: " + usage + "," + usage + "," + usage);
                default:
                    break;
            }
            if (upper.startsWith("AT+CMGS=")) {
                awaitingPdu = true;
                return "\r\n> ";
            }
            if (upper.startsWith("AT+CMGL=")) {
                return listMessages(Integer.parseInt(upper.substring(8)));
            }
            if (upper.startsWith("AT+CMGD=")) {
                deleteMessages(upper.substring(8).split(","));
            }
            // Settings, ATA, ATH, ATD and anything else are accepted.
            return lines();
        } catch (NumberFormatException ex) {
            return "ERROR\r\n";
        }
    }

    /**
     * Answers lack the CR LF that a modem in verbose mode sends before each information line and
     * before the final OK.
     */
    private static String lines(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return text.append("OK\r\n").toString();
    }

    /**
     * Listing unread messages marks them read.
     */
    private static String listMessages(int status) {
        StringBuilder listing = new StringBuilder();
        for (Map.Entry<Integer, String> stored : storedPdus.entrySet()) {
            int index = stored.getKey();
            int storedStatusValue = storedStatus.get(index);
            if (status == ALL_MESSAGES || status == storedStatusValue) {
                String pdu = stored.getValue();
                int smscOctets = Integer.parseInt(pdu.substring(0, 2), 16) + 1;
                listing.append("+CMGL: ").append(index).append(',').append(storedStatusValue).append(",,")
                        .append(pdu.length() / 2 - smscOctets).append("\r\n").append(pdu).append("\r\n");
                if (storedStatusValue == RECEIVED_UNREAD) {
                    storedStatus.put(index, RECEIVED_READ);
                }
            }
        }
        return listing.append("OK\r\n").toString();
    }

    /**
     * Flag 0 (or none) deletes the index; flags 1 to 3 delete the read messages; 4 deletes all.
     */
    private static void deleteMessages(String[] arguments) {
        int flag = arguments.length > 1 ? Integer.parseInt(arguments[1].trim()) : 0;
        if (flag == 0) {
            int index = Integer.parseInt(arguments[0].trim());
            storedPdus.remove(index);
            storedStatus.remove(index);
        } else {
            storedStatus.entrySet().removeIf(entry -> flag == ALL_MESSAGES || entry.getValue() == RECEIVED_READ);
            storedPdus.keySet().retainAll(storedStatus.keySet());
        }
    }

    private static void readOperatorLines() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2 && words[0].equals("pdu")) {
                    storeIncomingPdu(words[1].toUpperCase());
                } else if (words.length == 2 && words[0].equals("call")) {
                    for (int ring = 0; ring < 2; ring++) {
                        unsolicited("RING");
                        unsolicited("+CLIP: \"" + words[1] + "\",145");
                        // RING is sent as well as +CRING, while a modem with +CRC=1 sends +CRING
                        // in place of RING.
                        unsolicited("+CRING: VOICE");
                        Thread.sleep(1000);
                    }
                } else {
                    System.out.println("unknown operator line: " + line);
                }
            }
        } catch (IOException | InterruptedException ex) {
            System.out.println("standard input closed: " + ex.getMessage());
        }
    }

    private static synchronized void storeIncomingPdu(String pdu) {
        for (int index = 1; index <= STORAGE_SIZE; index++) {
            if (!storedPdus.containsKey(index)) {
                storedPdus.put(index, pdu);
                storedStatus.put(index, RECEIVED_UNREAD);
                unsolicited("+CMTI: \"SM\"," + index);
                return;
            }
        }
        System.out.println("SIM storage full");
    }

    private static void unsolicited(String line) {
        OutputStream out;
        synchronized (GsmModem.class) {
            out = current;
        }
        if (out == null) {
            System.out.println("no driver connected for: " + line);
            return;
        }
        write(out, "\r\n" + line + "\r\n");
    }

    private static synchronized void setCurrent(OutputStream out) {
        current = out;
    }

    private static void write(OutputStream out, String text) {
        synchronized (out) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ex) {
                System.out.println("write failed: " + ex.getMessage());
            }
        }
    }
}
