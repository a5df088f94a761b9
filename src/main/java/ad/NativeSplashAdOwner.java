package ad;

/**
 * Owner of the native splash ad. Ad services are not part of this build, so no ad is ever
 * loaded unless one is handed in with setAdLoaded.
 */
public class NativeSplashAdOwner {
    /**
     * Starts false; only setAdLoaded changes it.
     */
    private boolean adLoaded;

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }
}
