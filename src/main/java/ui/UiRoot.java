/*
 * Builds the ui tree once in the constructor and lays it out in stage pixels, multiplying every dp
 * size by the stage's ui density scale. The hud lives inside the top panel and carries the top
 * bar, the time bar is pinned to the bottom edge, the controls row sits right above it, and a
 * hidden message label is centered when shown. Layout runs through validate(), which fires
 * onAfterLayout only when a layout was pending. showMessage invalidates so the next pass
 * re-centers the label. The nested widgets expose layout(dp, width) methods that doLayout calls
 * after sizing each one, in an order that lets later rows read earlier positions.
 */
package ui;

import details.Inspector;
import details.InspectorFolder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadController;
import screen.Hud;
import weather.Indicator;
import yo.lib.mp.gl.landscape.core.LandscapeView;

/**
 * The ui over the landscape (the view context): the hud with the top bar, the top panel, the
 * time bar, the controls and a message line. doLayout places them for the stage size (in dp
 * times the density scale); onAfterLayout is dispatched after each layout.
 */
public class UiRoot extends Container {
    /**
     * Delay after which a shown message hides itself; 3000 ms is three seconds.
     */
    public static final long MESSAGE_MS = 3000L;

    public final Signal<Event> onAfterLayout = new Signal<>();

    private final Hud hud = new Hud();
    private final TopBar topBar = new TopBar();
    private final TopPanel topPanel = new TopPanel();
    /**
     * Only holds the time bar; getTimeBar() and the constructor reach the bar through it.
     */
    private final TimeBarController timeBarController = new TimeBarController();
    private final Controls controls = new Controls();
    private final TextLabel messageLabel = new TextLabel();
    private final LandscapeView landscapeView;
    /**
     * Default theme: white text (0xffffff) on black (0x000000) until setTheme replaces it.
     */
    private Theme theme = new Theme("dark", 0xffffff, 0x000000);
    /**
     * Bumped by each showMessage; a pending hide acts only if no newer message was shown after it
     * was posted.
     */
    private int messageGeneration;

    public UiRoot(LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
        setName("uiRoot");
        // The hud goes inside the top panel and the top bar inside the hud's panel, so the top bar
        // sits two levels below this root; the direct children are the panel, the time bar, the
        // controls and the message label.
        topPanel.addChild(hud);
        hud.getPanel().addChild(topBar);
        addChild(topPanel);
        addChild(timeBarController.getTimeBar());
        addChild(controls);
        // Starts hidden, so getMessage returns null until showMessage runs.
        messageLabel.setVisible(false);
        messageLabel.setEnabled(false);
        addChild(messageLabel);
    }

    public Hud getHud() {
        return hud;
    }

    public TopBar getTopBar() {
        return topBar;
    }

    public TopPanel getTopPanel() {
        return topPanel;
    }

    public TimeBarController getTimeBarController() {
        return timeBarController;
    }

    public TimeBar getTimeBar() {
        return timeBarController.getTimeBar();
    }

    public Controls getControls() {
        return controls;
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Returns the same theme object as getTheme().
     */
    public Theme getColorTheme() {
        return theme;
    }

    public void setTheme(Theme value) {
        theme = value;
    }

    public Signal<Event> getOnAfterLayout() {
        return onAfterLayout;
    }

    /** The stage this ui is shown on. */
    public Stage getScreen() {
        return requireStage();
    }

    public String getMessage() {
        // Null while the label is hidden, even though the label still keeps the last text it
        // showed.
        return messageLabel.isVisible() ? messageLabel.getText() : null;
    }

    /** Shows a line of text in the middle of the screen for MESSAGE_MS. */
    public void showMessage(String text) {
        messageLabel.setText(text);
        messageLabel.setVisible(true);
        // Marks layout as pending so doLayout re-centers the label for the new text's size.
        invalidate();
        // Example: message A at 0 ms takes generation 1, message B at 2000 ms takes 2; A's hide at
        // 3000 ms sees 2 != 1 and leaves B shown, and B's hide at 5000 ms matches and hides it.
        final int generation = ++messageGeneration;
        ThreadController.getMain().post(() -> {
            if (generation == messageGeneration) messageLabel.setVisible(false);
        }, MESSAGE_MS);
    }

    @Override
    public void validate() {
        // The flag is read before super.validate() so onAfterLayout fires only when this call had
        // a layout pending, not on every validate.
        boolean wasInvalid = isInvalid();
        super.validate();
        if (wasInvalid) onAfterLayout.dispatch(new Event("afterLayout"));
    }

    @Override
    protected void doLayout() {
        Stage stage = getStage();
        // Without a stage there is no size or density, so layout is skipped and the children keep
        // their previous bounds.
        if (stage == null) return;
        float dp = stage.getUiManager().getDpiScale();
        float w = stage.getPixelWidth();
        float h = stage.getPixelHeight();
        // With dp 2 the hud is 300 px tall when expanded and 160 px when collapsed.
        float hudHeight = (hud.isExpanded() ? 150 : 80) * dp;
        // Only the bottom inset is set, to 8 dp, matching the extra 8 dp added to the panel's
        // height below the hud.
        topPanel.getPadding().set(0f, 0f, 0f, 8 * dp);
        topPanel.setSize(w, hudHeight + 8 * dp);
        hud.setSize(w, hudHeight);
        topBar.setSize(w, hudHeight);
        topBar.layout(dp, w);
        TimeBar timeBar = getTimeBar();
        // Bottom-anchored: with dp 2 and h 1920 the bar spans y 1760 to 1920.
        timeBar.setY(h - 80 * dp);
        timeBar.setSize(w, 80 * dp);
        timeBar.layout(dp, w);
        // Must follow the time bar's setY, because the row is placed 64 dp above it: with dp 2 and
        // h 1920 that is 1760 - 128 = 1632.
        controls.setY(timeBar.getY() - 64 * dp);
        controls.setSize(w, 64 * dp);
        controls.layout(dp, w);
        // Validated before centering so its width and height match the current text; with w 1080
        // and a 400 px label, x is 340.
        messageLabel.validate();
        messageLabel.setX((w - messageLabel.getWidth()) / 2f);
        messageLabel.setY((h - messageLabel.getHeight()) / 2f);
    }

    /** Insets of a panel. */
    public static class Insets {
        /**
         * Edge sizes stored by set in left, top, right, bottom order.
         */
        private float left;
        private float top;
        private float right;
        private float bottom;

        public void set(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float getBottom() {
            return bottom;
        }
    }

    /** The panel at the top that holds the hud. */
    public static class TopPanel extends Container {
        private final Insets padding = new Insets();

        public Insets getPadding() {
            return padding;
        }
    }

    /** The hud's content: the temperature indicator, the inspector and its folder button. */
    public static class TopBar extends Container {
        private final Indicator indicator = new Indicator();
        private final Inspector inspector = new Inspector();
        private final InspectorFolder inspectorFolder = new InspectorFolder();

        public TopBar() {
            addChild(indicator);
            addChild(inspector);
            addChild(inspectorFolder);
        }

        public Indicator getIndicator() {
            return indicator;
        }

        public Inspector getInspector() {
            return inspector;
        }

        public InspectorFolder getInspectorFolder() {
            return inspectorFolder;
        }

        void layout(float dp, float width) {
            // All positions are relative to the top bar; the indicator takes a 120 x 56 dp box 16
            // dp from the top-left corner.
            indicator.setPosition(16 * dp, 16 * dp);
            indicator.setSize(120 * dp, 56 * dp);
            // With a 40 dp size, x = width - 56 dp leaves a 16 dp right margin; with dp 2 and
            // width 1080 the button spans x 968 to 1048.
            inspectorFolder.setPosition(width - 56 * dp, 16 * dp);
            inspectorFolder.setSize(40 * dp, 40 * dp);
            // The inspector occupies y 80 to 136 dp with 16 dp side margins, so it falls inside
            // the hud only when the hud is expanded (150 dp); collapsed, the hud is 80 dp tall.
            inspector.setPosition(16 * dp, 80 * dp);
            inspector.setSize(width - 32 * dp, 56 * dp);
            // Visibility follows the folder's open state as read at layout time, so a change is
            // picked up on the next layout pass.
            inspector.setVisible(inspectorFolder.isOpen());
        }
    }

    /** The time bar at the bottom: the live bar and the live button (which can blink). */
    public static class TimeBar extends Sprite {
        private final Container liveBar = new Container();
        private final TextLabel liveButton = new TextLabel();

        public TimeBar() {
            setName("timeBar");
            liveButton.setText("LIVE");
            liveButton.setSkin(new AlphaSkin());
            addChild(liveBar);
            addChild(liveButton);
        }

        public Container getLiveBar() {
            return liveBar;
        }

        public TextLabel getLiveButton() {
            return liveButton;
        }

        void layout(float dp, float width) {
            liveBar.setPosition(0f, 0f);
            liveBar.setSize(width, 24 * dp);
            liveButton.setMinWidth(64 * dp);
            liveButton.setMinHeight(32 * dp);
            // The minimum sizes are set and the label validated before reading getWidth(), so
            // right-aligning with the 8 dp margin uses the final width.
            liveButton.validate();
            liveButton.setPosition(width - liveButton.getWidth() - 8 * dp, 32 * dp);
        }
    }

    /**
     * Owns the single time bar created with it; UiRoot adds that bar as a child and reaches it
     * only through here.
     */
    public static class TimeBarController {
        private final TimeBar timeBar = new TimeBar();

        public TimeBar getTimeBar() {
            return timeBar;
        }
    }

    /** The controls over the time bar: the globe button and the radar and report-weather buttons. */
    public static class Controls extends Container {
        private final Container globeWidget = new Container();
        private final TextLabel radarLabel = new TextLabel();
        private final TextLabel reportWeatherLabel = new TextLabel();

        public Controls() {
            radarLabel.setName("radar");
            radarLabel.setText("Radar");
            reportWeatherLabel.setName("reportWeather");
            reportWeatherLabel.setText("Report weather");
            addChild(globeWidget);
            addChild(radarLabel);
            addChild(reportWeatherLabel);
        }

        public Container getGlobeWidget() {
            return globeWidget;
        }

        public TextLabel getRadarLabel() {
            return radarLabel;
        }

        public TextLabel getReportWeatherLabel() {
            return reportWeatherLabel;
        }

        void layout(float dp, float width) {
            globeWidget.setPosition(16 * dp, 8 * dp);
            globeWidget.setSize(48 * dp, 48 * dp);
            radarLabel.setMinHeight(48 * dp);
            radarLabel.validate();
            // Radar is placed first because the report-weather label's x is computed from
            // radarLabel.getX().
            radarLabel.setPosition(width - radarLabel.getWidth() - 16 * dp, 8 * dp);
            reportWeatherLabel.setMinHeight(48 * dp);
            reportWeatherLabel.validate();
            // Sits 16 dp left of radar: with dp 2, width 1080, radar 200 px and report 300 px
            // wide, radar x = 1080 - 200 - 32 = 848 and report x = 848 - 300 - 32 = 516.
            reportWeatherLabel.setPosition(radarLabel.getX() - reportWeatherLabel.getWidth() - 16 * dp, 8 * dp);
        }
    }
}
