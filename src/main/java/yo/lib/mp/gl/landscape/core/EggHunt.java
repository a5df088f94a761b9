package yo.lib.mp.gl.landscape.core;

/** The egg hunt game: how many eggs were found, and whether the welcome was seen. */
public class EggHunt {
    public static final int EGG_COUNT = 15;

    private boolean welcomeSeen;
    private int foundCount;
    private int restartCount;

    public boolean getWelcomeSeen() {
        return welcomeSeen;
    }

    public void setWelcomeSeen(boolean value) {
        welcomeSeen = value;
    }

    public int getFoundCount() {
        return foundCount;
    }

    public void onEggFound() {
        if (foundCount < EGG_COUNT) foundCount++;
    }

    public int getRestartCount() {
        return restartCount;
    }

    /** Hides all eggs again. */
    public void restart() {
        foundCount = 0;
        restartCount++;
    }
}
