/*
 * Robolectric tests that run the guides the app offers at startup from start to finish. Each test
 * seeds shared option, license and model state and starts the activity through AppRun. It reads
 * the current guide from the main window's guide controller and advances the scheduler until that
 * guide's dialog appears. It then acts on the dialog and checks the guide's finished and cancelled
 * flags, the stored offer counters, the analytics log and the intents the activity started. setUp
 * turns the tutorials, permission request and offers off, and each test then changes one of those
 * values to make its own guide come up.
 */
package app.guide

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import core.BuildFlags
import core.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.AppRun
import yo.app.R
import java.time.LocalDate
import java.time.ZoneId
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
class OfferGuidesTest {
    /**
     * Key under which GeneralOptions stores the photo landscape offer's next-launch count and
     * launch delta.
     */
    private val photo = PhotoLandscapeGuide.OFFER_NAME

    @Before
    fun setUp() {
        BuildFlags.isTestMode = true
        // Clears any fixed time a previous test left behind; paymentCountdownEndsTheFreeUnlock
        // fixes the clock to today's noon.
        Clock.setFixedTime(null)
        YoModel.init(RuntimeEnvironment.getApplication())
        YoModel.locationManager.fixedHomeId = "2643743"
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.tutorialSwipeDownComplete = true
        GeneralOptions.setNotificationPermissionRequested(true)
        // A next-launch count of -1 keeps the photo offer from showing, as
        // photoOfferPostponedOnlyWhenRemindChecked confirms. Tests set it to 0 to make the offer
        // due on the next start.
        GeneralOptions.setNextOfferLaunchCount(photo, -1)
        // The delta is the number of sessions a postponed offer waits. With 3 here, a postponement
        // schedules the offer for session + 3 and raises the stored delta to 8.
        GeneralOptions.setOfferLaunchDelta(photo, 3)
        Options.setBoolean("was_photo_landscape_made", false)
        GeneralOptions.markFeatureSeen("unlimitedRadar")
        GeneralOptions.setNextOfferLaunchCount("sale", -1)
        GeneralOptions.setRuSubscriptionOffered(true)
        GeneralSettings.setNewLandscapesNotificationPending(false)
        YoModel.licenseManager.isUnlockedForPeople = false
        YoModel.licenseManager.isSaleMode = false
    }

    /**
     * Read again after each step, because currentGuide moves on as guides finish.
     */
    private fun manager(run: AppRun) = run.activity.mainFragment.win.getGuideController() as TutorialManager

    /**
     * Analytics events reach the log under the "Analytics" tag with an "event: " prefix. The
     * prefix is stripped so the tests can compare bare event names in log order.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg.removePrefix("event: ") }

    /**
     * Texts of the whole dialog window in view order; the assertions compare them as ordered
     * lists.
     */
    private fun texts(d: Dialog) = AppRun.texts(d.window!!.decorView)

    /**
     * Depth-first search for the first TextView whose text matches exactly. The isShown check
     * skips hidden views that carry the same label.
     */
    private fun find(v: View, text: String): TextView? {
        if (v is TextView && v.text.toString() == text && v.isShown) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun click(v: View, text: String) {
        // The !! makes the test fail outright if no visible view carries the text. Idling
        // afterwards lets the work posted by the click run before the next assertion.
        find(v, text)!!.performClick()
        AppRun.idle()
    }

    /**
     * Drains every queued started activity and keeps the last one that is not the runtime
     * permission request, or null if there is none. Because the queue is consumed, a later call
     * sees only activities started after this one.
     */
    private fun started(run: AppRun) = generateSequence { shadowOf(run.activity).nextStartedActivity }
        .lastOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /**
     * Seeds four landscapes, three of them new, and two showcase groups: group "7" (Winter) is
     * itself new, group "8" (Classic) is not. The pending flag set at the end is what brings
     * NewLandscapesGuide up on the next start.
     */
    private fun showcase() {
        fun info(id: String, new: Boolean) = LandscapeInfoCollection.put(LandscapeInfo(id).apply { isNew = new; isNotified = false })
        info("http://landscape.localhost/l/101", true)
        info("http://landscape.localhost/l/103", true)
        info("http://landscape.localhost/l/104", false)
        info("seaside", true)
        val groups = YoModel.showcaseRepo.showcaseModel.groups
        groups.clear()
        groups.add(GroupModel("7", GroupModel.ServerModel("Winter", listOf(ShowcaseLandscapeModel("101"), ShowcaseLandscapeModel("102")))).apply { localModel.isNew = true })
        groups.add(GroupModel("8", GroupModel.ServerModel("Classic", listOf(ShowcaseLandscapeModel("103"), ShowcaseLandscapeModel("104"), ShowcaseLandscapeModel("seaside")))))
        YoModel.showcaseRepo.showcaseModel.isLoaded = true
        GeneralSettings.setNewLandscapesNotificationPending(true)
    }

    @Test
    fun newLandscapesGuide() {
        showcase()
        val run = AppRun.start()
        val guide = manager(run).currentGuide as NewLandscapesGuide
        AppRun.advance(5000)
        val d = AppRun.dialog()!!
        // The new landscapes of the group that is not new (103 and seaside; 104 is not new) come
        // under a generic "Landscapes" heading. After them comes the new Winter group with all its
        // members, including 102, which has no LandscapeInfo at all.
        assertEquals(listOf("New landscapes added", "Landscapes", "http://landscape.localhost/l/103", "seaside",
            "Winter", "http://landscape.localhost/l/101", "http://landscape.localhost/l/102", "Try"), texts(d))
        // Picking a landscape closes the dialog and finishes the guide without cancelling it. It
        // also clears the pending flag and marks the picked landscape and the new group as
        // notified.
        click(d.window!!.decorView, "seaside")
        assertFalse(d.isShowing)
        assertTrue(guide.isFinished && !guide.isCancelled)
        // The next guide waits for the discovery bubble that this guide started
        assertNull(manager(run).currentGuide)
        assertNull(run.activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
        assertFalse(GeneralSettings.isNewLandscapesNotificationPending())
        assertTrue(LandscapeInfoCollection.get("seaside")!!.isNotified)
        assertTrue(YoModel.showcaseRepo.showcaseModel.groups[0].localModel.isNotified)
        assertTrue(AppRun.texts(run.activity.window.decorView).contains("New landscapes added"))
        // Ten more seconds let the bubble go, after which the manager moves on to EggHuntGuide.
        AppRun.advance(10_000)
        assertTrue(manager(run).currentGuide is EggHuntGuide)
    }

    @Test
    fun newLandscapesCancelKeepsThemNew() {
        showcase()
        val run = AppRun.start()
        val guide = manager(run).currentGuide as NewLandscapesGuide
        AppRun.advance(5000)
        // Destroying the activity while the dialog is open cancels the guide and leaves the
        // pending flag and the notified states untouched, so the landscapes still count as new.
        run.controller.pause().stop().destroy()
        AppRun.idle()
        assertTrue(guide.isCancelled)
        assertTrue(GeneralSettings.isNewLandscapesNotificationPending())
        assertFalse(LandscapeInfoCollection.get("seaside")!!.isNotified)
    }

    @Test
    fun notificationPermissionGuide() {
        // Notifications are disabled and the permission has not been requested yet, which makes
        // NotificationPermissionGuide the first guide on start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .setNotificationsEnabled(false)
        GeneralOptions.setNotificationPermissionRequested(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val run = AppRun.start()
        val guide = manager(run).currentGuide as NotificationPermissionGuide
        val d = AppRun.dialog()!!
        assertEquals(listOf("Required to display the current temperature in the Status Bar", "Temperature in Status Bar",
            "Allow YoWindow to show notifications", "Next"), texts(d))
        // Next records that the permission was requested before the system request runs. The
        // request must ask for POST_NOTIFICATIONS alone.
        click(d.window!!.decorView, "Next")
        assertTrue(GeneralOptions.isNotificationPermissionRequested())
        val request = shadowOf(run.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Denial is fed straight into the activity. The guide then shows a follow-up dialog and
        // still counts as finished, not cancelled.
        run.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppRun.idle()
        assertEquals("Notifications are disabled", texts(AppRun.dialog()!!)[0])
        assertTrue(guide.isFinished && !guide.isCancelled)
    }

    @Test
    fun paymentBackSoonGuide() {
        // A zero timestamp lets the "payment back soon" dialog show 5 seconds after start, not at
        // once. With it the text reports 7 days left.
        payment()
        GeneralOptions.paymentIsBackSoonRuGuide.timestamp = 0
        val run = AppRun.start()
        val guide = manager(run).currentGuide as PaymentBackSoonGuide
        assertNull(AppRun.dialog())
        AppRun.advance(5000)
        val d = AppRun.dialog() as AlertDialog
        assertEquals("Бесплатный период заканчивается", texts(d)[0])
        assertTrue(texts(d)[1].endsWith("Осталось дней: 7"))
        // The negative button starts the activity with extras screen 0 and source 23, and the
        // guide finishes normally.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppRun.idle()
        val intent = started(run)!!
        assertEquals(0, intent.getIntExtra("screen", -1))
        assertEquals(23, intent.getIntExtra("source", -1))
        assertTrue(guide.isFinished && !guide.isCancelled)
    }

    /**
     * Free unlock active, with remote config saying payment is back and the unlock is no longer
     * allowed.
     */
    private fun payment() {
        YoModel.licenseManager.isUnlockedForPeople = true
        YoModel.remoteConfig.set("payment_is_back_ru", true)
        YoModel.remoteConfig.set("can_unlock_for_ru", false)
    }

    @Test
    fun paymentCountdownEndsTheFreeUnlock() {
        payment()
        val options = GeneralOptions.paymentIsBackSoonRuGuide
        // Today's noon in the system zone, in epoch milliseconds, so the fixed clock and the
        // stored timestamp (20 000 ms earlier) lie on the same day.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Clock.setFixedTime(noon)
        options.countdown = 1
        options.timestamp = noon - 20_000
        val run = AppRun.start()
        AppRun.advance(5000)
        val d = AppRun.dialog() as AlertDialog
        assertEquals("ВРЕМЕННЫЙ доступ ко всем функциям завершен", texts(d)[0])
        // With one step left, showing the guide uses it up: countdown drops from 1 to 0, the free
        // unlock is removed and the dialog reports that the temporary access has ended.
        assertEquals(0, options.countdown)
        assertFalse(YoModel.licenseManager.isUnlockedForPeople)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertNull(started(run))
        // 11 seconds after noon the guide no longer asks to be shown.
        Clock.setFixedTime(noon + 11_000)
        assertFalse(PaymentBackSoonGuide.shouldShow())
    }

    @Test
    fun photoLandscapeGuide() {
        GeneralOptions.setNextOfferLaunchCount(photo, 0)
        val run = AppRun.start()
        val guide = manager(run).currentGuide as PhotoLandscapeGuide
        AppRun.advance(5000)
        val d = AppRun.dialog()!!
        assertEquals(listOf("Add your photo to YoWindow", "Remind Me Later", "Add"), texts(d))
        // The count is reset to -1 as soon as the dialog shows, before the user picks anything.
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount(photo))
        click(d.window!!.decorView, "Add")
        assertFalse(d.isShowing)
        val screen = run.activity.window.decorView
        assertTrue(AppRun.texts(screen).contains("Add your photo to YoWindow"))
        // Add swaps the dialog for an on-screen bubble with the same title, and skipping the
        // bubble finishes the guide. The launch event and the discovery event are logged in that
        // order.
        click(screen, "Skip")
        assertTrue(guide.isFinished)
        assertEquals(listOf("photo_landscape_guide_launch", "photo_landscape_button_discovery"), events())
        assertEquals(8L, GeneralOptions.getOfferLaunchDelta(photo))
    }

    @Test
    fun photoOfferPostponedOnlyWhenRemindChecked() {
        // AppRun.start opens a new activity session, so that run's session number is the current
        // count plus one.
        val session = GeneralSettings.getActivitySessionCount() + 1
        GeneralOptions.setNextOfferLaunchCount(photo, 0)
        AppRun.start()
        AppRun.advance(5000)
        // Dismissing with back postpones the offer: with delta 3 the next launch becomes session +
        // 3 and the delta grows to 8.
        AppRun.dialog()!!.onBackPressed()
        AppRun.idle()
        assertEquals(8L, GeneralOptions.getOfferLaunchDelta(photo))
        assertEquals(session + 3, GeneralOptions.getNextOfferLaunchCount(photo))

        // Scheduling for session + 1 makes the offer due on the second start, which opens that
        // session.
        GeneralOptions.setNextOfferLaunchCount(photo, session + 1)
        val run = AppRun.start()
        val guide = manager(run).currentGuide as PhotoLandscapeGuide
        AppRun.advance(5000)
        val d = AppRun.dialog()!!
        // Clicking "Remind Me Later" before dismissing turns the postponement off. The guide then
        // finishes with the count at -1, and the offer stays away on the next start.
        click(d.window!!.decorView, "Remind Me Later")
        d.onBackPressed()
        AppRun.idle()
        assertTrue(guide.isFinished)
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount(photo))
        assertFalse(manager(AppRun.start()).currentGuide is PhotoLandscapeGuide)

        // A photo landscape made meanwhile: a skip still ends the guide
        GeneralOptions.setNextOfferLaunchCount(photo, 0)
        val made = manager(AppRun.start()).currentGuide as PhotoLandscapeGuide
        AppRun.advance(5000)
        // The photo-made flag changes while the dialog is open; the back press must still finish
        // the guide.
        Options.setBoolean("was_photo_landscape_made", true)
        AppRun.dialog()!!.onBackPressed()
        AppRun.idle()
        assertTrue(made.isFinished)
    }

    @Test
    fun ruStoreSubscriptionGuide() {
        GeneralOptions.setRuSubscriptionOffered(false)
        val run = AppRun.start()
        // Up to two other guides may come before this one; each is dismissed with back until the
        // RuStore guide is current.
        repeat(2) {
            if (manager(run).currentGuide !is RuStoreSubscriptionGuide) {
                AppRun.advance(5000)
                AppRun.dialog()!!.onBackPressed()
                AppRun.idle()
            }
        }
        val guide = manager(run).currentGuide as RuStoreSubscriptionGuide
        val d = AppRun.dialog()!!
        assertEquals(listOf("Подписка на YoWindow в RuStore заработала", "Без рекламы. Без ограничений.", "Подписаться"), texts(d))
        // Showing the dialog alone marks the subscription as offered and logs the seen event,
        // before any click.
        assertTrue(GeneralOptions.isRuSubscriptionOffered())
        assertTrue(events().contains("ru_subscription_offer_seen"))
        click(d.window!!.decorView, "Подписаться")
        // Subscribing starts screen 0, finishes the guide and leaves no guide queued.
        assertEquals(0, started(run)!!.getIntExtra("screen", -1))
        assertTrue(guide.isFinished)
        assertNull(manager(run).currentGuide)
    }

    /**
     * Sale mode on, the sale offer due now, and a delta of 5 sessions for postponements.
     */
    private fun sale() {
        YoModel.licenseManager.isSaleMode = true
        GeneralOptions.setNextOfferLaunchCount("sale", 0)
        GeneralOptions.setOfferLaunchDelta("sale", 5)
    }

    @Test
    fun saleGuide() {
        sale()
        val run = AppRun.start()
        val guide = manager(run).currentGuide as SaleGuide
        AppRun.advance(5000)
        val d = AppRun.dialog()!!
        assertEquals(listOf("YoWindow - Full Version", "Sale! 30% off",
            "No ads, no limitations, all landscapes available\n- Forecast in notification area", "Remind Me Later", "Get Full Version"), texts(d))
        // As with the photo offer, the count goes to -1 once the dialog shows.
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount("sale"))
        click(d.window!!.decorView, "Get Full Version")
        assertFalse(d.isShowing)
        // The purchase button opens the store page for this package, and the guide stays
        // unfinished.
        assertEquals("market://details?id=" + run.activity.packageName, started(run)!!.dataString)
        assertFalse(guide.isFinished)
    }

    @Test
    fun saleOfferRules() {
        sale()
        val session = GeneralSettings.getActivitySessionCount() + 1
        AppRun.start()
        AppRun.advance(5000)
        AppRun.dialog()!!.onBackPressed()
        AppRun.idle()
        // A back press postpones by the old delta (session + 5) and raises the delta from 5 to 10.
        assertEquals(10L, GeneralOptions.getOfferLaunchDelta("sale"))
        assertEquals(session + 5, GeneralOptions.getNextOfferLaunchCount("sale"))

        GeneralOptions.setNextOfferLaunchCount("sale", 0)
        YoModel.licenseManager.setSubscriptionPowered(true)
        val run = AppRun.start()
        AppRun.advance(5000)
        // With subscription power on, a due sale leads to the Play subscriptions account page.
        assertTrue(started(run)!!.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
        // Turned back off so the license manager's subscription state does not carry into later
        // tests.
        YoModel.licenseManager.setSubscriptionPowered(false)
    }
}
