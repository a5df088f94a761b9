package details;

import rs.lib.mp.pixi.Container;

/** The weather details panel of the top bar. */
public class Inspector extends Container {
}
