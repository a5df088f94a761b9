package yo.lib.mp.model.location;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.mp.event.Signal;

/** All known location infos, by id. */
public final class LocationInfoCollection {
    /**
     * A delta with a null id and all true means the whole collection changed; otherwise id names
     * one info.
     */
    public static final Signal<LocationInfoDelta> onChange = new Signal<>();

    private static final Map<String, LocationInfo> map = new LinkedHashMap<>();

    private LocationInfoCollection() {
    }

    /** The info for the id, or null when it is unknown. */
    public static synchronized LocationInfo get(String id) {
        return map.get(id);
    }

    public static synchronized void put(LocationInfo info) {
        map.put(info.getId(), info);
    }

    /**
     * An ordered copy; changing it leaves the collection alone.
     */
    public static synchronized Map<String, LocationInfo> getMap() {
        return new LinkedHashMap<>(map);
    }

    /** Announces that the collection as a whole changed. */
    public static void apply() {
        // Only dispatches, so it needs no lock.
        onChange.dispatch(new LocationInfoDelta(null, true));
    }
}
