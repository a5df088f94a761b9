/*
 * Runs a two-step tutorial that teaches collapsing and expanding the weather hud with a swipe,
 * drawing a finger sprite, a description label and a delayed close button on the UI root. start()
 * hooks listeners onto the hud, the inspector folder, the layout pass and the renderer ticker. Hud
 * expand and collapse events then move the step forward or end the tutorial, while each tick
 * animates the finger, pulses the inspector folder's alpha and counts down to showing the close
 * button. finish() removes everything start() added and dispatches onFinished.
 */
package app.guide

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import core.Analytics
import core.ErrorReporter
import core.ThreadManager
import details.Inspector
import details.InspectorFolder
import device.DeviceInfo
import app.view.main.AndroidHostWindow
import kotlin.math.abs
import kotlin.math.min
import i18n.Localization
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point
import scale.ScaleProvider
import screen.Hud
import time.Ticker
import ui.TextLabel
import weather.Indicator
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.model.options.GeneralOptions

/**
 * The lateinit fields are set only in start(); calling cancel() before start() skips the teardown
 * and only dispatches onFinished.
 */
class TutorialHudSwipeController(private val win: AndroidHostWindow) {
  companion object Modes {
    /**
     * Default mode, the tutorial starts from the current hud state.
     */
    var defaultMode = 0

    /**
     * Requires the user to start with swipe down, the hint to drag the weather information upwards is skipped.
     */
    var secondaryMode = 1
  }

  /**
   * 1 means the drag-up hint shown while the hud is expanded, 2 means the tap hint shown while it
   * is collapsed, and 0 means start() has not run.
   */
  private var step = 0
  /**
   * The step that start() chose; it decides whether finishing the current step ends the tutorial
   * or switches to the other step.
   */
  private var startStep = 0
  private var finished = false
  private lateinit var fingerImage: Container
  private lateinit var descriptionLabel: TextLabel
  private lateinit var closeButton: TextLabel
  private var fingerScale = 0f
  private lateinit var hud: Hud
  private lateinit var inspectorFolder: InspectorFolder
  private lateinit var inspector: Inspector
  private lateinit var indicator: Indicator
  private lateinit var timeBar: Sprite
  private lateinit var ticker: Ticker
  /**
   * Start of the 2000 ms finger cycle; resetting it restarts the cycle from its still phase.
   */
  private var lastSwipeTime = 0L
  private var fingerX = 0f
  private var fingerY = 0f
  /**
   * Target y that the finger moves toward, set to minus twice the finger's height in the parent's
   * coordinates.
   */
  private var fingerEndY = 0f
  private var started = false
  /**
   * Fires when successfully completed or canceled.
   */
  val onFinished = Signal<Any?>()
  var mode: Int = Modes.defaultMode
    set(value) {
      if (field == value) return
      field = value
    }

  /**
   * Time left before the close button appears, decreased by the ticker delta; -1 means no
   * countdown is running.
   */
  private var closeButtonCountdown = -1L
  private val interpolator: Interpolator = AccelerateInterpolator()

  private fun updateLayout() {
    if (finished) return
    val glView = win.glView
    val uiRoot = glView.getUiRoot()
    val renderer = glView.getRenderer()
    val density = renderer.getUiManager().getDpiScale()
    var viewWidth = renderer.getWidth()
    var viewHeight = renderer.getHeight()
    val isPortrait = viewWidth < viewHeight

    // In step 1 the finger starts at the centre of the inspector if its folder is open, else at
    // the time bar if visible, else at the indicator, converted through global coordinates into
    // the finger parent's space.
    if (step == 1) {
      var location = Point()
      if (inspectorFolder.isOpen()) {
        location.x = inspector.getX() + inspector.getWidth() / 2
        location.y = inspector.getY() + inspector.getHeight() / 2
        inspector.requireParent().localToGlobal(location, location)
      } else if (timeBar.isVisible()) {
        location.x = timeBar.getX() + timeBar.getWidth() / 2
        location.y = timeBar.getY() + timeBar.getHeight() / 2
        timeBar.requireParent().localToGlobal(location, location)
      } else {
        location.x = indicator.getX() + indicator.getWidth() / 2
        location.y = indicator.getY() + indicator.getHeight() / 2
        indicator.requireParent().localToGlobal(location, location)
      }

      fingerImage.requireParent().globalToLocal(location, location)
      // Only a new x restarts the cycle, so repeated layout passes with the same target do not
      // restart the animation.
      if (fingerX != location.x) {
        fingerX = location.x
        lastSwipeTime = System.currentTimeMillis()
      }

      fingerY = location.y
      fingerEndY = DisplayUtil.getHeight(fingerImage) * -2f
      animateFinger()
    }
    else if (step == 2) {
      indicator.validate()
      // Step 2 places the finger centred under the indicator, 2 dp below its bottom edge;
      // validate() runs first so the size is current.
      val temp = Point(indicator.getX() + indicator.getWidth() / 2, indicator.getY() + indicator.getHeight() + density * 2)
      indicator.requireParent().localToGlobal(temp, temp)
      fingerImage.requireParent().globalToLocal(temp, temp)
      fingerImage.setX(temp.x)
      fingerImage.setY(temp.y)
    }

    // The label is applied once, its max width is set, then it is invalidated and applied again so
    // getWidth() reflects the wrapped text; for example, at density 2 a 360 px wide view gives
    // min(340, 600) = 340.
    descriptionLabel.apply()
    val textField = checkNotNull(descriptionLabel.getTextField())
    val width = min(viewWidth - 10 * density, 300 * density)
    textField.setMaxWidth(width)
    descriptionLabel.invalidate()
    descriptionLabel.apply()

    val x = (viewWidth / 2 - descriptionLabel.getWidth() / 2).toInt()
    // The label sits below the hud plus the panel offset, below the time bar plus 25 dp on
    // landscape tablets, then 25 dp lower in step 1 or 50 dp lower in step 2.
    var y = (uiRoot.getHud().getHeight() + hud.getPanel().getOffsetY()).toInt()

    if (DeviceInfo.isTablet() && !isPortrait) {
      val bar = uiRoot.getTimeBarController().getTimeBar()
      y = (bar.getY() + bar.getHeight() + 25 * density).toInt()
    }

    y += ((if (step == 1) 25f else 50f) * density).toInt()

    descriptionLabel.setX(x.toFloat())
    descriptionLabel.setY(y.toFloat())

    closeButton.apply()
    // Centres the close button on the label's top-right corner.
    closeButton.setX(x.toFloat() + descriptionLabel.getWidth() - closeButton.getWidth() / 2)
    closeButton.setY(y.toFloat() - closeButton.getHeight() / 2)
  }

  private fun animateFinger() {
    val view = win.glView
    val density = view.getRenderer().getUiManager().getDpiScale()
    val period = 2000f

    // Over a 2000 ms period the finger holds at scale 1.3 until phase 0.2, shrinks to 1.0 by phase
    // 0.4 (phase 0.3 gives 1.15), then moves to fingerEndY with accelerating interpolation.
    var curTime = System.currentTimeMillis() - lastSwipeTime
    if (fingerImage.isVisible()) {
      // animate finger scale and position
      val xPhase = abs((curTime % period) / period)
      var factor = 1f
      var scaleFactor = 1.3f
      var y = fingerY
      if (xPhase < 0.2) {
        // no movements
      } else if (xPhase < 0.4) {
        scaleFactor = 1.3f - (xPhase - 0.2f) * 0.3f / 0.2f
      }
      else {
        // finger moves
        val step2 = 0.6f
        val interpolation = interpolator.getInterpolation((xPhase - 0.4f) / step2)
        y += interpolation * (fingerEndY - fingerY)
        scaleFactor = 1f
      }

      fingerImage.setX(fingerX)
      fingerImage.setY(y)
      fingerImage.setScaleX(fingerScale * scaleFactor * density)
      fingerImage.setScaleY(fingerScale * scaleFactor * density)

      // the hud follows the finger while it moves
      if (xPhase > 0.4 && xPhase < 1f) factor = (xPhase - 0.4f) / 0.6f
      hud.getPanel().setHintOffsetY((abs(factor - 0.5f) - 0.5f) * 75 * density)
    }
  }

  private fun updateDescription() {
    var str: String
    if (step == 1) {
      str = Localization.translate("To hide weather information, drag it upwards")
    }
    else {
      str = Localization.translate("Tap the temperature to reveal weather information")
    }

    descriptionLabel.setText(str)
  }

  private fun updateFingerVisibility() {
    // The finger is hidden while the hud is being dragged. Each visibility change restarts the
    // cycle, and hiding it in step 2 also resets the folder alpha that the tick pulses.
    var visible = !hud.isDragging()
    if (fingerImage.isVisible() == visible) return
    lastSwipeTime = System.currentTimeMillis()
    fingerImage.setVisible(visible)

    if (step == 2 && !visible) inspectorFolder.setAlpha(1f)
  }

  private fun onSwipeDone() {
    Analytics.logEvent("tut_hud_swipe_done", null)
    finish()
  }

  private fun finish() {
    // Set before the started check, so cancel() after any finish does nothing; listeners and views
    // are removed only if start() ran.
    finished = true
    if (this.started) {
      this.started = false
      ticker.onTick.remove(tickListener)
      hud.onDragStateChange.remove(hudPressedListener)
      hud.onExpandedChange.remove(hudToggleListener)
      inspectorFolder.setAlpha(1f)
      inspectorFolder.onChange.remove(inspectorListener)
      val glView = win.glView
      val uiRoot = glView.getUiRoot()
      uiRoot.onAfterLayout.remove(layoutListener)
      fingerImage.requireParent().removeChild(fingerImage)
      descriptionLabel.parent?.removeChild(descriptionLabel)
      closeButton.onAction.remove(closeListener)
      closeButton.parent?.removeChild(closeButton)
    }
    onFinished.dispatch(null)
  }

  fun start() {
    // A second call is reported but still goes ahead and adds the listeners again.
    if (this.started) {
      ErrorReporter.report(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
    }
    started = true
    Analytics.logEvent("tut_hud_swipe_start", null)
    val glView = win.glView
    val uiRoot = glView.getUiRoot()
    val renderer = glView.getRenderer()
    val uiManager = renderer.getUiManager()
    val density = uiManager.getDpiScale()
    finished = false
    hud = uiRoot.getHud()
    hud.onDragStateChange.add(hudPressedListener)
    hud.onExpandedChange.add(hudToggleListener)
    val topBar = uiRoot.getTopBar()
    indicator = topBar.getIndicator()
    inspector = topBar.getInspector()
    inspectorFolder = checkNotNull(topBar.getInspectorFolder())
    inspectorFolder.onChange.add(inspectorListener)

    timeBar = uiRoot.getTimeBarController().getTimeBar()
    fingerScale = ScaleProvider.getScale()
    fingerImage = checkNotNull(win.stage).createSprite("finger")
    fingerImage.setPivotX(72f)
    fingerImage.setPivotY(0f)
    fingerImage.setScaleX(fingerScale * density)
    fingerImage.setScaleY(fingerScale * density)
    uiRoot.addChild(fingerImage)

    val label = TextLabel()
    descriptionLabel = label
    label.setBackgroundMode("alpha")
    label.setForegroundMode("color")
    label.setEnabled(false)

    label.setFontStyle(uiManager.getFontManager().getDefaultStyle())
    label.setTheme(uiRoot.getTheme())
    uiRoot.addChild(label)

    closeButton = TextLabel()
    closeButton.name = "close-button"
    closeButton.init()
    val closeSize = 50 * density
    closeButton.minWidth = closeSize
    closeButton.minHeight = closeSize
    uiRoot.addChild(closeButton)
    closeButton.setVisible(false)

    closeButton.onAction.add(closeListener)

    // set timer to show up close button after some time
    if (mode == Modes.defaultMode) {
      if (hud.isExpanded()) {
        closeButtonCountdown = 2000L
      }
    }

    uiRoot.onAfterLayout.add(layoutListener)
    step = 1
    // A collapsed hud or secondaryMode starts at step 2; an expanded hud in secondaryMode is
    // reported but still starts at step 2.
    if (!hud.isExpanded() || mode == Modes.secondaryMode) {
      if (hud.isExpanded()) {
        ErrorReporter.report(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
      }
      step = 2
    }

    startStep = step
    updateDescription()
    lastSwipeTime = System.currentTimeMillis()
    // Every field the tick listener reads is set before it is registered.
    ticker = uiRoot.getScreen().renderer.ticker
    ticker.onTick.add(tickListener)
    updateFingerVisibility()
    updateLayout()
  }

  fun cancel() {
    if (!finished) finish()
  }

  private val layoutListener = object : EventListener<Event?> {
    override fun onEvent(value: Event?) {
      updateLayout()
    }
  }

  private val hudPressedListener = object : EventListener<Any?> {
    override fun onEvent(value: Any?) {
      // Any drag-state change clears the folder button's pressed state before checking whether the
      // finger should be shown.
      inspectorFolder.getButton().setPressed(false)
      updateFingerVisibility()
    }
  }

  private val hudToggleListener = object : EventListener<Any?> {
    override fun onEvent(value: Any?) {
      updateFingerVisibility()
      // Collapsing in step 1 finishes if the tutorial began at step 2, otherwise it moves to step
      // 2 and restores the finger's base scale.
      if (step == 1) {
        if (!hud.isExpanded()) {
          if (startStep == 2) {
            onSwipeDone()
            return
          } else {
            step = 2
            val scale = win.glView.getRenderer().getUiManager().getDpiScale()
            fingerImage.setScaleX(fingerScale * scale)
            fingerImage.setScaleY(fingerScale * scale)
            updateDescription()
          }
        }
      } else if (step == 2) {
        // Expanding in step 2 records the option, then finishes if the tutorial began at step 1 or
        // runs in secondaryMode; otherwise it returns to step 1 and restarts the countdown if the
        // close button is still hidden.
        if (hud.isExpanded()) {
          // The option is written on the ThreadManager executor, not the UI thread.
          ThreadManager.getExecutor().execute {
            GeneralOptions.tutorialSwipeDownComplete = true
          }
          if (startStep == 1 || mode == Modes.secondaryMode) {
            onSwipeDone()
            return
          } else {
            step = 1
            if (!closeButton.isVisible()) closeButtonCountdown = 2000L
            updateFingerVisibility()
            animateFinger()
            updateDescription()
          }
        }
      }
      updateLayout()
    }
  }

  private val inspectorListener = object : EventListener<Any?> {
    override fun onEvent(value: Any?) {
      // Once a tutorial that began at step 1 has reached step 2, any folder change removes the
      // description label.
      if (step == 2 && startStep == 1) {
        descriptionLabel.parent?.removeChild(descriptionLabel)
      }
    }
  }

  private val closeListener = object : EventListener<Event?> {
    override fun onEvent(value: Event?) {
      // Only step 1 moves the panel through the hint offset, so only there does it need resetting
      // to 0.
      if (step == 1) hud.getPanel().setHintOffsetY(0f)
      ThreadManager.getExecutor().execute {
        GeneralOptions.tutorialSwipeDownCancelled = true
      }
      finish()
    }
  }

  private val tickListener = object : EventListener<Event?> {
    override fun onEvent(value: Event?) {
      val dt = ticker.delta

      if (closeButtonCountdown != -1L) {
        closeButtonCountdown -= dt
        if (closeButtonCountdown < 0) {
          closeButtonCountdown = -1L
          // When the countdown ends, the button is shown only if the tutorial is still in step 1.
          if (step == 1) {
            closeButton.setVisible(true)
          }
        }
      }

      if (step == 1) {
        animateFinger()
      }
      else if (step == 2) {
        // The folder pulses once per second: alpha = 0.2 + 1.6*|phase-0.5|, so it is 1.0 at phase
        // 0, 0.6 at phase 0.25 and 0.2 at phase 0.5.
        val phase = (System.currentTimeMillis() % 1000).toFloat() / 1000
        val alpha = (0.2f + 0.8f * 2 * abs(phase - 0.5f))
        inspectorFolder.setAlpha(alpha)
      }
    }
  }
}
