/*
 * Blinks a skin by switching its alpha between 1 and 0.4 through main-thread posts every BLINK_MS.
 * Each start takes a new generation number, and stopping raises it. A post from an earlier blink
 * then sees a mismatch and ends its chain, so repeated stop and start never leave two chains
 * running.
 */
package ui;

import rs.lib.mp.pixi.Skin;
import rs.lib.mp.thread.ThreadController;

/** A skin that can blink: while blinking its alpha switches between 1 and 0.4 every 500 ms. */
public class AlphaSkin extends Skin {
    public static final long BLINK_MS = 500L;

    private boolean blinking;
    private int blinkGeneration;

    public boolean isBlinking() {
        return blinking;
    }

    public void startBlinking() {
        if (blinking) return;
        blinking = true;
        final int generation = ++blinkGeneration;
        scheduleBlink(generation);
    }

    private void scheduleBlink(final int generation) {
        ThreadController.getMain().post(() -> {
            if (!blinking || generation != blinkGeneration || isDisposed()) return;
            // Any alpha other than exactly 1 goes to 1, so a skin starting at 0.7 first jumps to
            // 1.
            setAlpha(getAlpha() == 1f ? 0.4f : 1f);
            scheduleBlink(generation);
        }, BLINK_MS);
    }

    public void stopBlinking() {
        blinking = false;
        blinkGeneration++;
        setAlpha(1f);
    }

    @Override
    protected void doDispose() {
        stopBlinking();
        super.doDispose();
    }
}
