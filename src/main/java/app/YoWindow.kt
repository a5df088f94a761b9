/*
 * Defines an abstract Android host window that ties the shared weather model, the GL render view
 * and a fragment UI together. The init block registers handlers on the action controller, so
 * actions raised by the render side open fragment screens or dialogs, or change the orientation;
 * these handlers cast `fragment` to `MainFragment` or `TvFragment`. BaseHostWindow's lifecycle
 * hooks drive the rest. `doInit` subscribes to license changes, runs one-time digest upgrades,
 * starts interstitials and may show a splash ad. `doAfterPreload` wires view-controller handlers
 * and applies `momentOverride`, and `dispose` tears down the lazily created controllers. A
 * deep-link deadline, shared by `handleIntent`, `doStart` and `doInit`, holds back the weather
 * refresh on entrance for five minutes after a deep-link intent.
 */
package app

import activity.DeepLinkChecker
import app.main.MainFragment
import activity.PendingMomentState
import app.main.PopupWindowWrapper
import activity.ShareController
import android.annotation.SuppressLint
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import bitmap.BitmapManager
import core.Analytics
import core.BuildFlags
import core.ErrorReporter
import core.Logger
import core.ThreadManager
import device.DeviceInfo
import rs.lib.mp.event.Signal
import features.LandscapeFeatures
import guide.LandscapeGuideHelper
import app.guide.LandscapeTrialGuide
import app.guide.TutorialManager
import host.HostController
import hud.HudController
import i18n.Localization
import intents.IntentUtils
import menu.SimpleMenuAdapter
import app.menu.PermissionCallback
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import sound.SoundOptions
import strings.StringUtils
import time.TimeUtils
import trial.LandscapeTrialController
import view.AndroidGlView
import window.BaseHostWindow
import window.IntCallback
import yo.app.R
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.MainWindowBannerController
import yo.app.view.ads.NativeInterstitialController
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.tv.TvFragment

/**
 * Subclasses must supply permission requests and `openScreen`. `context` and `androidView` are
 * fixed at construction, and `clientItem` is passed straight to BaseHostWindow.
 */
@SuppressLint("RtlHardcoded")
abstract class YoWindow(
    val context: Context,
    @JvmField val androidView: View,
    clientItem: String
) : BaseHostWindow(clientItem) {

    /**
     * Only subclasses assign this. Action handlers, `activity` and the ad controllers read it when
     * they run, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment
        protected set

    lateinit var container: ViewGroup

    /**
     * Set to true by `onHostLoaded` and never reset in this class.
     */
    private var isHostLoaded: Boolean = false
    /**
     * Set through `setSplashAdPending` and cleared by `showSplashAd`. `doInit` only considers a
     * splash ad while this is true.
     */
    private var isSplashAdPending: Boolean = false
    /**
     * Each controller below stays null until its getter first builds it. The getter then caches
     * the instance, so later calls return the same one.
     */
    private var hostController: HostController? = null
    private var hudController: HudController? = null
    private var bannerController: MainWindowBannerController? = null
    /**
     * Public for reading but written only through the private `interstitial` getter and by
     * `dispose`, which clears it.
     */
    var interstitialController: InterstitialController? = null
        private set
    private var nativeInterstitialController: NativeInterstitialController? = null
    private var tutorialManagerInstance: TutorialManager? = null
    private var landscapeTrialControllerInstance: LandscapeTrialController? = null
    private var landscapeGuideHelperInstance: LandscapeGuideHelper? = null

    @JvmField
    var startAction: String? = null

    /**
     * `onHostLoaded` dispatches it with a null payload.
     */
    @JvmField
    val hostLoadedSignal = Signal<Any?>()
    @JvmField
    val statusSignal = Signal<Any?>()
    private val preloadSignal = Signal<Any?>()
    @JvmField
    var landscapeSignal = Signal<Any?>()
    /**
     * `applyMomentOverride` reads this. A zero day or time in it means that field of the moment is
     * left unchanged.
     */
    @JvmField
    var momentOverride: PendingMomentState = PendingMomentState()

    /**
     * These three getters create their helper on first access and cache it. `setTutorialManager`
     * replaces the cached tutorial manager outright, and `dispose` disposes and clears all three.
     */
    val tutorialManager: TutorialManager get() = tutorialManagerInstance ?: TutorialManager(this).also { tutorialManagerInstance = it }
    val landscapeTrialController: LandscapeTrialController get() = landscapeTrialControllerInstance ?: LandscapeTrialController(this).also { landscapeTrialControllerInstance = it }
    val landscapeGuideHelper: LandscapeGuideHelper get() = landscapeGuideHelperInstance ?: LandscapeGuideHelper(this).also { landscapeGuideHelperInstance = it }
    fun setTutorialManager(manager: TutorialManager) { tutorialManagerInstance = manager }

    // While set, the weather refresh on user entrance is skipped
    private var deepLinkDeadlineMs: Long = -1L

    /**
     * Built on the first share action only, then reused for later shares.
     */
    private val shareController: ShareController by lazy { ShareController(this) }

    /**
     * Runs during construction, before subclasses can assign `fragment`. Each handler therefore
     * reads `fragment` only when it is invoked, not when it is registered.
     */
    init {
        // When the UI is locked the request is ignored. On TV the landscape is selected in the
        // playlist. Full builds log the tap, record it in options and open the organizer.
        // Restricted and demo builds fall back to the plain selector.
        getActionController().setOnOpenLandscapeOrganizer { landscapeId: String ->
            if (isUiLocked()) {
                return@setOnOpenLandscapeOrganizer
            }
            if (DeviceInfo.isTv()) {
                (fragment as TvFragment).selectInPlaylist(landscapeId)
                return@setOnOpenLandscapeOrganizer
            }
            val mainFragment = fragment as MainFragment
            if (!BuildFlags.isRestrictedBuild && !BuildFlags.isDemoBuild) {
                val params = HashMap<String, String>()
                params["name"] = "button_open_landscape"
                Analytics.logEvent(Analytics.CATEGORY_ACTION, params)
                GeneralOptions.landscapeButtonTapped()
                YoModel.options.apply()
                mainFragment.getLandscapeOrganizer().open()
                return@setOnOpenLandscapeOrganizer
            }
            mainFragment.openLandscapeSelector()
        }
        // Opens the sale first. The discount feature is then marked seen only when all four
        // conditions hold: free license, sale mode, a non-null discount id, and the id not seen
        // before. A paid user or a null id leaves options untouched.
        getActionController().setOnOpenSale {
            (fragment as MainFragment).getPurchaseController().openSale()
            val licenseManager = YoModel.licenseManager
            val discountSaleFeatureId = licenseManager.discountSaleFeatureId
            // `wasSeen` is false whenever the id is null, so the null check on the next line is
            // what prevents marking a null id.
            val wasSeen = discountSaleFeatureId != null && GeneralOptions.wasFeatureSeen(discountSaleFeatureId)
            if (YoModel.isFree() && licenseManager.isSaleMode && !wasSeen && discountSaleFeatureId != null) {
                GeneralOptions.markFeatureSeen(discountSaleFeatureId)
            }
        }
        getActionController().setOnShare { shareController.share() }
        getActionController().setOnOpenSettings { (fragment as MainFragment).openSettings() }
        getActionController().setOnOpenRadar {
            (fragment as MainFragment).openRadar()
            GeneralOptions.markFeatureSeen("radar")
        }
        getActionController().setOnOpenLocations { (fragment as MainFragment).openLocations() }
        getActionController().setOnOpenTvMenu { (fragment as TvFragment).getController().openMenu() }
        getActionController().setOnOpenWeatherDetails { (fragment as MainFragment).openWeatherDetails() }
        // Shows the error's user message, or its default message when the user message is null.
        // This dialog is built on the fragment's activity rather than on `context`.
        getActionController().setOnShowError { error: RsError ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(Localization.get("Error"))
            val message = error.getUserMessage()
            builder.setMessage(message ?: error.getDefaultMessage())
            val dialog = builder.create()
            dialog.show()
        }
        // Returns whether the request was handled. Full builds return false without opening
        // anything, while restricted and demo builds open the selector and return true.
        getActionController().setOnOpenLandscapeSelector {
            val isHandled: Boolean
            if (!BuildFlags.isRestrictedBuild && !BuildFlags.isDemoBuild) {
                isHandled = false
            } else {
                (fragment as MainFragment).openLandscapeSelector()
                isHandled = true
            }
            isHandled
        }
        // The reward line is appended only for free licenses. The dialog can be closed by its
        // button, its image or the back key, but not by touching outside it.
        getActionController().setOnEggHuntFinished {
            val title = Localization.get("You have found all the eggs!")
            // trimIndent drops the blank first and last lines and the shared 12-space indent,
            // which leaves the greeting followed by one newline. If the lookup returns "Good
            // job.", free users therefore see "Good job.", a blank line and then the reward line.
            val text = ("\n            " + Localization.get("Good job.") + "\n            \n            ").trimIndent()
            val description = if (YoModel.licenseManager.isFree) {
                text + "\n" + Localization.get("Your reward") + " - " + Localization.format("No advertising for {0} days", "7")
            } else {
                text
            }
            val builder = AlertDialog.Builder(context)
            val view = LayoutInflater.from(context).inflate(R.layout.top_image_dialog_layout, null)
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.description).text = description
            builder.setView(view).setCancelable(true)
            val dialog = builder.create()
            view.findViewById<Button>(R.id.button).setOnClickListener { dialog.dismiss() }
            val image = view.findViewById<ImageView>(R.id.image)
            image.setImageDrawable(ResourcesCompat.getDrawable(fragment.resources, R.drawable.egg_hunt_512, null))
            image.setOnClickListener { dialog.dismiss() }
            // The image is hidden on phones unless the orientation is portrait.
            image.visibility = if (orientation != Configuration.ORIENTATION_PORTRAIT && DeviceInfo.isPhone()) View.GONE else View.VISIBLE
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
        getActionController().setOnShowHint { hint: String ->
            val title = Localization.get("Idea")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title).setMessage(hint).setCancelable(true)
            val dialog = builder.create()
            dialog.show()
        }
        // Restarting needs confirmation. On "Yes" the analytics event is logged on the main
        // thread, and the restart itself is posted to the window's thread controller. That posted
        // task rechecks `isDestroyed()` because the window may be gone by the time it runs.
        getActionController().setOnEggHuntRestart {
            val title = Localization.get("Easter egg hunt")
            val message = Localization.get("Play again?")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title).setMessage(message).setCancelable(true)
            builder.setPositiveButton(Localization.get("Yes")) { _, _ ->
                val params = HashMap<String, String>()
                params["action"] = "restart"
                Analytics.logEvent("eggHunt", params)
                getThreadController().post {
                    if (isDestroyed()) return@post
                    getRenderView().getStage().getLandscapeView().getLandscape().eggHunt.restart()
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
        // Uses the same trimmed text and free-license reward line as the egg-hunt dialog. Only the
        // OK button dismisses it, since outside touches are disabled.
        getActionController().setOnFootballWon {
            val title = Localization.get("Football")
            val text = ("\n            " + Localization.get("You won!") + "\n            \n            ").trimIndent()
            val message = if (YoModel.licenseManager.isFree) {
                text + "\n" + Localization.get("Your reward") + " - " + Localization.format("No advertising for {0} days", "7")
            } else {
                text
            }
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
        // Debug picker that edits the debug weather's precipitation. `checkNotNull` throws
        // IllegalStateException if no debug weather is set when an item is clicked.
        getActionController().setOnSelectPrecipitationIntensity {
            val listContext = context
            val inflater = listContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.simple_list_layout, null)
            val list = view.findViewById<ListView>(R.id.list)
            list.adapter = SimpleMenuAdapter(
                listContext, R.layout.simple_list_item, R.id.simple_list_item,
                arrayOf(
                    SimpleMenuAdapter.Item("default", "default"), SimpleMenuAdapter.Item("light", "light"),
                    SimpleMenuAdapter.Item("regular", "regular"), SimpleMenuAdapter.Item("heavy", "heavy")
                )
            )
            list.setOnItemClickListener { _, _, position, _ ->
                val item = list.adapter.getItem(position) as SimpleMenuAdapter.Item
                val intensity = item.value
                val weatherController = getModel().getMomentModel().weatherController
                val debugWeather = checkNotNull(weatherController.debugWeather)
                val precipitation = debugWeather.sky.precipitation
                val isDefault = StringUtils.equals(intensity, "default")
                // Choosing "default" marks precipitation as "notProvided" and keeps the previous
                // mode and intensity. Any other choice clears the error. For example, "heavy" with
                // no mode gives mode "snow" and intensity "heavy", after which the controller is
                // invalidated on the window's thread.
                precipitation.error = if (isDefault) "notProvided" else null
                if (!isDefault) {
                    if (precipitation.mode == null) {
                        precipitation.mode = "snow"
                    }
                    precipitation.intensity = intensity
                }
                getThreadController().post { weatherController.invalidate() }
            }
            val builder = android.app.AlertDialog.Builder(listContext)
            builder.setView(view)
            builder.create().show()
        }
        // Items 1 to 5 keep their own index, so quality 3 preselects "3". Picking "Default"
        // reports -1, and the dialog closes right after the callback.
        getActionController().setOnSelectParallaxQuality { quality: Int, callback: IntCallback ->
            val items = arrayOf<CharSequence>("Default", "1", "2", "3", "4", "5")
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle("Parallax quality")
            // -1 stands for the default quality, shown as the first item
            builder.setSingleChoiceItems(items, if (quality == -1) 0 else quality) { dialog, which ->
                callback.onValue(if (which == 0) -1 else which)
                dialog.dismiss()
            }
            builder.create().show()
        }
        // Forces portrait on the hosting activity until the unlock action resets it.
        getActionController().setOnLockPortraitOrientation {
            fragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // SCREEN_ORIENTATION_USER makes the activity follow the user's rotation preference again.
        getActionController().setOnUnlockOrientation {
            fragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
        getActionController().setOnShowMessage { title: String, message: String ->
            (fragment as MainFragment).getMessageController().showMessage(title, message)
        }
        // Always false for the excluded store. Otherwise it tries the direct live-wallpaper intent
        // aimed at this package's wallpaper component, then the chooser intent.
        getActionController().setOnCheckLiveWallpaperAvailable {
            var isAvailable = false
            if (YoModel.store != Store.AMAZON) {
                val wallpaperManager = WallpaperManager.getInstance(fragment.activity)
                val component = ComponentName(activity.packageName, "yo.wallpaper.Wallpaper")
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
                var startOk = IntentUtils.canHandleIntent(fragment.requireActivity(), intent)
                if (!startOk) {
                    val chooserIntent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                    startOk = IntentUtils.canHandleIntent(fragment.requireActivity(), chooserIntent)
                }
                // From API level R onward the intent check is overridden to true. From N onward, a
                // wallpaper manager that forbids setting wallpapers forces false. For example, on
                // API 33 with setting allowed and wallpaper supported, the result is true even
                // when neither intent resolves.
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.R) {
                    startOk = true
                }
                // The result is assigned only inside the try. Any exception from the wallpaper
                // manager therefore leaves the result false.
                try {
                    if (sdk >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed) {
                        startOk = false
                    }
                    if (sdk < Build.VERSION_CODES.M || wallpaperManager.isWallpaperSupported) {
                        isAvailable = startOk
                    }
                } catch (e: Exception) {
                }
            }
            isAvailable
        }
    }

    /**
     * Kept as one instance and passed as the close callback to both the native and the own
     * interstitial.
     */
    private val onAdClose = Runnable { onAdClosed() }

    /**
     * Held in a field so that `dispose` can remove this exact listener from the license manager.
     * Events that arrive after destruction are ignored.
     */
    private val licenseChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDestroyed()) return
            onLicenseChanged()
        }
    }

    /**
     * The splash ad is suppressed when debug options disable it, or when a guide is running in the
     * app host. It is also suppressed when no native splash is loaded and the buy-unlimited
     * timeout has not yet passed.
     */
    private fun isSplashAdSuppressed(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) {
            return true
        }
        // A running guide in the app host takes precedence over the splash ad.
        if (getHostType() == BaseHostWindow.HOST_APP && getGuideController().getCurrentGuide() != null) {
            return true
        }
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner
        if (!nativeSplashOwner.isAdLoaded()) {
            val timestamp = AdsSettings.psiBuyUnlimitedTimestamp
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            // For example, with `psiBuyUnlimitedTimestamp` at T and a timeout of 3600 s, the ad
            // stays suppressed until T + 3,600,000 ms. An undefined timestamp never suppresses.
            if (!TimeUtils.isUndefined(timestamp) && TimeUtils.now() < timestamp + timeoutSec * 1000L) {
                return true
            }
        }
        return false
    }

    /**
     * Enqueued on the main thread, so it runs after `dispose` has returned. It reports only in
     * debug builds while the model is not finishing.
     */
    private fun checkBitmapLeaks() {
        ThreadManager.getMainThreadController().enqueue {
            if (BuildFlags.isDebug && !YoModel.getInstance().isFinishing() && BitmapManager.hasItems()) {
                Logger.info(("\n        BitmapManager...\n        " + BitmapManager.dump() + "\n        ").trimIndent())
                ErrorReporter.setCustomKey("items", BitmapManager.dump())
                Logger.error("YoWindow.dispose() Items left in BitmapManager")
            }
        }
    }

    /**
     * Discards the digest of every known location, then applies the collection once after the loop
     * rather than once per location.
     */
    private fun discardDigestsForAllLocations() {
        Logger.info("YoWindow.discardDigestsForAllLocations()...")
        for (locationInfo in LocationInfoCollection.getMap().values) {
            val serverInfo = locationInfo.serverInfo
            Logger.info("digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    /**
     * A remote timeout of -1 turns this refresh off, and an undefined download time skips it. For
     * example, with a 600,000 ms span and a last download 900,000 ms ago, 600,000 < 900,000
     * triggers a reload whose second argument is 300,000 ms (five minutes).
     */
    private fun refreshCurrentWeather() {
        val minSpanMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (minSpanMs == -1L) return
        val current = getModel().getLocation().weather.current
        val now = TimeUtils.now()
        val gmt = current.downloadGmt
        if (TimeUtils.isUndefined(gmt)) return
        if (minSpanMs < now - gmt) { current.loadWeather(false, 1000 * 60 * 5L, false) }
    }

    /**
     * Follows the same rule as the current-weather refresh, but it measures the age of the
     * long-term forecast download.
     */
    private fun refreshForecast() {
        val minSpanMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (minSpanMs == -1L) return
        val forecast = getModel().getLocation().weather.forecast
        val now = TimeUtils.now()
        val gmt = forecast.downloadLongtermGmt
        if (TimeUtils.isUndefined(gmt)) return
        if (minSpanMs < now - gmt) { forecast.loadWeather(false, 1000 * 60 * 5L, false) }
    }

    private fun refreshWeatherIfNeeded() {
        // Any pending deadline, expired or not, blocks both refreshes. Only `doStart` and
        // `handleIntent` reset it to -1.
        if (deepLinkDeadlineMs != -1L) return
        refreshCurrentWeather()
        refreshForecast()
    }

    private fun afterMomentSetup() {}

    /**
     * Throws IllegalStateException when the id is not in the landscape collection. The guide is
     * started with the id from the collection's info, not the raw argument.
     */
    private fun openLandscapeTrialGuide(landscapeId: String, startSlideShow: Boolean) {
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val guideController = getGuideController()
        val guide = LandscapeTrialGuide(guideController, landscapeInfo.id)
        guide.startSlideShow = startSlideShow
        guideController.startGuide(guide)
    }

    /**
     * The lock-screen flag is passed only in non-OTHER hosts whose fragment is a MainFragment. The
     * controller is started before it is stored in `bannerController`, where `dispose` finds it.
     */
    private fun addBannerAd() {
        val controller = MainWindowBannerController(this)
        if (getHostType() != BaseHostWindow.HOST_OTHER && fragment is MainFragment) {
            val main = fragment as MainFragment
            controller.setOnLockScreen(main.getMainActivityController().isLockScreen())
        }
        controller.start()
        bannerController = controller
    }

    /**
     * Pushes the new limited-days count to the model first, then redraws the main GL view on the
     * window's thread unless the window has been destroyed.
     */
    private fun onLicenseChanged() {
        updateLimitedDays()
        getThreadController().execute(object : Runnable {
            override fun run() {
                if (isDestroyed()) return
                glView.getMainView().invalidate()
            }
        })
    }

    private fun onAdClosed() {}

    /**
     * Records the display time and clears the pending flag before choosing an ad, so
     * `isPsiDisplayDue` counts from this moment. A loaded native splash wins. Otherwise the own
     * interstitial is shown only when the license cannot unlock for people, and its buy-unlimited
     * timestamp then feeds `isSplashAdSuppressed`.
     */
    private fun showSplashAd() {
        val settings = AdsSettings
        settings.timestampPsiDisplay()
        isSplashAdPending = false
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner
        if (nativeSplashOwner.isAdLoaded()) {
            getNativeInterstitialController().openDialog(onAdClose)
            return
        }
        if (!YoModel.licenseManager.canUnlockForPeople) {
            interstitial.showYoInterstitial(onAdClose)
            settings.timestampPsiBuyUnlimited()
        }
    }

    /**
     * Reads the count on the calling thread and applies it to the weather controller on the
     * window's thread, skipping the update if the window is destroyed by then.
     */
    private fun updateLimitedDays() {
        val days = YoModel.licenseManager.limitedDaysCount
        getThreadController().post {
            if (isDestroyed()) return@post
            getModel().getMomentModel().weatherController.setLimitedDaysCount(days)
        }
    }

    /**
     * Creates the interstitial controller on first use and stores it in `interstitialController`,
     * where `dispose` finds it.
     */
    private val interstitial: InterstitialController
        get() = interstitialController ?: InterstitialController(this).also { interstitialController = it }

    override fun doStop() {}

    /**
     * Casts `fragment` to MainFragment, so calling this while a TvFragment is hosted throws
     * ClassCastException. The controller is built once and then reused.
     */
    fun getNativeInterstitialController(): NativeInterstitialController {
        val main = fragment as MainFragment
        return nativeInterstitialController ?: NativeInterstitialController(main).also { nativeInterstitialController = it }
    }

    /**
     * Example: after a deep link at T, a start at T + 6 min clears the deadline and refreshes if
     * active. A start at T + 2 min keeps the deadline, so the refresh is skipped.
     */
    override fun doStart() {
        if (deepLinkDeadlineMs != -1L && TimeUtils.now() > deepLinkDeadlineMs) {
            deepLinkDeadlineMs = -1L
        }
        if (isActive()) {
            refreshWeatherIfNeeded()
        }
    }

    fun getHostController(): HostController {
        return hostController ?: HostController(this).also { hostController = it }
    }

    /**
     * Resumes the GL surface and then lets the renderer draw again.
     */
    override fun doResume() {
        glView.getSurfaceView().onResume()
        getRenderView().getRenderer().setPaused(false)
    }

    fun getHudController(): HudController {
        return hudController ?: HudController(this).also { hudController = it }
    }

    /**
     * The renderer is paused at once. The surface's onPause happens only after the window's thread
     * has run the posted task, and it is skipped if the window was destroyed before then.
     */
    override fun doPause() {
        glView.getRenderer().setPaused(true)
        getThreadController().post {
            if (isDestroyed()) return@post
            ThreadManager.getMainThreadController().post { glView.getSurfaceView().onPause() }
        }
    }

    fun setSplashAdPending(isPending: Boolean) { isSplashAdPending = isPending }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    /**
     * Must be called on the main thread once preloading is done, otherwise `check` throws
     * IllegalStateException. A null id does nothing. Ids starting with "content" throw
     * IllegalArgumentException unless content landscapes are supported. The model is updated at
     * once, and `onLandscapeSelected` runs later on the window's thread.
     */
    fun selectLandscape(landscapeId: String?, startSlideShow: Boolean) {
        ThreadManager.assertMainThread()
        check(isReady()) { "still preloading" }
        if (landscapeId == null) return
        require(LandscapeFeatures.isContentSupported() || !landscapeId.startsWith("content")) { "content landscape is NOT supported at this level" }
        getModel().getLocation().mainSelectLandscape(landscapeId)
        getThreadController().execute(object : Runnable {
            override fun run() {
                if (isDestroyed()) return
                onLandscapeSelected(landscapeId, startSlideShow)
            }
        })
    }

    /**
     * requireActivity throws IllegalStateException while the fragment is not attached to an
     * activity.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    val glView: AndroidGlView
        get() = getRenderView()

    /**
     * Read on every access from the context's current configuration. The egg-hunt dialog compares
     * it with ORIENTATION_PORTRAIT.
     */
    val orientation: Int
        get() = context.resources.configuration.orientation

    fun onPreloadDone() {
        preloadSignal.dispatch(null)
    }

    /**
     * Every intent first clears the old deadline, so a plain intent cancels an earlier deep-link
     * hold. A deep link sets the deadline to now + 300,000 ms, which is five minutes.
     */
    fun handleIntent(intent: Intent) {
        deepLinkDeadlineMs = -1L
        if (DeepLinkChecker.isDeepLink(intent)) {
            deepLinkDeadlineMs = TimeUtils.now() + 300000L
        }
    }

    /**
     * True when no display was ever recorded or the timeout has passed. For example, with a 1800 s
     * timeout and the last display at T, this becomes true after T + 1,800,000 ms.
     */
    fun isPsiDisplayDue(): Boolean {
        val now = TimeUtils.now()
        val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val timestamp = AdsSettings.psiDisplayTimestamp
        return TimeUtils.isUndefined(timestamp) || now > timestamp + timeoutSec * 1000L
    }

    /**
     * Must run on the main thread. An inactive window returns false without asking the navigation.
     */
    fun onBackPressed(): Boolean {
        ThreadManager.getMainThreadController().checkThread()
        return isActive() && getNavigation().onBackPressed()
    }

    fun startBannerAd() {
        addBannerAd()
    }

    /**
     * Sets the flag before dispatching, so listeners of `hostLoadedSignal` already see the host as
     * loaded.
     */
    fun onHostLoaded() {
        if (BaseHostWindow.DEBUG) { Logger.info("YoWindow.onHostLoaded()") }
        this.isHostLoaded = true
        hostLoadedSignal.dispatch(null)
    }

    abstract fun openScreen(screenId: Int)

    /**
     * Runs on the main thread. The volume is set only for HOST_OTHER hosts, limited days are
     * pushed, the license listener is added and the weather refresh is tried before the popup
     * wrapper is set up.
     */
    override fun doInit() {
        ThreadManager.getMainThreadController().checkThread()
        if (getHostType() == BaseHostWindow.HOST_OTHER) {
            val volume = SoundOptions.instance.volume
            getSoundController().setVolume(volume)
        }
        updateLimitedDays()
        YoModel.licenseManager.onChange.add(licenseChangeListener)
        refreshWeatherIfNeeded()
        setPopupWindowWrapper(PopupWindowWrapper(this))
        val options = GeneralOptions
        // Each upgrade runs at most once. Only installs whose `installVersionCode` is below the
        // threshold qualify, and the flag is set before the digests are discarded.
        if (options.installVersionCode < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardDigestsForAllLocations()
        }
        if (options.installVersionCode < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            Logger.info("Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            discardDigestsForAllLocations()
        }
        if (getHostType() == BaseHostWindow.HOST_APP && !DebugOptions.isSplashAdsDisabled) {
            interstitial.start()
        }
        // A pending splash ad is shown only if the UI is unlocked, preloading has finished and no
        // suppression rule applies. `onInit` is dispatched last, after all of the above.
        if (isSplashAdPending && !isUiLocked() && !isPreloading() && !isSplashAdSuppressed()) {
            showSplashAd()
        }
        onInit.dispatch(null)
    }

    override fun doCreate() {}

    /**
     * A window that is not disposable goes straight to `super.dispose`. Otherwise the model and GL
     * view are disposed only when GL is ready, and sound only when audio is ready. Each controller
     * is disposed and nulled, and the license listener is removed before the queued bitmap check
     * and `super.dispose`.
     */
    override fun dispose() {
        if (BaseHostWindow.DEBUG) { Logger.info("YoWindow.dispose(), this=$this") }
        if (!isDisposable()) {
            super.dispose()
            return
        }
        if (isGlReady()) getModel().dispose()
        bannerController?.dispose()
        bannerController = null
        interstitialController?.dispose()
        interstitialController = null
        nativeInterstitialController?.dispose()
        nativeInterstitialController = null
        landscapeTrialControllerInstance?.dispose()
        landscapeTrialControllerInstance = null
        landscapeGuideHelperInstance?.dispose()
        landscapeGuideHelperInstance = null
        tutorialManagerInstance?.dispose()
        tutorialManagerInstance = null
        rootContainer?.dispose()
        rootContainer = null
        YoModel.licenseManager.onChange.remove(licenseChangeListener)
        if (isGlReady()) glView.dispose()
        if (isAudioReady()) getSoundController().dispose()
        checkBitmapLeaks()
        super.dispose()
    }

    abstract fun requestLocationPermission(callback: PermissionCallback)

    /**
     * A missing UI atlas is reported but does not stop setup. A landscape without info throws
     * IllegalStateException, with its disposed and initialised states included in the message.
     */
    override fun doAfterPreload() {
        val task = getPreloadTask() as AndroidWindowPreloadTask
        if (task.getUiAtlasLoader().getAtlas() == null) {
            Logger.error("uiAtlas is null")
            ErrorReporter.reportError(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.getLandscape()
        if (landscape.getInfo() == null) {
            val error = "landscape.info is null, landscape=$landscape" +
                ", landscape.isDisposed()=${landscape.isDisposed}" +
                ", landscape.isInitialised()=${landscape.isInitialised()}"
            throw IllegalStateException(error)
        }
        // Runs the startup action once for each counted action, then registers handlers. Trial
        // requests open a guide only under a MainFragment. Alarm clicks start the alarm list from
        // the main thread with FLAG_ACTIVITY_CLEAR_TOP.
        val viewController = glView.getMainView().getController()
        val count = getStartupActionCount()
        for (i in 0 until count) {
            viewController.runStartupAction()
        }
        viewController.setOnLandscapeTrialRequest { landscapeId: String, startSlideShow: Boolean ->
            if (fragment is MainFragment) {
                openLandscapeTrialGuide(landscapeId, startSlideShow)
            }
        }
        viewController.getOnAlarmClick().add {
            ThreadManager.getMainThreadController().post {
                val intent = Intent(context, AlarmListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        }
        // The override is applied after the handlers are registered. Loading is then cleared on
        // the main thread unless the window is destroyed first.
        applyMomentOverride()
        afterMomentSetup()
        ThreadManager.getMainThreadController().post {
            if (isDestroyed()) return@post
            setLoading(false)
        }
    }

    /** Applies the override's day and time to the moment, after preload and for a new intent. */
    fun applyMomentOverride() {
        // Only non-zero fields are applied, so localDay 0 with a set localTime changes just the
        // time. `moment.apply()` runs even when neither field is set.
        val moment = getModel().getMomentModel().moment
        val override = momentOverride
        val localDay = override.localDay
        val localTime = override.localTime
        if (localDay != 0L) { moment.setLocalDay(localDay) }
        if (localTime != 0L) { moment.setLocalTime(localTime) }
        moment.apply()
    }
}
