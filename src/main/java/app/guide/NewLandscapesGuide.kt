/*
 * Launch either opens the discovery guide directly or first shows an AlertDialog whose Try button
 * starts disabled. When the dialog appears, it attaches to a NewLandscapeViewModel scoped to the
 * fragment in R.id.fragment_container. The view model's item list enables the button or closes the
 * dialog on an empty list. A selected item records which landscape and category the discovery
 * guide should scroll to. scrollLandscapeId and scrollToMiddle are shared state, written by the
 * listeners and refreshLandscapeInfo and read by showGuide. Dismissal removes the container
 * fragment, unhooks both listeners and finishes. onFinish cancels any dialog still held and
 * reports the outcome to the view model.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import core.Analytics
import core.BuildFlags
import core.ErrorReporter
import core.Logger
import app.debug.DebugCheck
import yo.lib.mp.model.YoModel
import i18n.Localization
import tree.ItemCategory
import tree.LandscapeItem
import app.main.MainFragment
import app.util.CollectionUtil
import app.view.main.AndroidHostWindow
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.location.LocationManager

/**
 * Shows the new landscapes dialog, then the landscape discovery guide.
 */
class NewLandscapesGuide(host: AndroidGuideController) : TimedGuide(host) {
    /**
     * When false, onLaunch skips the dialog and goes straight to showGuide.
     */
    var useDialog = false
    /**
     * When true, an empty item list is expected, so the debug check for it is skipped.
     */
    var newOnly = false
    /**
     * Assigned only in onDialogShown. refreshLandscapeInfo and onDialogDismissed both require it
     * to be non-null.
     */
    private var viewModel: NewLandscapeViewModel? = null
    private var actionButton: Button? = null
    /**
     * Both scroll fields are passed to the discovery guide in showGuide. They are set either from
     * a user selection or, by refreshLandscapeInfo, to the first item with centring on.
     */
    private var scrollToMiddle = false
    private var scrollLandscapeId: String? = null
    /**
     * Cleared in onDialogDismissed before finish, so onFinish does not cancel a dialog that has
     * already closed.
     */
    private var dialog: Dialog? = null
    private val landscapeSelectedListener = LandscapeSelectedListener()

    private inner class LandscapeSelectedListener : EventListener<LandscapeItem> {
        // Handles a landscape picked inside the dialog. The dialog is closed, the pick's id and
        // category are recorded as the scroll target, and then discovery opens.
        override fun onEvent(value: LandscapeItem?) {
            val event = checkNotNull(value)
            val viewModel = checkNotNull(viewModel)
            val myDialog: Dialog = checkNotNull(dialog)

            myDialog.dismiss()

            scrollLandscapeId = event.landscapeId

            val categoryId: String = event.categoryId

            // The category is looked up in the current item list. checkNotNull throws if no
            // category there has the picked item's categoryId.
            val category: ItemCategory = checkNotNull(CollectionUtil.find(viewModel.itemsEvent.getValue(), CategoryIdMatcher(categoryId)))
            // scrollToMiddle is true only when the selected item is the new-landscapes category.
            scrollToMiddle = category.id == NEW_LANDSCAPES_CATEGORY_ID

            showGuide()
        }

        private inner class CategoryIdMatcher(private val categoryId: String) : CollectionUtil.Matcher<ItemCategory>() {
            override fun matches(): Boolean {
                // item is the candidate being tested, and a null candidate throws.
                val category = checkNotNull(item)
                return category.id == categoryId
            }
        }
    }

    private val landscapeListListener = LandscapeListListener()

    private inner class LandscapeListListener : EventListener<List<ItemCategory>> {
        // An empty list closes the dialog. Outside newOnly mode, the debug check also flags the
        // empty list as a failure. A non-empty list makes the Try button visible and enabled,
        // which requires showDialog to have stored it.
        override fun onEvent(value: List<ItemCategory>?) {
            val list = checkNotNull(value)
            if (!newOnly) {
                DebugCheck.failIf(list.isEmpty(), "No new items found")
            }
            if (list.isEmpty()) {
                checkNotNull(dialog).dismiss()
                return
            }
            val actionButton: Button = checkNotNull(actionButton)
            actionButton.visibility = View.VISIBLE
            actionButton.isEnabled = true
        }
    }

    protected override fun onLaunch() {
        Logger.log("NewLandscapesGuide.launch(), this.instant=$launchImmediately")
        Logger.log("""
                log...
                $log
                """.trimIndent())
        if (!useDialog) {
            showGuide()
            return
        }
        showDialog()

    }

    private fun showDialog() {
        Logger.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")

        Analytics.logEvent("new_landscapes_open_intern_notif", null)

        val title = Localization.get("New landscapes added")
        val mainFragment: MainFragment = host.getMainFragment()
        val dialogContentView: View =
            LayoutInflater.from(mainFragment.mainActivity).inflate(R.layout.new_landscapes_dialog_layout, null)
        val builder = AlertDialog.Builder(mainFragment.requireActivity())
        builder.setView(dialogContentView).setTitle(title).setCancelable(true)
        val dialog = builder.create()

        val actionButton: Button = dialogContentView.findViewById(R.id.button)
        // Stays disabled until items are known, either already present in onDialogShown or
        // delivered by LandscapeListListener.
        actionButton.isEnabled = false
        actionButton.text = Localization.get("Try")
        actionButton.setOnClickListener { view ->
            onTryClicked(
                dialog, view
            )
        }
        this.actionButton = actionButton

        val fragmentManager: FragmentManager? = mainFragment.fragmentManager
        // Without a fragment manager, debug builds throw and other builds report and return. The
        // dialog is then neither stored nor shown, and no listeners are attached.
        if (fragmentManager == null) {
            if (BuildFlags.isDebug) throw IllegalStateException("FragmentManager null in NewLandscapesGuide")
            ErrorReporter.report(IllegalStateException("FragmentManager null in NewLandscapesGuide"))
            return
        }
        // The captured fragment manager is later used to remove the hosted fragment on dismiss.
        dialog.setOnDismissListener { di -> onDialogDismissed(fragmentManager, di) }


        dialog.setOnCancelListener { di -> onDialogCancelled(di) }

        dialog.setOnShowListener { di -> onDialogShown(mainFragment, dialog, di) }

        this.dialog = dialog

        dialog.show()
    }

    /**
     * Try points discovery at the first item, centred, and opens it before closing the dialog.
     */
    private fun onTryClicked(dialog: Dialog, view: View) {
        refreshLandscapeInfo()
        dialog.dismiss()
    }

    private fun onDialogDismissed(fragmentManager: FragmentManager, di: DialogInterface) {
        Logger.logWithTag("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=" + this.isCancelled)
        // A cancelled guide skips all cleanup here, so the fragment and listeners stay as they
        // are.
        if (isCancelled) return

        // Removes whatever fragment occupies the container, which is also the fragment the view
        // model is scoped to.
        val fragment: Fragment? = fragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
        val viewModel = checkNotNull(viewModel)
        viewModel.selectedItemEvent.removeListener(this.landscapeSelectedListener)
        viewModel.itemsEvent.removeListener(this.landscapeListListener)
        dialog = null
        this.finish()
    }

    private fun onDialogCancelled(di: DialogInterface) {
        // Cancelling with back or an outside touch opens discovery just as Try does, unless the
        // guide itself was cancelled.
        if (isCancelled) return
        refreshLandscapeInfo()
    }

    private fun onDialogShown(mainFragment: MainFragment, dialog: Dialog, di: DialogInterface) {
        Logger.log("NewLandscapesGuide, dialog.onShow()")

        // If mainFragment.isOpened() is true, nothing is registered, so viewModel stays null.
        if (mainFragment.isOpened()) {
            ErrorReporter.report(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
            return
        }

        val fm: FragmentManager = mainFragment.requireFragmentManager()
        // The container must hold a fragment, and the view model is taken from its scope so the
        // dialog shares it.
        val hostFragment: Fragment = checkNotNull(fm.findFragmentById(R.id.fragment_container))
        val viewModel = ViewModelProvider(hostFragment).get(NewLandscapeViewModel::class.java)
        viewModel.selectedItemEvent.addListener(landscapeSelectedListener)

        val offerListListener = landscapeListListener
        viewModel.itemsEvent.addListener(offerListListener)
        // Items may already be available before the listener fires. In that case the button is
        // enabled at once, and outside test mode an empty list closes the dialog immediately.
        val list = viewModel.itemsEvent.getValue()
        if (list != null) {
            checkNotNull(actionButton).isEnabled = true
            if (list.isEmpty() && !BuildFlags.isTestMode) dialog.dismiss()
        }

        this.viewModel = viewModel
    }

    private fun showGuide() {
        val win: AndroidHostWindow = host.mainFragment.win

        val locationManager: LocationManager = YoModel.getInstance().getModel().getLocationManager()
        // Away from the home location, switching to home is posted to the window's thread
        // controller. The posted task does nothing if this guide is done by the time it runs.
        if (locationManager.selectedId != LocationManager.HOME_ID) {
            win.getThreadController().post(object : Runnable {
                override fun run() {
                    if (this@NewLandscapesGuide.isDone) return
                    win.selectLocation(LocationManager.HOME_ID, true)
                }
            })
        }
        val discoveryGuide = LandscapeDiscoveryGuide(host)
        discoveryGuide.setLandscapeCollectionTitle(Localization.get("New landscapes added"))
        discoveryGuide.setScrollLandscapeId(scrollLandscapeId)
        discoveryGuide.setScrollToMiddle(scrollToMiddle)
        // Each event from the discovery guide marks every landscape of the fixed home location as
        // notified.
        discoveryGuide.events.add(HomeNotifiedListener(locationManager))
        discoveryGuide.launchImmediately = true
        discoveryGuide.start()
    }

    private inner class HomeNotifiedListener(private val manager: LocationManager) : EventListener<Any> {

        override fun onEvent(value: Any?) {
            LocationLandscapeUtil.markAllLandscapesNotified(manager.fixedHomeId)
        }
    }

    private fun refreshLandscapeInfo() {
        // Uses the view model's first item as the scroll target and always centres it.
        scrollLandscapeId = checkNotNull(viewModel).getFirstItemId()
        scrollToMiddle = true
        showGuide()
    }

    protected override fun onFinish() {
        super.onFinish()
        Logger.log("NewLandscapesGuide.doFinish(), myDialog=" + dialog)
        val myDialog = dialog
        if (myDialog != null) {
            // Clearing the show listener first keeps a dialog that has not appeared yet from
            // registering with a view model after the guide finished.
            myDialog.setOnShowListener(null)
            myDialog.cancel()
        }
        val viewModel = viewModel
        // Null when the dialog was never shown, in which case the view model is not told.
        viewModel?.onGuideFinished(isCancelled)
    }

    protected override fun onStart() {
        super.onStart()
        Logger.log("NewLandscapesGuide.doStart()")
    }
}
