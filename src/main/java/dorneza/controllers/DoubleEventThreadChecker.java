/*
 * Runs as a background watchdog that once a second scans every live JVM thread for groups that
 * share one exact name beginning with eventthread, ignoring case. In each group it keeps the
 * thread with the highest id, then interrupts and stops all the others. findDoubleThreads finds
 * the groups, processDoubleThreads picks which threads go, and killThread stops them. run repeats
 * this until the checker is interrupted while sleeping; its own name never matches.
 */
package dorneza.controllers;

import dorneza.logger.Log;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DoubleEventThreadChecker extends Thread {

    public DoubleEventThreadChecker() {
        super.setName("doubleEventThreadChecker");
    }

    public boolean killThread(Thread killingThread) {
        if (killingThread == null) {
            return false;
        }
        Log.log("gsmModemDriver", "doubleEventThreadChecker").info("killing thread:" + killingThread.getId() + "," + killingThread.getName());
        System.out.println("killing thread:" + killingThread.getId() + "," + killingThread.getName());
        killingThread.interrupt();
        killingThread.stop();
        return true;
    }

    /**
     * Keeps only the largest id: ids 12, 15 and 20 sort in that order and limit(2) stops 12 and
     * 15. At least one non-null thread is needed, as limit throws on a negative size.
     */
    public void processDoubleThreads(List<Thread> threads) {
        List<Thread> sortedThreads = threads
                .stream()
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> {
                    return Long.compare(o1.getId(), o2.getId());
                })
                .collect(Collectors.toList());
        sortedThreads
                .stream()
                .limit(sortedThreads.size() - 1)
                .forEach(this::killThread);
    }

    private Set<Thread> getAllThreads() {
        return Thread.getAllStackTraces().keySet();
    }

    public Set<Thread> getAllLiveThreads(Set<Thread> threads) {
        return threads.stream().filter(t -> t.isAlive()).collect(Collectors.toSet());
    }

    public void findDoubleThreads() {
        Set<Thread> allLiveThreads = getAllLiveThreads(getAllThreads());
        for (Thread th : allLiveThreads) {
            if (th.isAlive()) {
                List<Thread> sameNameThreads = allLiveThreads
                        .stream()
                        .filter(t -> t.getId() != th.getId())
                        .filter(t -> t.getName().equals(th.getName()))
                        .filter(t -> t.getName().toLowerCase().startsWith("eventthread"))
                        .collect(Collectors.toList());
                if (sameNameThreads.size() > 0) {
                    sameNameThreads.add(th);
                    processDoubleThreads(sameNameThreads);
                }
            }
        }

    }

    @Override
    public void run() {
        while (true) {
            findDoubleThreads();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

}
