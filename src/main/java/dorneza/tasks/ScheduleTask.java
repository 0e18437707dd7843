/*
 * Base for periodic per-channel jobs built on java.util.Timer. The constructor stores the period
 * and the channel, then calls the subclass's initTask to build timerTask. startTask hands that
 * TimerTask to a new Timer, which first runs it after initDelay and then repeats it every
 * taskPeriod. stopTask cancels both and clears enable. onAction records when work last happened,
 * which getLastSendTime reads back.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.util.DateTimeFormatUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScheduleTask {
    protected final static long SEC = 1000;
    protected final static long MIN = 60 * SEC;

    protected static long TIME(long value, long mult) {
        return value * mult;
    }

    //Задержка перед стартом таска
    protected  long initDelay = 500;
    private long taskPeriod;
    /**
     * Канал для которого запускается задание
     */
    protected EventSourcePrototype eventSourcePrototype;
    /**
     * Таск, выполняющий работу запланированного задания
     */
    protected TimerTask timerTask;
    private Timer timer;
    private long lastActionTimestamp = 0;

    /**
     * Флаг активации для выполнения какого-либо действия
     */
    protected boolean enable = false;
    protected abstract void initTask();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ScheduleTask(long taskPeriod, EventSourcePrototype eventSourcePrototype) {
        this.taskPeriod = taskPeriod;
        this.eventSourcePrototype = eventSourcePrototype;
        // initTask runs before any subclass constructor body, so subclass fields are still at
        // their defaults here; a TimerTask built now may use them only by reading them later,
        // inside run().
        initTask();
    }

    /**
     * A new Timer is made on every start; if initTask left timerTask null, nothing is scheduled,
     * yet enable is still set to true.
     */
    protected void startTask() {
        timer = new Timer();
        if (timerTask != null) {
            timer.schedule(timerTask, initDelay, taskPeriod);
        }
        setEnable(true);
    }
    /**
     * Works before startTask too, since both timer and timerTask are null-checked; purge drops
     * cancelled tasks from the Timer's queue.
     */
    public void stopTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        setEnable(false);
    }

    protected void setThreadName() {
        Thread.currentThread().setName(this.getClass().getSimpleName() + " " + eventSourcePrototype.getChannelName());
    }
    /**
     * A cancelled TimerTask cannot be scheduled again, so initTask makes a new one.
     */
    public void restartTask() {
        stopTask();
        initTask();
        startTask();
    }

    /**
     * Integer division: a 2500 ms period reports 2.
     */
    public long getTaskPeriodSec() {
        return taskPeriod / SEC;
    }

    public String getLastSendTime() {
        return DateTimeFormatUtil.timeFirstFormat(new Timestamp(lastActionTimestamp));
    }
    public void onAction() {
        // Milliseconds since the epoch; it stays 0 until the first onAction, so until then
        // getLastSendTime formats the epoch.
        lastActionTimestamp = Calendar.getInstance().getTime().getTime();
    }
}
