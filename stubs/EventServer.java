/*
 * Stand-in for the event server, which is outside the driver. It is not the real server: it prints
 * each event the driver sends and answers with a ticket, or with the SMS commands queued on its
 * standard input.
 *
 *   java stubs/EventServer.java [port]          (port 7101 by default)
 *
 * Standard input: "sms <phone> <text>" queues an SMS command for the next answer.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventServer {

    private static final List<String> queuedCommands = new ArrayList<>();
    private static final AtomicInteger tickets = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7101;
        Thread operator = new Thread(EventServer::readOperatorLines);
        operator.setDaemon(true);
        operator.start();
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("event server on port " + port);
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket)).start();
            }
        }
    }

    private static void readOperatorLines() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split(" ", 3);
                if (words.length == 3 && words[0].equals("sms")) {
                    String content = Base64.getEncoder().encodeToString(words[2].getBytes(StandardCharsets.UTF_8));
                    synchronized (queuedCommands) {
                        queuedCommands.add("{\"eventType\":\"sms\",\"phoneNumber\":\"" + words[1] + "\",\"content\":\"" + content + "\"}");
                    }
                    System.out.println("queued sms to " + words[1]);
                } else {
                    System.out.println("unknown operator line: " + line);
                }
            }
        } catch (IOException ex) {
            System.out.println("standard input closed: " + ex.getMessage());
        }
    }

    /**
     * One event per connection: its JSON text ended by "\n\0", answered in the same framing.
     */
    private static void answer(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream event = new ByteArrayOutputStream();
            int previous = -1;
            for (int next; (next = in.read()) != -1; previous = next) {
                if (previous == '\n' && next == 0) {
                    break;
                }
                event.write(next);
            }
            if (event.size() == 0) {
                return; // a connection test, such as the driver's /selftest page makes
            }
            System.out.println(LocalTime.now() + " " + event.toString(StandardCharsets.UTF_8).trim());
            String reply;
            synchronized (queuedCommands) {
                reply = queuedCommands.isEmpty()
                        ? "{\"ticket\":" + tickets.incrementAndGet() + "}"
                        : "{\"commands\":[" + String.join(",", queuedCommands) + "]}";
                queuedCommands.clear();
            }
            socket.getOutputStream().write((reply + "\n\0").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            System.out.println("connection failed: " + ex.getMessage());
        }
    }
}
