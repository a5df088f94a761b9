package yo.alarm.lib;

/** Tracks whether an alarm is ringing right now. */
public class AlarmService {
    /**
     * Static, so there is one flag for the whole process, not one per alarm.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean value) {
        running = value;
    }
}
