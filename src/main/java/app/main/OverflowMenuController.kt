/*
 * Drives the main screen's overflow popup: showMenu rebuilds the MainMenuBuilder view model's
 * items, inflates a popup with a list and three header buttons, and routes clicks to fragment
 * actions, analytics, purchase screens or chat links. attach must run before use; it creates the
 * debug and surprise controllers and posts a task to the window's thread controller that
 * subscribes to moment-model changes. Those changes keep the cloudy flag updated on the main
 * thread. detach removes the listeners and clears readyHandle, so a pending attach task or
 * cloudiness check does nothing. Orientation changes reported by the activity close an open popup.
 */
package app.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import app.menu.MainMenuBuilder
import compat.PopupWindows
import core.Analytics
import core.ErrorReporter
import core.Logger
import core.ThreadManager
import time.TimeUtils
import device.DeviceInfo
import i18n.Localization
import menu.MenuTracker
import purchase.PurchaseLauncher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("RtlHardcoded")
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    /**
     * Both lateinit controllers are created only in attach(); choosing item 102 or pressing the
     * surprise button before that throws UninitializedPropertyAccessException.
     */
    private lateinit var debugMenuController: DebugMenuController
    private lateinit var surpriseMenuController: SurpriseMenuController
    /**
     * The window's thread controller, set by attach and cleared by detach; while it is null, item
     * 15 is skipped and checkCloudiness returns early.
     */
    private var readyHandle: ThreadController? = null
    /**
     * Non-null only while a popup is showing; showMenu refuses to open a second one.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Starts at 0, so the first configuration event carrying a nonzero orientation updates it and
     * closes any open popup.
     */
    private var orientation = 0
    /**
     * True only after the attach task has subscribed weatherListener, so detach removes it only
     * when it was actually added.
     */
    private var listening = false
    private var cloudy = false

    private val configListener = object : EventListener<ConfigurationChangeEvent> {
        override fun onEvent(event: ConfigurationChangeEvent?) {
            val newOrientation = event!!.configuration.orientation
            if (orientation != newOrientation) {
                orientation = newOrientation
                if (popupWindow != null) {
                    dismissPopup()
                }
            }
        }
    }

    init {
        // Registered at construction rather than in attach; detach removes it.
        mainActivity.onConfigurationChange.add(configListener)
    }

    private val viewModel = ViewModelProviders.of(fragment).get(MainMenuBuilder::class.java)
    private val weatherListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            checkCloudiness()
        }
    }
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onMenuItemClick(parent, view, position, id)
        }
    }

    val mainActivity: MainActivity
        get() = fragment.mainActivity

    private fun bindMenuState() {
        // Runs on every showMenu so the items reflect current wallpaper support, location and
        // orientation before buildItems() rebuilds the list.
        viewModel.setCanSetWallpaper(fragment.win.uiActions.wallpaperEnabled.invoke())
        viewModel.locationInfo = fragment.location
        viewModel.setMode(fragment.requireActivity().resources.configuration.orientation)
        viewModel.buildItems()
    }

    private fun onPopupDismissed() {
        dismissPopup()
    }

    private fun dismissPopup() {
        // Also reached from the popup's dismiss listener, so a null popupWindow is tolerated;
        // system UI is refreshed on every call, whether or not a popup was showing.
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
        popupWindow = null
        fragment.refreshSystemUi()
    }

    private fun getChatUrl(): String? {
        // A link comes back only for three specific ids, after resolving the main location through
        // resolveCityIdOrNull and stripGnOrNull; any other id, or null, gives null.
        val id = fragment.win.model.location.mainResolvedId
        val cityId = YoModel.locationManager.resolveCityIdOrNull(id)
        val itemId = LocationId.stripGnOrNull(cityId)
        if ("498817" == itemId) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_1"
        } else if ("524901" == itemId) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_2"
        } else if ("703448" == itemId) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_3"
        }
        return null
    }

    private fun onMenuItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val win = fragment.win
        // position indexes viewModel.items, the same list handed to the adapter in showMenu.
        val item = viewModel.items[position]
        // Separator rows are not clickable
        if (item.kind == 1) return
        // Dispatches on itemId; ids without a branch go on to the checks below and then close the
        // popup.
        when (item.itemId) {
            12 -> {
                Analytics.logEvent("radar_menu_action", null)
                fragment.win.uiActions.openRadar.invoke()
            }
            14 -> {
                win.menuActionController.open()
            }
            // Posted to the window's thread; skipped when readyHandle is null, that is before
            // attach or after detach.
            15 -> readyHandle?.post { win.secondaryActionController.run() }
            17 -> {
                val data = HashMap<String, String>()
                data.put("name", "menu_open_landscape")
                Analytics.logEvent(Analytics.CATEGORY_ACTION, data)
                Analytics.logEvent("landscape_menu_action", null)
                fragment.landscapeOrganizerController.open()
            }
            20 -> fragment.openHelp()
            21 -> {
                fragment.openLandscapeCatalog()
            }
            22 -> openChat()
            1 -> fragment.openOptionsActivity()
            2 -> shareApp()
            4 -> onUpdateWeather()
            5 -> {
                val data = HashMap<String, String>()
                data.put("name", "menu_open_wallpaper")
                Analytics.logEvent(Analytics.CATEGORY_ACTION, data)
                fragment.openLiveWallpaperChooser()
            }
            10 -> {
                val data = HashMap<String, String>()
                data.put("name", "menu_rate")
                Analytics.logEvent(Analytics.CATEGORY_ACTION, data)
                GeneralOptions.rateClickedGmt = TimeUtils.getCurrentGmt()
                // The five_star_trick remote flag chooses between the in-app review or rate flow
                // and the five-star dialog; rateClickedGmt is recorded in both cases.
                val fiveStarTrick = YoModel.remoteConfig.getBoolean("five_star_trick")
                if (!fiveStarTrick) {
                    fragment.requestInAppReviewOrRate()
                    return
                }
                fragment.fiveStarDialogController.show()
            }
            11 -> fragment.openWeatherSettings()
            16 -> {
                // Only a non-null remote URL opens a view intent; when no activity can handle it,
                // a short translated error toast is shown instead.
                val url = YoModel.remoteConfig.getString("overflow_notification_url")
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))
                    try {
                        mainActivity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(mainActivity, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            18 -> {
                // In sale mode the sale screen opens; otherwise the click is logged with the
                // item's key as label, empty when key is null, before the purchase screen opens.
                if (YoModel.licenseManager.isSaleMode) {
                    PurchaseLauncher.openSale(fragment.requireActivity(), false)
                } else {
                    val data = HashMap<String, String>()
                    data.put("label", item.key ?: "")
                    Analytics.logEvent("menu_buy_unlimited_click", data)
                    PurchaseLauncher.openPurchase(fragment.requireActivity(), 0, 0x16)
                }
            }
        }
        // Ids 101 and 102 are handled outside the when, and every click that gets this far then
        // closes the popup.
        if (item.itemId == 101) {
            fragment.testController.runTest()
        }
        if (item.itemId == 102) {
            debugMenuController.open()
        }

        dismissPopup()
    }

    private fun shareApp() {
        val data = HashMap<String, String>()
        data.put("name", "menu_share")
        Analytics.logEvent(Analytics.CATEGORY_ACTION, data)
        fragment.share()
    }

    private fun onUpdateWeather() {
        Logger.log("OverflowMenuController.onUpdateWeather()")
        val data = HashMap<String, String>()
        data.put("name", "menu_update_weather")
        Analytics.logEvent(Analytics.CATEGORY_ACTION, data)
        fragment.win.updateWeather()
    }

    private fun openChat() {
        // A null URL is reported to ErrorReporter instead of opening anything.
        val url = getChatUrl()
        if (url == null) {
            ErrorReporter.report(IllegalStateException("chat url is null"))
            return
        }
        DeviceInfo.openUrl(url)
    }

    private fun checkCloudiness() {
        // Called on the window's thread from the attach task and the moment-model listener; it
        // stops once detach has cleared the handle or the handle is disposed.
        if (readyHandle == null) {
            return
        }
        if (readyHandle!!.isDisposed()) {
            return
        }
        val clouds = fragment.win.model.momentModel.weather.sky.clouds.value
        // Only partlyCloudy, fair and mostlyCloudy count as cloudy; any other value, null
        // included, gives false.
        val cloudy = clouds == "partlyCloudy"
                || clouds == "fair"
                || clouds == "mostlyCloudy"
        // The sky is read on the calling thread, but the result is handed to the main thread, so
        // cloudy is only written there.
        ThreadManager.getMainThreadController().post { setCloudy(cloudy) }
    }

    /**
     * The handle is stored before the posted task runs; detach clears it, so a task that runs
     * after detach does nothing.
     */
    fun attach() {
        val win = fragment.win
        debugMenuController = DebugMenuController(win)
        surpriseMenuController = SurpriseMenuController(this)

        val readyHandle = win.threadController
        readyHandle.post {
            val handle = this@OverflowMenuController.readyHandle
            // A handle cleared or disposed before the task runs stops the weather subscription.
            if (handle == null || handle.isDisposed()) {
                return@post
            }
            checkCloudiness()
            // Set alongside the subscription so detach knows it has a listener to remove.
            listening = true
            win.model.momentModel.onChange.add(weatherListener)
        }
        this@OverflowMenuController.readyHandle = readyHandle
    }

    fun detach() {
        fragment.mainActivity.onConfigurationChange.remove(configListener)
        if (listening) {
            listening = false
            fragment.win.model.momentModel.onChange.remove(weatherListener)
        }
        // Clearing the handle turns a still-pending attach task, later cloudiness checks and item
        // 15 into no-ops.
        readyHandle = null
    }

    override fun onClick(view: View) {
        // Each header button closes the popup before running its action.
        when (view.id) {
            R.id.refresh -> {
                dismissPopup()
                onUpdateWeather()
            }
            R.id.alarm -> {
                dismissPopup()
                openAlarmSettings()
            }
            R.id.surprise -> {
                dismissPopup()
                surpriseMenuController.open()
            }
        }
    }

    fun openAlarmSettings() {
        Logger.log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(mainActivity)
    }

    fun showMenu() {
        Logger.log("OverflowMenuController.open()")
        // Items are rebuilt before the already-open check, so even a rejected second call
        // refreshes viewModel.items.
        bindMenuState()

        if (popupWindow != null) {
            ErrorReporter.report(IllegalStateException("Popup menu is already open"))
            return
        }
        ThreadManager.getMainThreadController().checkThread()
        val inflater: LayoutInflater = fragment.layoutInflater
        val layout = inflater.inflate(R.layout.overflow_menu_layout, null)

        layout.findViewById<View>(R.id.refresh).setOnClickListener(this)
        layout.findViewById<View>(R.id.alarm).setOnClickListener(this)
        layout.findViewById<View>(R.id.surprise).setOnClickListener(this)

        val listView = layout.findViewById<ListView>(R.id.overflow_menu_list)
        // The adapter shows viewModel.items directly, which is why click positions map back into
        // that list.
        val adapter = OverflowMenuAdapter(mainActivity, viewModel.items)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(itemClickListener)

        // For a widest row of 200 px the list is given 210 px.
        val requiredWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        // A little extra room beyond the widest item
        listView.layoutParams.width = (requiredWidth * 1.05f).toInt()

        val win = PopupWindow(fragment.activity)
        win.setContentView(layout)
        win.setWidth(500)
        win.setHeight(500)
        win.setFocusable(true)
        win.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        win.setOutsideTouchable(true)
        PopupWindows.setElevation(win, 8f)
        win.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Outside touches and explicit dismissals both end in onPopupDismissed, which clears
        // popupWindow.
        win.setOnDismissListener { onPopupDismissed() }

        val anchor = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // 4 dp scaled by the stage's dpi scale; at a scale of 2.0 the popup sits 8 px from the top
        // and side edges.
        val offset = (4 * fragment.win.renderer.stage.uiManager.dpiScale).toInt()
        win.setAnimationStyle(R.style.PopupAnimation)
        try {
            // Pinned to the top-left corner for right-to-left locales and to the top-right corner
            // otherwise.
            val grav: Int = Gravity.TOP or (if (Localization.isRtl) Gravity.LEFT else Gravity.RIGHT)
            win.showAtLocation(anchor, grav, offset, offset)
        } catch (t: Exception) {
            Logger.error(t)
            return
        }

        popupWindow = win
        MenuTracker.onMenuShown()
    }

    companion object {
        /**
         * Reuses one row view as convertView for every position and measures it with unspecified
         * specs (0, 0), returning the widest measured width; an empty adapter gives 0.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            var maxWidth = 0
            var view: View? = null
            // Serves only as the parent passed to getView; rows are never added to it.
            val tempParent = FrameLayout(context)
            val n = adapter.getCount()
            for (i in 0 until n) {
                view = adapter.getView(i, view, tempParent)
                view!!.measure(0, 0)
                val width = view.measuredWidth
                if (width > maxWidth) maxWidth = width
            }
            return maxWidth
        }
    }

    /**
     * Written by checkCloudiness by way of the main thread; false until the first check completes.
     */
    fun isCloudy(): Boolean {
        return cloudy
    }

    fun setCloudy(cloudy: Boolean) {
        this.cloudy = cloudy
    }
}
