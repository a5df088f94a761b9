/*
 * Holds one loaded landscape and owns its parts. Parts added before the landscape is attached wait
 * in the list until attach() hands each one the view; parts added afterwards attach at once.
 * dispose() detaches every part and empties the list, and it runs only once. After it the
 * landscape has no view, so parts added later are kept but never attached.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;

import navigation.NavGraph;
import yo.lib.mp.model.landscape.LandscapeInfo;

/** A loaded landscape: its info, parts, walk graph and egg hunt. */
public class Landscape {
    private final String id;
    private final EggHunt eggHunt;
    private final List<LandscapePart> parts = new ArrayList<>();
    private LandscapeInfo info;
    private NavGraph navGraph;
    private LandscapeView view;
    private boolean initialised;
    private boolean disposed;

    public Landscape(String id, EggHunt eggHunt) {
        this.id = id;
        this.eggHunt = eggHunt;
    }

    public String getId() {
        return id;
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public void setInfo(LandscapeInfo value) {
        info = value;
    }

    public NavGraph getNavGraph() {
        return navGraph;
    }

    public void setNavGraph(NavGraph value) {
        navGraph = value;
    }

    public EggHunt getEggHunt() {
        return eggHunt;
    }

    public List<LandscapePart> getParts() {
        // Returns a copy, so callers cannot change the list; adding goes through addPart.
        return new ArrayList<>(parts);
    }

    /** Adds a part; on an attached landscape the part attaches at once. */
    public void addPart(LandscapePart part) {
        parts.add(part);
        if (view != null) part.attach(view);
    }

    void attach(LandscapeView view) {
        this.view = view;
        // Loops over a copy, so a part hook that calls addPart does not break the loop; the view
        // is set first, so such a part attaches at once.
        for (LandscapePart part : new ArrayList<>(parts)) part.attach(view);
        initialised = true;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        for (LandscapePart part : new ArrayList<>(parts)) part.detach();
        parts.clear();
        view = null;
    }

    @Override
    public String toString() {
        return "Landscape(id=" + id + ")";
    }
}
