/*
 * A container holding one FolderButton and an open flag; setOpen changes the flag and dispatches
 * onChange with the folder itself, so listeners can read isOpen.
 */
package details;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;

/** The button that folds the inspector open and closed; onChange tells of each change. */
public class InspectorFolder extends Container {
    public final Signal<Object> onChange = new Signal<>();
    private final FolderButton button = new FolderButton();
    private boolean open;

    public InspectorFolder() {
        addChild(button);
    }

    public FolderButton getButton() {
        return button;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // Setting the current value again dispatches nothing.
        if (open == value) {
            return;
        }
        open = value;
        onChange.dispatch(this);
    }

    public static class FolderButton extends Container {
        private boolean pressed;

        public boolean isPressed() {
            return pressed;
        }

        /**
         * Stores only the button's flag and leaves the folder's open state alone.
         */
        public void setPressed(boolean value) {
            pressed = value;
        }
    }
}
