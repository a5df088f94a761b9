/*
 * Runs a timed discovery step that shows a landscape button hint and, if the hint is followed,
 * opens the landscape organizer with scroll and discovery extras. onLaunch sets a timeout and
 * posts controller creation to the window thread. The title and button mode are copied into the
 * LandscapeButtonGuideController at that moment, while the scroll and gallery flags are read only
 * when the organizer opens. The controller's close callback opens the organizer unless the guide
 * was dismissed or the window is finishing. A skip result finishes the guide instead, and the
 * organizer's result callback finishes it if it is still running.
 */
package app.guide

import android.content.Intent
import android.os.Bundle
import app.main.MainFragment
import callback.IntentResultCallback
import core.Analytics
import core.Logger
import core.ThreadManager
import header.LandscapeButtonGuideController
import i18n.Localization
import java.util.HashMap
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class LandscapeDiscoveryGuide(host: AndroidGuideController) : TimedGuide(host) {
  /**
   * Specify this if a discovery is about to highlight a landscape gallery feature.
   */
  private var galleryAndCameraDiscovery = false
  var events: Signal<Any> = Signal()
  /**
   * This is copied into the controller only when it is created, so setting it after that has no
   * effect on the hint being shown.
   */
  private var buttonMode = 2
  private var landscapeCollectionTitle: String? = Localization.translate("Landscape collection")
  private var buttonController: LandscapeButtonGuideController? = null

  /**
   * Scroll to landscape id, if specified.
   */
  private var scrollLandscapeId: String? = null

  /**
   * Scroll to middle view if true.
   */
  private var scrollToMiddle: Boolean = false

  /**
   * Becomes true when the hint is skipped, or when the organizer returns from a gallery-and-camera
   * discovery without reporting it finished.
   */
  private var scrollDone: Boolean = false
  fun setButtonMode(value: Int) {
    buttonMode = value
  }

  fun isScrollDone(): Boolean {
    return scrollDone
  }

  fun setScrollDone(value: Boolean) {
    scrollDone = value
  }

  fun isGalleryAndCameraDiscovery(): Boolean {
    return galleryAndCameraDiscovery
  }

  /**
   * Focus on gallery and camera buttons
   */
  fun setGalleryAndCameraDiscovery(value: Boolean) {
    galleryAndCameraDiscovery = value
  }

  /**
   * Scroll to position of a specified landscape id, if specified.
   */
  fun setScrollLandscapeId(id: String?) {
    scrollLandscapeId = id
  }

  /**
   * Go to the middle view.
   *
   */
  fun setScrollToMiddle(value: Boolean) {
    scrollToMiddle = value
  }

  fun setLandscapeCollectionTitle(title: String?) {
    landscapeCollectionTitle = title
  }
  private val buttonListener = object : EventListener<LandscapeButtonGuideController.MyEvent> {
    override fun onEvent(e: LandscapeButtonGuideController.MyEvent) {
      // The listener removes itself, so it handles at most one result from each controller.
      e.controller.onResult.remove(this)
      // Any action other than skip sets scrollDone to false and leaves finishing to other paths.
      scrollDone = e.action == LandscapeButtonGuideController.ACTION_SKIP
      if (scrollDone) {
        ThreadManager.mainThread.post {
          // The finish is posted to the main thread and dropped if the guide was dismissed in the
          // meantime.
          if (this@LandscapeDiscoveryGuide.isDismissed) return@post
          finish()
        }
      }
    }
  }

  private val intentListener = object: IntentResultCallback() {
    override fun onResult(intent: Intent) {
      // The extra defaults to true when absent, so isFinished is true only if the organizer
      // explicitly put false.
      val isFinished = !intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true)
      if (isGalleryAndCameraDiscovery() && !isFinished) {
        setScrollDone(true)
      }
      if (isRunning) {
        finish()
      }
    }
  }

  private fun createController() {
    val context = viewContext
    val c = LandscapeButtonGuideController(context.root, onClose = {
      ThreadManager.mainThread.post {
        // A dismissed guide finishes without opening anything. Otherwise the timeout is cancelled
        // before the organizer opens.
        if (isDismissed) {
          finish()
          return@post
        }
        cancelTimeout()
        if (window.isFinishing()) {
          finish()
          return@post
        }
        openDiscoveredLandscape()
      }
    })

    // A null title is passed to the controller as an empty string.
    c.setTitle(landscapeCollectionTitle ?: "")

    c.buttonMode = buttonMode
    c.onResult.add(buttonListener)
    c.start()
    buttonController = c
  }

  private fun openDiscoveredLandscape() {
    val bundle = Bundle()
    // The field is copied to a local so the null check holds for the putString call.
    val useLandscapeId = scrollLandscapeId
    if (useLandscapeId != null) {
      bundle.putString("extra_scroll_to_landscape", useLandscapeId)
    }
    bundle.putBoolean("extra_scroll_to_middle", scrollToMiddle)
    if (this.galleryAndCameraDiscovery) {
      bundle.putBoolean("extra_gallery_and_camera_buttons_discovery", true)
    }

    // Listeners on events are notified before the organizer is opened and before the analytics
    // event is logged.
    events.dispatch()

    val m: MutableMap<String, String> = HashMap()
    m["name"] = "landscape_discovery_guide_open_landscape"
    Analytics.logEvent(Analytics.CATEGORY_ACTION, m)
    val mainFragment = window.fragment as MainFragment
    mainFragment.landscapeOrganizerController.open(bundle, intentListener)
  }

  override fun onLaunch() {
    Logger.log("LandscapesDiscoveryGuide.launch()")

    setTimeout(10000L)
    // Controller creation is deferred to the window thread and skipped if the guide was dismissed
    // before the post runs.
    window.threadController.post {
      if (isDismissed) return@post
      createController()
    }
  }

  /**
   * Does nothing once the guide is finished. If a controller exists it is dismissed rather than
   * the guide being finished directly; with no controller yet, finish is posted to the main
   * thread.
   */
  override fun dismissWhenReady() {
    window.threadController.post {
      if (isFinished) return@post
      val c = this@LandscapeDiscoveryGuide.buttonController
      if (c != null) {
        c.dismiss()
      } else {
        ThreadManager.mainThread.post { finish() }
      }
    }
  }
}
