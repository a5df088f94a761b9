/*
 * Runs an on-screen hint over the landscape view that asks the user to swipe through time twice
 * and then press LIVE to return to the current moment. start() creates a finger image, an arrow, a
 * description label and a close button, and hooks listeners onto the swipe controller, the moment
 * model, locale changes and the view's after-layout event. A countdown timer calls update() on
 * each tick, which animates the finger and ends the hint after ten seconds without interaction.
 * step moves from 1 to 2 on the first counted swipe, to 3 after the second, and to 4 once the
 * moment becomes live. stop() tears down whatever the last step set up and then dispatches
 * stateSignal.
 */
package app.guide

import app.view.main.AndroidHostWindow
import device.DeviceInfo
import i18n.Localization
import core.ErrorReporter
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Image
import rs.lib.mp.pixi.Point
import scale.ScaleProvider
import time.CountdownTimer
import ui.AlphaSkin
import ui.TextLabel
import kotlin.math.min
import time.TimeUtils

/**
 * Hint that shows how to swipe through time and how to return to the live moment.
 */

class TutorialTimeSwipeController(
  private val win: AndroidHostWindow,
) {

  /**
   * Dispatched with null at the end of stop(), and only when a running hint was torn down.
   */
  val stateSignal = Signal<Any>()

  /**
   * Set to 1 in update() when the inactivity deadline passes, just before stop().
   */
  private var forcedStep = 0

  /**
   * 0 means not running or already stopped; 1 and 2 ask for swipes, 3 asks for LIVE, and 4 means
   * completed and fading out.
   */
  private var step = 0
  /**
   * Counts only swipes that moved the moment forward by at least two whole hours.
   */
  private var swipeCount = 0
  private var finished = false
  /**
   * When true, start() never starts the timer, the arrow stays fully opaque, the finger is frozen
   * at phase 0.7, and the label sits 5 dp higher.
   */
  var simplified = false
    set(d) {
      field = d
    }

  /**
   * Moment time recorded at swipe start; while it is 0, a swipe finish is ignored.
   */
  private var lastSwipeTime = 0L
  /**
   * Wall-clock time in ms after which update() stops the hint.
   */
  private var deadline = 0L

  private lateinit var fingerImage: Image
  private lateinit var arrowImage: Image
  private lateinit var descriptionLabel: TextLabel
  /**
   * Base finger scale, multiplied by the DPI scale wherever finger or arrow size is set.
   */
  private var fingerScale = 0f

  private lateinit var timer: CountdownTimer
  /**
   * Origin of the 4-second finger animation cycle.
   */
  private var startTime = 0L

  /**
   * The lateinit views and timer exist only after start(), so stop() checks this before touching
   * them.
   */
  private var started = false

  private lateinit var closeButton: TextLabel

  /**
   * Steps 0 and 4 fall through to the closing text.
   */
  private fun updateDescription() {
    val text = when (step) {
      1 -> Localization.translate("Swipe the screen to see weather changes over time")
      2 -> Localization.translate("And one more time")
      3 -> Localization.translate("Press the 'LIVE' button to return to current time")
      else -> Localization.translate("Watch weather with pleasure")
    }
    descriptionLabel.setText(text)
  }

  fun setFinished(p: Boolean) {
    this.finished = p
  }

  fun isFinished(): Boolean = finished

  /**
   * A second call is reported but not rejected; the step check below decides whether anything is
   * built.
   */
  fun start() {
    if (started) {
      ErrorReporter.report(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
    }
    started = true

    // A nonzero step means the hint is already on screen, so building again would duplicate images
    // and listener registrations.
    if (step != 0) {
      Logger.i("TutorialTimeSwipeController is running")
      return
    }
    val view = win.glView
    val viewContext = view.getViewContext()
    val uiStyle = view.getStage().getUiManager()

    fingerScale = ScaleProvider.getScale()

    val atlas = checkNotNull(win.uiAtlas)

    // finger
    fingerImage = atlas.createImage("finger")
    // Pivot is in image pixels; a rotation of π/6 radians tilts the finger by 30 degrees.
    fingerImage.pivotX = 72f
    fingerImage.pivotY = 7f
    fingerImage.setRotation((Math.PI.toFloat() / 6))
    fingerImage.scaleX = fingerScale * uiStyle.getDpiScale()
    fingerImage.scaleY = fingerScale * uiStyle.getDpiScale()
    viewContext.addChild(fingerImage)

    // arrow
    arrowImage = atlas.createImage("swipe_arrow")
    arrowImage.pivotX = arrowImage.width / 2
    arrowImage.scaleX = fingerScale * uiStyle.getDpiScale()
    // For right-to-left locales the arrow is mirrored with a negative scaleX, and the centred
    // pivot keeps it in place.
    if (Localization.isRtl) {
      arrowImage.scaleX = -fingerScale * uiStyle.getDpiScale()
    }
    arrowImage.scaleY = fingerScale * uiStyle.getDpiScale()
    viewContext.addChild(arrowImage)

    descriptionLabel = TextLabel()
    descriptionLabel.setBackgroundStyle("alpha")
    descriptionLabel.setTextStyle("color")
    descriptionLabel.setEnabled(false)
    descriptionLabel.setFontStyle(uiStyle.getFontManager().getDefaultStyle())
    descriptionLabel.setColorTheme(viewContext.getColorTheme())
    viewContext.addChild(descriptionLabel)

    closeButton = TextLabel()
    closeButton.name = "close-button"
    closeButton.init()
    // Keeps the close button's touch area at least 50 dp square, even if its drawn size is
    // smaller.
    closeButton.minTouchWidth = 50 * uiStyle.getDpiScale()
    closeButton.minTouchHeight = 50 * uiStyle.getDpiScale()
    viewContext.addChild(closeButton)
    closeButton.onAction.add(closeListener)

    // Re-runs layout() whenever the view lays itself out, so positions follow rotation and
    // resizing.
    viewContext.getOnAfterLayout().add(layoutListener)

    step = 1

    resetDeadline()
    swipeCount = 0

    updateDescription()
    // Starting at alpha 0 with a target of 1 makes the label fade in.
    descriptionLabel.setAlpha(0f)


    descriptionLabel.setTargetAlpha(1f)

    val swipeController = win.glView.getViewContext().getLandscapeView().getSwipeController()
    swipeController.onSwipeStart.add(swipeStartListener)
    swipeController.onSwipeFinish.add(swipeFinishListener)
    win.getModel().getMomentModel().moment.onChange.add(momentListener)
    Localization.onLocaleChange.add(localeListener)

    layout()

    startTime = System.currentTimeMillis()
    // Its ticks drive update(); in simplified mode no ticks run, so update() runs only through
    // layout().
    timer = CountdownTimer(16)
    timer.onTick.add(tickListener)
    update()
    if (!simplified) {
      timer.start()
    }
  }

  /**
   * Reached from the moment listener at step 3; sets step 4 and restarts the timer with a 3000 ms
   * delay, so the next tick hits the step 4 branch in update() and stops everything after the
   * label has faded.
   */
  private fun finishTutorial() {
    val view = win.glView
    val viewContext = view.getViewContext()
    val skin = viewContext.getTimeBar().getLiveButton().getSkin()
    (skin as AlphaSkin).stopBlinking()
    fingerImage.requireParent().removeChild(fingerImage)
    finished = true
    step = 4
    viewContext.showMessage(Localization.translate("Watch weather with pleasure"))
    descriptionLabel.setTargetAlpha(0f)
    descriptionLabel.setFadeDelay(1000)
    layout()

    timer.stop()
    timer.setDelay(3000)
    timer.start()
  }

  /**
   * The finger is set upright for pointing at the live bar, and layout() moves it under that bar
   * while the LIVE button blinks.
   */
  private fun enterLiveStep() {
    val view = win.glView
    val viewContext = view.getViewContext()
    val uiStyle = view.getStage().getUiManager()
    step = 3
    resetDeadline()
    fingerImage.setRotation(0f)
    fingerImage.scaleX = fingerScale * uiStyle.getDpiScale()
    fingerImage.scaleY = fingerScale * uiStyle.getDpiScale()

    val skin = viewContext.getTimeBar().getLiveButton().getSkin()
    (skin as AlphaSkin).startBlinking()
    updateDescription()
    layout()
  }

  private fun resetDeadline() {
    // Ten seconds from now; each swipe, moment change and step change pushes it forward.
    deadline = System.currentTimeMillis() + 10000L
  }

  private fun update() {
    val time = System.currentTimeMillis()
    // Only finishTutorial() sets step 4, so this is the delayed teardown after completion.
    if (step == 4) {
      timer.stop()
      stop()
      return
    }
    if (step == 1 || step == 2 || step == 3) {
      if (time > deadline) {
        // the hint is removed after 10 seconds without interaction
        forcedStep = 1
        stop()
      }
    }
    if (step == 1 || step == 2) {
      animateFinger()
    }
  }

  private fun animateFinger() {
    val uiStyle = win.glView.getStage().getUiManager()
    val stageWidth = win.glView.getStage().getPixelWidth()

    // Triangle wave with a 1 s period between 0.5 and 1: at 0 ms it gives 1.0, at 250 ms
    // 0.5+0.25=0.75, and at 500 ms 0.5.
    val t = 0.5f + Math.abs((System.currentTimeMillis() % 1000 / 1000f) - .5f) * 2f * 0.5f
    // fade in fade out
    arrowImage.setAlpha(if (simplified) 1f else t)

    // finger swipe
    val elapsed = System.currentTimeMillis() - startTime

    if (fingerImage.isVisible()) {
      // Phase in the 4 s cycle: 0–0.05 holds scale 1.3 at x1, 0.05–0.10 shrinks to 1, 0.10–0.70
      // slides from x1 to x2, 0.70–0.75 grows back to 1.3, and the rest holds at x2. For example,
      // elapsed 1600 ms gives t1 0.4, t2 0.3, and the finger sits halfway.
      var t1 = Math.abs((elapsed % 4000) / 4000f)
      if (simplified) {
        t1 = 0.7f
      }
      var x = arrowImage.getX()
      // The arrow pivot is its centre, so half its width either side gives the ends, shifted 20 dp
      // to the right.
      val x1 = x - arrowImage.getWidth() / 2 + 20 * uiStyle.getDpiScale()
      val x2 = x + arrowImage.getWidth() / 2 + 20 * uiStyle.getDpiScale()
      x = x1
      val y = arrowImage.getY() + arrowImage.getHeight() / 2f
      var scale = 1.0f
      if (t1 < 0.05) {
        scale = 1.3f
      } else if (t1 < 0.10) {
        scale = 1.3f - 0.3f * ((t1 - 0.05f) / 0.05f)
      } else if (t1 < 0.70) {
        val t2 = t1 - 0.10f
        x += (x2 - x1) * (t2 / 0.6f)
      } else if (t1 < 0.75) {
        val t2 = t1 - 0.70f
        scale = 1f + 0.3f * (t2 / 0.05f)
        x = x2
      } else {
        scale = 1.3f
        x = x2
      }
      // Mirrors the finger across the stage to match the flipped arrow.
      if (Localization.isRtl) {
        x = stageWidth - x
      }
      fingerImage.setX(x)
      fingerImage.setY(y)
      fingerImage.scaleX = fingerScale * scale * uiStyle.getDpiScale()
      fingerImage.scaleY = fingerScale * scale * uiStyle.getDpiScale()
    }
  }

  /**
   * Called once when leaving steps 1 and 2, either from the second counted swipe or from stop()
   * with lastStep 1 or 2.
   */
  private fun detachArrow() {
    val swipeController = win.glView.getViewContext().getLandscapeView().getSwipeController()
    swipeController.onSwipeStart.remove(swipeStartListener)
    swipeController.onSwipeFinish.remove(swipeFinishListener)
    arrowImage.requireParent().removeChild(arrowImage)
  }

  private fun restoreSkin() {
    val skin = win.glView.getViewContext().getTimeBar().getLiveButton().getSkin()
    (skin as AlphaSkin).stopBlinking()
  }

  /**
   * step is cleared before the guard, so repeated calls and calls made before start() return
   * without touching uninitialised fields.
   */
  private fun stop() {
    val lastStep = step
    step = 0
    if (!started || lastStep == 0) {
      return
    }
    timer.stop()
    timer.onTick.remove(tickListener)

    win.glView.getViewContext().getOnAfterLayout().remove(layoutListener)

    if (lastStep == 1 || lastStep == 2) {
      detachArrow()
    }
    if (lastStep == 3) {
      restoreSkin()
    }
    // finishTutorial() may already have removed the finger, hence the null-safe parent here.
    fingerImage.parent?.removeChild(fingerImage)
    descriptionLabel.parent?.removeChild(descriptionLabel)
    closeButton.onAction.remove(closeListener)
    closeButton.parent?.removeChild(closeButton)

    win.getModel().getMomentModel().moment.onChange.remove(momentListener)

    Localization.onLocaleChange.remove(localeListener)

    stateSignal.dispatch(null)
  }

  fun onHostStop() {
    stop()
  }

  fun onHostDispose() {
    stop()
  }

  /**
   * Places the finger at step 3, then the description label, the close button at its top-right
   * corner, and at steps 1 and 2 the arrow below the label.
   */
  private fun layout() {
    var x = 0
    var y = 0
    val view = win.glView
    val viewContext = view.getViewContext()
    val uiStyle = view.getStage().getUiManager()
    val stageWidth = view.getStage().getPixelWidth()
    val stageHeight = view.getStage().getPixelHeight()
    val isLandscape = stageWidth >= stageHeight
    when (step) {
      3 -> {
        val liveBar = viewContext.getTimeBar().getLiveBar()
        val fingerYOffset = 5 * uiStyle.getDpiScale()
        fingerImage.setVisible(true)
        if (fingerImage.isVisible()) {
          liveBar.validate()
          // A point 35 dp in from the live bar's bottom-left, converted from the bar's parent
          // space into the finger's parent space.
          val global = Point(35 * uiStyle.getDpiScale(), liveBar.getY() + liveBar.getHeight())
          liveBar.requireParent().localToGlobal(global, global)
          val local = fingerImage.requireParent().globalToLocal(global)
          fingerImage.setX(local.x)
          fingerImage.setY(local.y + fingerYOffset)
        }
      }
      else -> {}
    }

    descriptionLabel.apply();

    // Caps label width at 300 dp but leaves 10 dp of margin; with DPI scale 2 on a 500 px stage
    // this is min(480, 600) = 480.
    checkNotNull(descriptionLabel.getTextFormat()).setMaxWidth(min(stageWidth - 10 * uiStyle.getDpiScale(), 300 * uiStyle.getDpiScale()))
    descriptionLabel.invalidate()
    descriptionLabel.apply();

    when (step) {
      3 -> {
        // In portrait the label goes below the finger; in landscape it goes to the right of the
        // finger at the same height.
        x = (fingerImage.getX() - fingerImage.pivotX * fingerImage.getScale()).toInt()
        y = (fingerImage.getY() + fingerImage.getHeight() + 5 * uiStyle.getDpiScale()).toInt()
        if (isLandscape) {
          x = (fingerImage.getX() - fingerImage.pivotX * fingerImage.getScale() + fingerImage.getWidth()).toInt()
          y = fingerImage.getY().toInt()
        }
      }

      1, 2 -> {
        // Centred horizontally below the top panel; in landscape it goes below the globe widget
        // instead, 25 dp lower on phones and 45 dp on tablets.
        x = (stageWidth / 2 - descriptionLabel.getWidth() / 2f).toInt()
        val component = viewContext.getTopPanel()
        val padding = viewContext.getTopPanel().getPadding().getBottom()
        y = component.getHeight().toInt()
        if (isLandscape) {
          val globeWidget = viewContext.getControls().getGlobeWidget()
          if (DeviceInfo.isPhone()) {
            y = (globeWidget.getY() + globeWidget.getHeight()).toInt() + (25 * uiStyle.getDpiScale()).toInt()
          } else if (DeviceInfo.isTablet()) {
            y = (globeWidget.getY() + globeWidget.getHeight()).toInt() + (45 * uiStyle.getDpiScale()).toInt()
          }
        }
        y += (5 * uiStyle.getDpiScale()).toInt()
        y += padding.toInt()
        if (simplified) {
          y -= (5 * uiStyle.getDpiScale()).toInt()
        }
      }

      else -> {}
    }

    // At step 4 the label keeps its last position while it fades.
    if (step != 4) {
      y += (20 * uiStyle.getDpiScale()).toInt()
      descriptionLabel.setX(x.toFloat())
      descriptionLabel.setY(y.toFloat())
    }
    closeButton.apply()
    closeButton.setX(x + descriptionLabel.getWidth() - closeButton.getWidth() / 4)
    closeButton.setY(y - closeButton.getHeight() * 3 / 4f)
    // The arrow sits 5 dp below the label.
    val arrowY = y + (descriptionLabel.getHeight() + 5 * uiStyle.getDpiScale()).toInt()
    if (step == 1 || step == 2) {
      arrowImage.setY(arrowY.toFloat())
      arrowImage.setX(stageWidth / 2f)
      // Calling update() right away draws the finger at its new position, which is the only
      // animation path in simplified mode.
      update()
    }
  }

  /**
   * Any moment change counts as interaction; at step 3, reaching live completes the hint.
   */
  private val momentListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      resetDeadline()
      if (step == 3 && win.getModel().getMomentModel().moment.isLive()) {
        // return to live step completed
        finishTutorial()
      }
    }
  }

  private val localeListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      // Posted to the main thread before the label text and layout change.
      win.getMainThread().post {
        updateDescription()
        layout()
      }
    }
  }

  /**
   * Hides the finger during the drag and remembers the moment time so the finish handler can
   * measure the move.
   */
  private val swipeStartListener = object : EventListener<Any> {
    override fun onEvent(event: Any?) {
      resetDeadline()
      fingerImage.setVisible(false)
      val moment = win.getModel().getMomentModel().moment
      lastSwipeTime = moment.getTimeMillis()
    }
  }

  private val swipeFinishListener = object : EventListener<Any> {
    override fun onEvent(event: Any?) {
      resetDeadline()
      // A finish with no recorded start is ignored.
      if (lastSwipeTime == 0L) return
      fingerImage.setVisible(true)
      val moment = win.getModel().getMomentModel().moment
      // The elapsed moment time is divided by TimeUtils.HOUR_MS with integer division, so for example a 1
      // h 59 min move gives 1 and is ignored.
      if ((moment.getTimeMillis() - lastSwipeTime) / TimeUtils.HOUR_MS < 2) {
        // a swipe counts only when it moves the time by at least two hours
        return
      }
      // The first counted swipe switches the prompt to step 2. A forward move of 3 h gives 3 and
      // counts, while a backward move of 3 h gives -3, which is below 2 and is ignored.
      if (swipeCount == 0) {
        step = 2
        resetDeadline()
        updateDescription()
        layout()
      }
      swipeCount++
      if (swipeCount >= 2) {
        // The LIVE step only makes sense when the moment is away from live; otherwise the case is
        // reported and the hint ends.
        if (!moment.isLive()) {
          detachArrow()
          enterLiveStep()
        } else {
          ErrorReporter.report(IllegalStateException("TutorialTimeSwipeController, live step missing"))
          stop()
        }
      }
    }
  }

  private val layoutListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      layout()
    }
  }

  /**
   * Marks the hint finished before tearing it down, so isFinished() reports true afterwards.
   */
  private val closeListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      setFinished(true)
      stop()
    }
  }

  /**
   * Each timer tick runs one update() pass.
   */
  private val tickListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      update()
    }
  }

  companion object {
  }

}
