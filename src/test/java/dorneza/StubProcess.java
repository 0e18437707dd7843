/*
 * Starts a java command line as a child process, using the same Java installation and UTF-8
 * output. A daemon reader thread collects the child's merged output and error lines in a list.
 * await blocks on that list until a matching line appears or 40 s pass, type writes to the child's
 * input, and close destroys the child. The list is the only shared state, and every access to it
 * holds its lock.
 */
package dorneza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a stand-in from stubs/ as its own process, as README starts it, and reads what it prints.
 */
public class StubProcess implements AutoCloseable {
    private final Process process;
    private final List<String> printed = new ArrayList<>();

    public StubProcess(String... command) throws IOException {
        // java.home points at the running JVM, so the child uses the same Java; a .java file given
        // as an argument is run from source.
        List<String> arguments = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8"));
        arguments.addAll(List.of(command));
        process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (printed) {
                        printed.add(line);
                        // notifyAll wakes any await after each new line, so it can rescan.
                        printed.notifyAll();
                    }
                }
            } catch (IOException ex) {
                // the process ended
            }
        });
        // The reader is a daemon, so a child that never closes its output does not keep the test
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Waits up to 40 s for a printed line that holds every text, and returns it.
     */
    public String await(String... texts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40000;
        synchronized (printed) {
            while (true) {
                for (String line : printed) {
                    // All lines printed so far are rescanned on each wake, so a line printed
                    // before await was called also counts.
                    if (List.of(texts).stream().allMatch(line::contains)) {
                        return line;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no line with " + List.of(texts) + " in " + printed);
                }
                // wait releases the lock so the reader can add lines in the meantime; a spurious
                // wake only causes another scan.
                printed.wait(left);
            }
        }
    }

    public List<String> printed() {
        synchronized (printed) {
            // The copy lets the caller scan the lines while new ones keep arriving.
            return new ArrayList<>(printed);
        }
    }

    /**
     * Types an operator line on the stand-in's standard input.
     */
    public void type(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed at once, so the port is
        // only reserved until this method returns.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
