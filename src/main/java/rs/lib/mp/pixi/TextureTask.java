package rs.lib.mp.pixi;

import rs.lib.mp.task.CompositeTask;

/** A task that produces or fills a texture. */
public class TextureTask extends CompositeTask {
    /** Makes a fresh task for each load of a texture. */
    public abstract static class Factory {
        /**
         * Return a new task on each call: start() does nothing on a task that has already started.
         */
        public abstract TextureTask create();
    }
}
