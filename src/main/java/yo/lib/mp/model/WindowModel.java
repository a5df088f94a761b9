package yo.lib.mp.model;

import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

/** The model behind one window: the shown moment and the app's location manager. */
public class WindowModel {
    private final MomentModel momentModel = new MomentModel();
    private boolean disposed;

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /** The location shown in the window; the same object as getLocationManager(). */
    public LocationManager getLocation() {
        return YoModel.getLocationManager();
    }

    public LocationManager getLocationManager() {
        return YoModel.getLocationManager();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // The location manager is app-wide and stays; only the moment model is disposed.
        disposed = true;
        momentModel.dispose();
    }
}
