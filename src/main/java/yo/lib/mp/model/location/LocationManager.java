package yo.lib.mp.model.location;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.options.Options;

/**
 * The selected location and the home location. "#home" stands for the fixed home, or the
 * geolocation when no home is fixed. Selection and home are kept in the options.
 */
public class LocationManager {
    public static final String HOME_ID = "#home";

    public final Signal<Event> onChange = new Signal<>();

    private final LocationWeather weather = new LocationWeather();
    private GeoLocationInfo geoLocationInfo;
    private String selectedId;
    private String fixedHomeId;
    private boolean loaded;

    /**
     * Options are read on first use rather than in the constructor; getWeather() and resolveId()
     * of a non-home id do not trigger it.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        String id = Options.INSTANCE.getString("location.selected_id");
        // With no stored selection the home is selected.
        selectedId = id != null ? id : HOME_ID;
        fixedHomeId = Options.INSTANCE.getString("location.fixed_home_id");
        geoLocationInfo = new GeoLocationInfo();
    }

    public String getSelectedId() {
        load();
        return selectedId;
    }

    public String getFixedHomeId() {
        load();
        return fixedHomeId;
    }

    /**
     * Stores the id but dispatches nothing; apply() announces the change.
     */
    public void setFixedHomeId(String id) {
        load();
        fixedHomeId = id;
        Options.INSTANCE.setString("location.fixed_home_id", id);
    }

    public GeoLocationInfo getGeoLocationInfo() {
        load();
        return geoLocationInfo;
    }

    public LocationWeather getWeather() {
        return weather;
    }

    /** "#home" -> the home id; any other id stays; null stays null. */
    public String resolveId(String id) {
        if (id == null) {
            return null;
        }
        // "#home" can resolve to null when no home is fixed and geolocation has found nothing.
        return HOME_ID.equals(id) ? resolveHomeId() : id;
    }

    public String resolveHomeId() {
        load();
        // A fixed home wins over the geolocation; with neither, null.
        return fixedHomeId != null ? fixedHomeId : geoLocationInfo.getLocationId();
    }

    /** The city the location belongs to, or the id itself when it is a city. */
    public String resolveCityIdOrNull(String id) {
        String resolved = resolveId(id);
        if (resolved == null) {
            return null;
        }
        LocationInfo info = LocationInfoCollection.get(resolved);
        // The city id replaces the id; an unknown id or a city comes back as resolved.
        if (info != null && info.getCityId() != null) {
            return info.getCityId();
        }
        return resolved;
    }

    /**
     * Stores the selection without dispatching; callers announce it with apply().
     */
    public void selectLocation(String id, boolean byUser) {
        load();
        selectedId = id;
        Options.INSTANCE.setString("location.selected_id", id);
    }

    public String getMainResolvedId() {
        return resolveId(getSelectedId());
    }

    public LocationInfo getMainInfo() {
        String id = getMainResolvedId();
        return id == null ? null : LocationInfoCollection.get(id);
    }

    /** Sets the landscape of the selected location. */
    public void mainSelectLandscape(String landscapeId) {
        // When the selected location has no info, for example an unresolved home, the landscape is
        // stored on the geolocation info instead.
        LocationInfo info = getMainInfo();
        if (info != null) {
            info.setLandscapeId(landscapeId);
            info.apply();
        } else {
            GeoLocationInfo geo = getGeoLocationInfo();
            geo.setLandscape(landscapeId);
            geo.apply();
        }
        // Fires after the info or geolocation change is stored or announced.
        apply();
    }

    /** Tells listeners that the selection, the home or a location's settings changed. */
    public void apply() {
        onChange.dispatch(new Event("change"));
    }
}
