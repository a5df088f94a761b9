/*
 * Robolectric tests for guides drawn inside the GL scene rather than in Android dialogs: tooltips
 * over control buttons, the HUD swipe tutorial and the time swipe tutorial. setUp pins the home
 * location to a British location, marks the tutorials done and turns the photo offer and the radar
 * promo off. Each test then reopens one of them. The helpers work on the main window's UI root:
 * labels gathers visible label texts, tooltip finds the first tooltip among the root's children,
 * and globalX maps a child's x into root coordinates. The default time zone is saved when the test
 * object is built and restored after each test, because one test switches it.
 */
package app.guide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import testing.AppRun
import java.util.TimeZone
import tooltip.RsTooltip
import ui.AlphaSkin
import ui.TextLabel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class SceneGuidesTest {
    /**
     * Assigned by each test when it starts the app; the getters below throw if read before that.
     */
    private lateinit var run: AppRun

    @Before
    fun setUp() {
        YoModel.init(RuntimeEnvironment.getApplication())
        YoModel.locationManager.fixedHomeId = "2643743"
        LocationInfoCollection.put(LocationInfo("2643743").apply { countryId = "gb" })
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.tutorialSwipeDownComplete = true
        GeneralOptions.tutorialSwipeDownCancelled = false
        GeneralOptions.setNotificationPermissionRequested(true)
        GeneralOptions.setNextOfferLaunchCount(PhotoLandscapeGuide.OFFER_NAME, -1)
        GeneralOptions.markFeatureSeen("unlimitedRadar")
    }

    /**
     * Captured before any test runs, so tearDown can undo the zone change made in
     * timeSwipeTutorial; the JVM default zone is global.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private val win get() = run.activity.mainFragment.win
    private val manager get() = win.getGuideController() as TutorialManager
    private val ui get() = win.glView.getUiRoot()

    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg.removePrefix("event: ") }

    /**
     * Walks the display tree depth-first. A TextLabel counts only if it is visible and attached,
     * and a null text becomes "". Only the label's own visibility is checked, not its ancestors'.
     * Children of a TextLabel are not searched.
     */
    private fun labels(c: Container = ui): List<String> = c.children.flatMap { child ->
        val own = if (child is TextLabel && child.isVisible && child.parent != null) listOf(child.getText() ?: "") else emptyList()
        own + if (child is Container && child !is TextLabel) labels(child) else emptyList()
    }

    private fun tooltip(): RsTooltip? = ui.children.filterIsInstance<RsTooltip>().firstOrNull()

    /**
     * Maps the object's position in its parent into global (UI root) coordinates and keeps the x
     * value.
     */
    private fun globalX(o: DisplayObject) = o.requireParent().localToGlobal(rs.lib.mp.pixi.Point(o.getX(), o.getY()), rs.lib.mp.pixi.Point()).x

    @Test
    fun radarButtonGuide() {
        // Marking the radar feature unseen brings up its promo dialog. Pressing the promo's button
        // starts RadarButtonGuide.
        YoModel.options.setBoolean("feature_seen.unlimitedRadar", false)
        run = AppRun.start()
        AppRun.advance(5000)
        val promo = AppRun.dialog()!!
        promo.window!!.decorView.findViewById<android.widget.Button>(yo.app.R.id.button).performClick()
        AppRun.idle()
        val guide = manager.currentGuide as RadarButtonGuide
        val t = tooltip()!!
        assertEquals("radarButton", t.name)
        assertEquals("Radar\nSee where rain and clouds are moving.", t.getLabel()!!.getText())
        val radar = ui.getControls().getRadarLabel()
        // The tooltip's horizontal span must overlap the radar label's. For example, a tooltip at
        // x 100 with width 200 overlaps a label at 250 with width 60.
        assertTrue(t.getX() + t.getWidth() > globalX(radar) && t.getX() < globalX(radar) + radar.getWidth())
        assertTrue(events().contains("radar_button_guide_launch"))
        // The tooltip removes itself and finishes the guide after about 12 seconds without any
        // input.
        AppRun.advance(12_000)
        assertTrue(guide.isFinished)
        assertNull(tooltip())
    }

    @Test
    fun reportWeatherButtonGuide() {
        run = AppRun.start()
        val guide = ReportWeatherButtonGuide(manager)
        // The guide is built and shown directly through the manager instead of waiting for it to
        // come up on its own.
        manager.show(guide)
        AppRun.advance(5000)
        assertEquals("Fix Weather", tooltip()!!.getLabel()!!.getText())
        assertTrue(events().contains("ugc_weather_button_guide_launch"))

        ui.getControls().getReportWeatherLabel().setVisible(false)
        val hidden = ReportWeatherButtonGuide(manager)
        // Showing a second guide cancels the one on screen and removes its tooltip. With the
        // report button hidden, the new guide shows no tooltip and finishes on its own, not
        // cancelled.
        manager.show(hidden)
        assertTrue(guide.isCancelled)
        assertNull(tooltip())
        AppRun.advance(5000)
        assertTrue(hidden.isFinished && !hidden.isCancelled)
        assertNull(tooltip())
    }

    @Test
    fun hudSwipeTutorial() {
        GeneralOptions.tutorialSwipeDownComplete = false
        run = AppRun.start()
        val guide = manager.currentGuide as SingleInstanceScreen
        AppRun.advance(5000)
        val hud = ui.getHud()
        // Collapsing the HUD switches the prompt from "drag up" to "tap". Only expanding it again
        // completes the tutorial and removes both prompts.
        assertTrue(labels().contains("To hide weather information, drag it upwards"))
        hud.setExpanded(false)
        AppRun.idle()
        assertTrue(labels().contains("Tap the temperature to reveal weather information"))
        assertFalse(guide.isFinished)
        hud.setExpanded(true)
        AppRun.idle()
        assertTrue(GeneralOptions.tutorialSwipeDownComplete)
        assertTrue(guide.isFinished)
        assertFalse(labels().any { it.startsWith("To hide") || it.startsWith("Tap the") })
        assertTrue(events().containsAll(listOf("tut_hud_swipe_start", "tut_hud_swipe_done")))
    }

    @Test
    fun hudSwipeCloseButtonCancelsTutorial() {
        GeneralOptions.tutorialSwipeDownComplete = false
        run = AppRun.start()
        val guide = manager.currentGuide as SingleInstanceScreen
        AppRun.advance(5000)
        // The close button is hidden during the first 5 seconds and visible by 7.5 seconds.
        // Pressing it marks the tutorial cancelled, not complete, and detaches the button.
        val close = ui.children.filterIsInstance<TextLabel>().first { it.name == "close-button" }
        assertFalse(close.isVisible)
        AppRun.advance(2500)
        assertTrue(close.isVisible)
        close.onAction.dispatch(Event("action"))
        AppRun.idle()
        assertTrue(GeneralOptions.tutorialSwipeDownCancelled)
        assertFalse(GeneralOptions.tutorialSwipeDownComplete)
        assertTrue(guide.isFinished)
        assertNull(close.parent)
    }

    /**
     * A swipe is faked by moving the moment between startSwipe and finishSwipe. Day and time are
     * set from the same millisecond value, so a 3-hour swipe adds 10 800 000 ms and can cross
     * midnight.
     */
    private fun swipe(hours: Long) {
        val swipe = ui.getLandscapeView().getSwipeController()
        val moment = win.getModel().getMomentModel().moment
        swipe.startSwipe()
        val t = moment.getLocalTimeMillis() + hours * 3_600_000L
        moment.setLocalDay(t)
        moment.setLocalTime(t)
        moment.apply()
        swipe.finishSwipe()
        AppRun.idle()
    }

    @Test
    fun timeSwipeTutorial() {
        // A zone away from UTC: the swipe's length is the moment's time change alone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        GeneralOptions.isTutorialComplete = false
        run = AppRun.start()
        val guide = manager.currentGuide as TimeSwipeGuide
        AppRun.advance(5000)
        assertTrue(labels().contains("Swipe the screen to see weather changes over time"))
        // A 1-hour swipe is too short to count and leaves the first prompt. Each 3-hour swipe
        // moves on a step, and the last step makes the LIVE button blink.
        swipe(1)
        assertTrue(labels().contains("Swipe the screen to see weather changes over time"))
        swipe(3)
        assertTrue(labels().contains("And one more time"))
        swipe(3)
        assertTrue(labels().contains("Press the 'LIVE' button to return to current time"))
        val live = ui.getTimeBar().getLiveButton().getSkin() as AlphaSkin
        assertTrue(live.isBlinking)
        val moment = win.getModel().getMomentModel().moment
        // Returning to live time shows the closing message and stops the blinking. About 3 seconds
        // later the tutorial is marked complete.
        moment.setLive(true)
        moment.apply()
        AppRun.idle()
        assertEquals("Watch weather with pleasure", ui.getMessage())
        assertFalse(live.isBlinking)
        AppRun.advance(3100)
        assertTrue(GeneralOptions.isTutorialComplete)
        assertTrue(guide.isFinished)
        assertTrue(events().containsAll(listOf("tutorial_begin", "tutorial_complete")))
    }

    @Test
    fun timeSwipeCloseCountsAsComplete() {
        GeneralOptions.isTutorialComplete = false
        run = AppRun.start()
        val guide = manager.currentGuide as TimeSwipeGuide
        AppRun.advance(5000)
        swipe(3)
        assertTrue(labels().contains("And one more time"))
        // Unlike the HUD tutorial, closing this one part way through marks it complete.
        ui.children.filterIsInstance<TextLabel>().first { it.name == "close-button" }.onAction.dispatch(Event("action"))
        AppRun.idle()
        assertTrue(GeneralOptions.isTutorialComplete)
        assertTrue(guide.isFinished)
        assertFalse(labels().contains("And one more time"))
    }
}
