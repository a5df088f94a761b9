package view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import pixi.AndroidPixiRenderer;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.TouchEvent;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureAtlas;
import ui.UiRoot;
import yo.lib.mp.gl.landscape.core.LandscapeController;
import yo.lib.mp.gl.landscape.core.LandscapeStage;

/**
 * The scene on an Android GLSurfaceView: the renderer with its landscape stage, the ui over the
 * landscape, the main view and the landscape controller. The stage takes the surface's size and
 * the display density.
 */
public class AndroidGlView {
    private final GLSurfaceView surfaceView;
    private final AndroidPixiRenderer renderer;
    private final UiRoot uiRoot;
    private final MainView mainView;
    private final LandscapeController landscapeController = new LandscapeController();
    private final View.OnLayoutChangeListener layoutListener;
    private boolean disposed;

    /** Every touch on the surface, in view pixels; it then goes to the stage's objects. */
    public final Signal<TouchEvent> onTouch = new Signal<>();

    public AndroidGlView(Context context) {
        surfaceView = new GLSurfaceView(context);
        renderer = new AndroidPixiRenderer("main");
        // One density drives both the ui dp scale and the stage metrics, so the ui and the
        // landscape scale together.
        float density = context.getResources().getDisplayMetrics().density;
        renderer.getUiManager().setDpiScale(density);
        LandscapeStage stage = renderer.getLandscapeStage();
        stage.getMetrics().setScale(density);
        // The ui atlas: the regions the scene names; the finger's tip is at x 72, its pivot.
        TextureAtlas atlas = new TextureAtlas(new Texture("ui", renderer.getTextureManager(), 512, 512, 0x1908, 0x1401, 0x2601));
        atlas.addRegion("finger", new Rectangle(0f, 0f, 144f, 192f));
        atlas.addRegion("swipe_arrow", new Rectangle(144f, 0f, 256f, 64f));
        stage.setUiAtlas(atlas);
        // The ui root is built from the stage's landscape view and added to the stage.
        uiRoot = new UiRoot(stage.getLandscapeView());
        stage.addChild(uiRoot);
        mainView = new MainView(renderer);
        layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change of width or height resizes; a move that keeps the size is ignored.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                setSize(right - left, bottom - top);
            }
        };
        surfaceView.addOnLayoutChangeListener(layoutListener);
        // The listener returns onTouchEvent's result, so the view consumes a touch only when a
        // stage object took it.
        surfaceView.setOnTouchListener((v, e) -> onTouchEvent(e));
    }

    /** Passes a touch to onTouch and to the stage; true when a stage object took it. */
    public boolean onTouchEvent(MotionEvent e) {
        int action;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: action = RsMotionEvent.DOWN; break;
            case MotionEvent.ACTION_UP: action = RsMotionEvent.UP; break;
            case MotionEvent.ACTION_MOVE: action = RsMotionEvent.MOVE; break;
            // Pointer-down, pointer-up and every other action become CANCEL; the coordinates are
            // those of the first pointer.
            default: action = RsMotionEvent.CANCEL;
        }
        // onTouch sees every touch before the stage does, whether or not a stage object takes it.
        onTouch.dispatch(new TouchEvent(action, e.getX(), e.getY()));
        return renderer.getStage().dispatchMotion(new RsMotionEvent(action, e.getX(), e.getY()));
    }

    /** The surface size in pixels. */
    public void setSize(int width, int height) {
        renderer.setSize(width, height);
        // Invalidated so UiRoot lays out again for the new size.
        uiRoot.invalidate();
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public AndroidPixiRenderer getRenderer() {
        return renderer;
    }

    public LandscapeStage getStage() {
        return renderer.getLandscapeStage();
    }

    public UiRoot getUiRoot() {
        return uiRoot;
    }

    /** The ui the landscape's widgets live in (the same object as getUiRoot()). */
    public UiRoot getViewContext() {
        return uiRoot;
    }

    public MainView getMainView() {
        return mainView;
    }

    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // A second call does nothing.
        if (disposed) return;
        disposed = true;
        surfaceView.removeOnLayoutChangeListener(layoutListener);
        renderer.dispose();
    }
}
