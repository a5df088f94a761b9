package appupdate;

import com.google.android.play.core.appupdate.AppUpdateInfo;

/** What the store says about an update: availability 2 = available, 3 = in progress. */
public class UpdateInfo {
    /**
     * Package-private so UpdateManager can hand the library object to the update flow.
     */
    final AppUpdateInfo info;

    public UpdateInfo(AppUpdateInfo info) {
        this.info = info;
    }

    /** The install status; 11 = downloaded. */
    public int installStatus() {
        return info.installStatus();
    }

    public int availability() {
        return info.updateAvailability();
    }

    /** Type 0 = flexible, 1 = immediate. */
    public boolean isUpdateTypeAllowed(int type) {
        return info.isUpdateTypeAllowed(type);
    }
}
