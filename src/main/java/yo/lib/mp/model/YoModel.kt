package yo.lib.mp.model

import ad.NativeSplashAdOwner
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import appupdate.AppUpdate
import core.Analytics
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.landscape.showcase.ShowcaseRepository
import yo.lib.mp.model.license.BillingModel
import yo.lib.mp.model.license.LicenseManager
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options

/**
 * The app's global model. The files reach it under several names (the host, the app context,
 * the host model); they all lead here, and the getters that stand for those names return this
 * object or its parts.
 */
object YoModel {
    /**
     * The root domain of every server address: a setting, a host on this machine unless set
     * (system property "app.rootDomain").
     */
    @get:JvmName("rootDomainValue")
    var rootDomain: String = System.getProperty("app.rootDomain") ?: "localhost"

    /**
     * The property getter is renamed on the JVM so that this method can own the name
     * getRootDomain.
     */
    @JvmStatic
    fun getRootDomain(): String = rootDomain

    /** The inference server's URL scheme: a setting (system property "app.inferenceScheme"). */
    @JvmStatic
    var inferenceScheme: String = System.getProperty("app.inferenceScheme") ?: "http"

    @JvmField
    var store: Store = Store.GOOGLE

    /** Set when links to the store must not be shown. */
    var avoidStoreLinking = false

    val options = Options
    val licenseManager = LicenseManager()
    val billingModel = BillingModel()
    val remoteConfig = RemoteConfig()
    val ad = AdModel()
    val showcaseRepo = ShowcaseRepository()

    /**
     * The getter is renamed so that the explicit getLocationManager() below keeps the name.
     */
    @get:JvmName("locationManagerValue")
    val locationManager = LocationManager()

    /**
     * Object properties initialise in declaration order, so this line gets the manager built just
     * above.
     */
    val locationModel = LocationModel(locationManager)

    /**
     * Lazy, so getContext() is not called while the object is being created, which may be before
     * init() has run.
     */
    val appUpdate: AppUpdate by lazy { AppUpdate(getContext()) }

    private val notificationController = NotificationController()

    private var context: Context? = null
    private var loaded = false

    /** Set while the app is closing. */
    @Volatile
    var finishing = false

    /**
     * Called by the activity's start: keeps the app context, marks the model loaded and counts
     * the activity session.
     */
    @JvmStatic
    fun init(context: Context) {
        // When applicationContext is null, the given context is kept.
        this.context = context.applicationContext ?: context
        loaded = true
        // Each call counts a session, and MainActivity calls init() on every onCreate, re-creation
        // included.
        GeneralSettings.startActivitySession()
    }

    @JvmStatic
    fun isLoaded(): Boolean = loaded

    @JvmStatic
    fun getInstance(): YoModel = this

    /**
     * Renamed getter, so the getInstance() above keeps its name; every alias below returns this
     * object.
     */
    @get:JvmName("instanceValue")
    val instance: YoModel
        get() = this

    fun instance(): YoModel = this

    @JvmStatic
    fun get(): YoModel = this

    @get:JvmName("modelValue")
    val model: YoModel
        get() = this

    fun model(): YoModel = this

    fun getModel(): YoModel = this

    fun services(): YoModel = this

    fun analytics(): Analytics = Analytics

    /** The account of the user; its licence is the licence manager. */
    val account: YoModel
        get() = this

    val license: LicenseManager
        get() = licenseManager

    @JvmStatic
    fun getLocationManager(): LocationManager = locationManager

    fun locationManager(): LocationManager = locationManager

    fun isFree(): Boolean = licenseManager.isFree

    /**
     * Reads the volatile flag, so a write from any thread is seen here.
     */
    fun isFinishing(): Boolean = finishing

    fun getThreadController(): ThreadController = ThreadController.getMain()

    fun getMainThread(): ThreadController = ThreadController.getMain()

    fun getNotificationController(): NotificationController = notificationController

    /** The application context: the one given to init(), or else the running Application. */
    @JvmStatic
    fun getContext(): Context {
        context?.let { return it }
        // The fallback reaches the running Application by reflection; before the Application
        // exists this is null and the check throws.
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
        return checkNotNull(app) { "no application context; YoModel.init() was not called" }
    }

    fun appContext(): Context = getContext()

    /**
     * A Robolectric test run counts as an emulator too.
     */
    @JvmStatic
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk_gphone") || "robolectric" == Build.DEVICE

    /** The app's version code, 0 when unknown. */
    @Suppress("DEPRECATION")
    fun getVersionCode(): Int = try {
        val ctx = getContext()
        // The int versionCode field is read on every API level.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    class AdModel {
        val nativeSplashOwner = NativeSplashAdOwner()
    }

    /** Notification state; onPermissionChanged() re-reads whether notifications are allowed. */
    class NotificationController {
        @JvmField
        val onChange = Signal<Event>()

        /**
         * False until the first onPermissionChanged(), whatever the real permission is.
         */
        var areNotificationsEnabled = false
            private set

        fun onPermissionChanged() {
            // Read fresh on each call, then listeners get a "change" event even if the value
            // stayed the same.
            areNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
            onChange.dispatch(Event("change"))
        }
    }
}
