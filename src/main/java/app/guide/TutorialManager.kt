package app.guide

import alarm.Alarms
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.YoWindow
import controls.ButtonController
import notification.NotificationHelper
import onboarding.Guide
import permission.Permissions
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import window.BaseHostWindow

/**
 * The window's guide controller. When the window has initialised it goes through the guides in
 * order and starts the first whose own condition holds; when that one ends it looks again, so
 * each guide runs at most once per window and never two at a time. Guides pause and resume
 * with the window's fragment.
 */
class TutorialManager(window: YoWindow) : AndroidGuideController(window) {
    /**
     * Index into candidates. It only grows, so each candidate is asked at most once per manager.
     */
    private var nextCandidate = 0
    private var lifecycle: Lifecycle? = null

    private val initListener = EventListener<Any?> { onWindowInit() }

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // Pause and resume go through the base controller, which ignores repeats.
            Lifecycle.Event.ON_PAUSE -> onWindowPaused()
            Lifecycle.Event.ON_RESUME -> onWindowResumed()
            else -> {}
        }
    }

    /** Each entry returns its guide when the guide's own condition holds, otherwise null. */
    private val candidates: List<() -> Guide?> = listOf(
        { if (YoModel.locationManager.fixedHomeId == null) InitialLocationSearchGuide(this) else null },
        { if (!GeneralOptions.isTutorialComplete) TimeSwipeGuide(this) else null },
        { if (!GeneralOptions.tutorialSwipeDownComplete && !GeneralOptions.tutorialSwipeDownCancelled) SingleInstanceScreen(this) else null },
        { if (AlarmClockGuide.shouldShowAlarmGuide(window.context)) AlarmClockGuide(this) else null },
        { if (hasAlarms() && !Permissions.canScheduleExactAlarms(window.context)) ExactAlarmGuide(this) else null },
        { if (FlexibleAppUpdateGuide.needsUpdate() && mainFragment.huaweiController != null) FlexibleAppUpdateGuide(this) else null },
        { if (PaymentBackSoonGuide.shouldShow()) PaymentBackSoonGuide(this) else null },
        { if (needsNotificationPermission()) NotificationPermissionGuide(this) else null },
        { if (!GeneralOptions.getWasPhotoLandscapeMade() && isOfferDue(PhotoLandscapeGuide.OFFER_NAME)) PhotoLandscapeGuide(this) else null },
        { if (YoModel.isFree() && YoModel.licenseManager.isSaleMode && isOfferDue("sale")) SaleGuide(this) else null },
        { if (GeneralSettings.isNewLandscapesNotificationPending()) NewLandscapesGuide(this).also { it.useDialog = true } else null },
        { newLandscapeOffer() },
        { if (!GeneralOptions.wasFeatureSeen("unlimitedRadar")) RadarPromoController(this) else null },
        { if (!window.glView.renderer.globe.eggHunt.welcomeSeen) EggHuntGuide(this) else null },
        { if (!GeneralOptions.isRuSubscriptionOffered()) RuStoreSubscriptionGuide(this) else null },
    )

    init {
        window.onInit.add(initListener)
    }

    private fun onWindowInit() {
        // Removed first, so init is handled once even when this manager then starts nothing.
        window.onInit.remove(initListener)
        // Guides belong to the app's own window (HOST_APP); a manager that the window has
        // replaced by another starts nothing.
        if (isDisposed || window.getHostType() != BaseHostWindow.HOST_APP || window.getGuideController() !== this) return
        val lifecycle = window.fragment.lifecycle
        // Adding the observer to a lifecycle that is not resumed dispatches no ON_PAUSE, so guides
        // are paused here up front.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onWindowPaused()
        }
        lifecycle.addObserver(lifecycleObserver)
        this.lifecycle = lifecycle
        // The location search button: activating it opens the location search.
        val buttonController = ButtonController()
        buttonController.onActivate.add { window.actionController.onOpenLocations?.invoke() }
        hostLayout.view.buttonController = buttonController
        // The stage is marked ready before startNext, so the first guide starts on a ready stage.
        hostStage.onReady.done()
        startNext()
    }

    override fun createNextGuide(): Guide? {
        while (nextCandidate < candidates.size) {
            // The index advances before the check, so a candidate that returns null is skipped for
            // good.
            val guide = candidates[nextCandidate++]()
            if (guide != null) return guide
        }
        return null
    }

    /** Offers a new landscape that has a manifest and was not yet seen. */
    private fun newLandscapeOffer(): Guide? {
        val info = LandscapeInfoCollection.getAll().firstOrNull {
            // The first match in collection order wins, and only one such offer is made per
            // manager.
            it.isNew && it.hasManifest && !GeneralOptions.wasFeatureSeen(it.id)
        } ?: return null
        return NewLandscapeOfferGuide(this, info.id, info.manifest.drawableId)
    }

    private fun hasAlarms(): Boolean {
        return Alarms.getAlarms(window.context.contentResolver, null, null, null).size != 0
    }

    private fun needsNotificationPermission(): Boolean {
        // Below Android 13 notifications need no runtime permission, so this guide never applies
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return !NotificationHelper.areNotificationsEnabled(window.context) &&
            !GeneralOptions.isNotificationPermissionRequested()
    }

    /** An offer count of -1 means never again; otherwise the offer is due from that session on. */
    private fun isOfferDue(offer: String): Boolean {
        val next = GeneralOptions.getNextOfferLaunchCount(offer)
        // Example: a next count of 5 makes the offer due from session 5 on.
        return next != -1L && GeneralSettings.getActivitySessionCount() >= next
    }

    override fun dispose() {
        window.onInit.remove(initListener)
        // Removed before super.dispose(), so lifecycle events stop reaching a disposed controller.
        lifecycle?.removeObserver(lifecycleObserver)
        lifecycle = null
        super.dispose()
    }
}
