package yo.lib.mp.gl.landscape.core;

import yo.lib.mp.model.options.Options;

/** The egg hunt game: how many eggs were found, and whether the welcome was seen (an option). */
public class EggHunt {
    public static final int EGG_COUNT = 15;

    private int foundCount;
    private int restartCount;

    public boolean getWelcomeSeen() {
        // Kept in options, so it outlives this object; the counts do not.
        return Options.INSTANCE.getBoolean("egg_hunt.welcome_seen", false);
    }

    public void setWelcomeSeen(boolean value) {
        Options.INSTANCE.setBoolean("egg_hunt.welcome_seen", value);
    }

    public int getFoundCount() {
        return foundCount;
    }

    public void onEggFound() {
        // Capped at EGG_COUNT, so finds past 15 are ignored.
        if (foundCount < EGG_COUNT) foundCount++;
    }

    public int getRestartCount() {
        return restartCount;
    }

    /** Hides all eggs again. */
    public void restart() {
        foundCount = 0;
        // Counted even when no egg had been found.
        restartCount++;
    }
}
