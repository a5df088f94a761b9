package rs.lib.mp.pixi;

import gl.GlDriver;
import gl.ShaderManager;
import rs.lib.mp.thread.ThreadController;
import time.Ticker;
import ui.UiManager;

/**
 * The scene renderer: owns the stage, textures, shaders, the ui manager and the GL thread
 * controller (which posts to the main looper). A frame validates the stage and calls render()
 * on every visible RenderObject with its model-view matrix; nothing is drawn.
 */
public class MpPixiRenderer {
    private final String name;
    private final ThreadController threadController = ThreadController.getGl();
    private final TextureManager textureManager = new TextureManager(this);
    private final ShaderManager shaderManager = new ShaderManager();
    private final UiManager uiManager = new UiManager();
    private final Stage stage;
    private float width;
    private float height;
    private boolean paused;
    private boolean disposed;
    private boolean framePending;
    private boolean rendering;
    /**
     * About one frame at 60 Hz.
     */
    private static final long FRAME_MS = 16L;
    private int frameCount;

    public MpPixiRenderer(String name) {
        this.name = name;
        stage = createStage();
    }

    /** Hook: the stage this renderer shows. */
    protected Stage createStage() {
        return new Stage(this);
    }

    public String getName() {
        return name;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * The frame ticker. Reading it while the renderer runs starts it; it stops by itself when
     * it has no listeners left.
     */
    public Ticker getTicker() {
        Ticker ticker = Ticker.getShared();
        // A paused or disposed renderer returns the ticker without starting it.
        if (!paused && !disposed) ticker.start();
        return ticker;
    }

    public int getMaxTextureSize() {
        int[] value = new int[1];
        // The GL query writes into a one-element array.
        GlDriver.glGetIntegerv(GlDriver.MAX_TEXTURE_SIZE, value);
        return value[0];
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The surface size in pixels: sets the viewport and the stage size. */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        // The cast truncates: a width of 1080.7 sets a 1080-pixel viewport.
        GlDriver.glViewport(0, 0, (int) width, (int) height);
        stage.setSize(width, height);
        requestFrame();
    }

    public boolean isPaused() {
        return paused;
    }

    protected void setPausedState(boolean value) {
        paused = value;
        if (!value) requestFrame();
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Runs on the GL thread, dropped once the renderer is disposed. */
    public void post(Runnable runnable) {
        threadController.post(() -> {
            if (!disposed) runnable.run();
        });
    }

    /** Asks for one frame on the GL thread (frames are drawn on demand, not continuously). */
    public void requestFrame() {
        // At most one frame is pending. Requests while paused or disposed are dropped; unpausing
        // requests again.
        if (framePending || paused || disposed) return;
        framePending = true;
        Runnable frame = () -> {
            // Cleared before rendering, so an invalidate during the frame can schedule the next
            // one.
            framePending = false;
            renderFrame();
        };
        // A frame asked for while a frame is drawn waits for the next vsync, as on a display.
        if (rendering) {
            // The delayed task re-posts through post(), which checks disposed when it runs.
            threadController.post(() -> post(frame), FRAME_MS);
        } else {
            post(frame);
        }
    }

    public void renderFrame() {
        if (disposed) return;
        frameCount++;
        // Read by requestFrame to delay frames asked for during this one.
        rendering = true;
        try {
            // Layout comes first, so the matrices below reflect current sizes and positions.
            stage.validate();
            doAfterLayout();
            renderTree(stage);
        } finally {
            rendering = false;
        }
    }

    /** Hook: the stage was laid out for a frame. */
    protected void doAfterLayout() {
    }

    private void renderTree(DisplayObject obj) {
        // A hidden object skips its whole subtree.
        if (!obj.isVisible()) return;
        if (obj instanceof RenderObject) {
            ((RenderObject) obj).render(worldMatrix(obj));
        }
        if (obj instanceof Container) {
            for (DisplayObject child : ((Container) obj).getChildren()) renderTree(child);
        }
    }

    /** Column-major 4x4 matrix mapping the object's local space to stage pixels. */
    static float[] worldMatrix(DisplayObject obj) {
        // Maps the origin and the unit axes to stage space. Scale 2 at (10,5) gives o (10,5), ax
        // (12,5), so m[0] = 2 and m[12] = 10.
        Point o = obj.localToGlobal(new Point(0f, 0f));
        Point ax = obj.localToGlobal(new Point(1f, 0f));
        Point ay = obj.localToGlobal(new Point(0f, 1f));
        float[] m = new float[16];
        m[0] = ax.x - o.x;
        m[1] = ax.y - o.y;
        m[4] = ay.x - o.x;
        m[5] = ay.y - o.y;
        m[10] = 1f;
        m[12] = o.x;
        m[13] = o.y;
        m[15] = 1f;
        return m;
    }

    public void dispose() {
        if (disposed) return;
        // disposed is set last; frames queued meanwhile check it when they run.
        stage.dispose();
        textureManager.dispose();
        shaderManager.dispose();
        disposed = true;
    }
}
