/*
 * Holds one landscape's id, local path, manifest and an in-memory "new" flag, plus four user-state
 * values that the constructor loads from Options under per-id keys. The setters change fields only
 * in memory. apply() writes those four values back under the same keys and then dispatches
 * LandscapeInfoCollection.onChange with this info. localPath, manifest and isNew are not read or
 * written through Options here.
 */
package yo.lib.mp.model.landscape;

import yo.lib.mp.model.options.Options;

/**
 * What the app knows about one landscape. Its user state (notified, trial) is kept in the
 * options and written by apply().
 */
public class LandscapeInfo {
    private final String id;
    private String localPath;
    private LandscapeManifest manifest;
    private boolean isNew;
    private boolean notified;
    private int trialDaysCounter;
    private boolean rewardedTrial;
    private long trialTimestamp;

    /**
     * Any value with no stored option starts at its default: false, 0 or 0L.
     */
    public LandscapeInfo(String id) {
        this.id = id;
        Options options = Options.INSTANCE;
        notified = options.getBoolean(key("notified"), false);
        trialDaysCounter = options.getInt(key("trial_days_counter"), 0);
        rewardedTrial = options.getBoolean(key("rewarded_trial"), false);
        trialTimestamp = options.getLong(key("trial_timestamp"), 0L);
    }

    public static boolean isContentUrl(String url) {
        // Null gives false, and the prefix test is case-sensitive, so "CONTENT:x" gives false.
        return url != null && url.startsWith("content:");
    }

    private String key(String name) {
        // For id "abc" and name "notified" this gives "landscape.abc.notified". The constructor
        // and apply() must pass the same names, or state written by one is not found by the other.
        return "landscape." + id + "." + name;
    }

    public String getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public boolean getHasManifest() {
        return manifest != null;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean value) {
        notified = value;
    }

    /** Trial days left; 0 when the trial is used up or was never given. */
    public int getTrialDaysCounter() {
        return trialDaysCounter;
    }

    public void setTrialDaysCounter(int value) {
        trialDaysCounter = value;
    }

    public boolean isRewardedTrial() {
        return rewardedTrial;
    }

    public void setRewardedTrial(boolean value) {
        rewardedTrial = value;
    }

    public long getTrialTimestamp() {
        return trialTimestamp;
    }

    public void setTrialTimestamp(long value) {
        trialTimestamp = value;
    }

    /** Stores the user state and announces the change. */
    public void apply() {
        Options options = Options.INSTANCE;
        options.setBoolean(key("notified"), notified);
        options.setInt(key("trial_days_counter"), trialDaysCounter);
        options.setBoolean(key("rewarded_trial"), rewardedTrial);
        options.setLong(key("trial_timestamp"), trialTimestamp);
        // Dispatched after all four writes, so a listener that reads Options sees the new values.
        LandscapeInfoCollection.onChange.dispatch(this);
    }
}
