/*
 * Gives one landscape part a container in the view, named by its path, while it is attached.
 * attach() creates the container, adds it to the view and then runs doAfterAttach. detach() runs
 * doBeforeDetach while the container still exists, then disposes it. Each does nothing when the
 * part is already in that state.
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.MpPixiRenderer;

/** A piece of a landscape with its own container in the landscape view. */
public class LandscapePart {
    private final String path;
    private LandscapeView view;
    private Container container;

    public LandscapePart(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public LandscapeView getView() {
        return view;
    }

    public Container getContainer() {
        return container;
    }

    public MpPixiRenderer getRenderer() {
        // Throws when the part is not attached, because view is null then.
        return view.getRenderer();
    }

    public boolean isAttached() {
        return view != null;
    }

    void attach(LandscapeView view) {
        if (this.view != null) return;
        this.view = view;
        container = new Container();
        container.setName(path);
        view.addChild(container);
        doAfterAttach();
    }

    void detach() {
        if (view == null) return;
        doBeforeDetach();
        container.dispose();
        container = null;
        view = null;
    }

    /** Hook: view, container and renderer are set. */
    protected void doAfterAttach() {
    }

    protected void doBeforeDetach() {
    }
}
