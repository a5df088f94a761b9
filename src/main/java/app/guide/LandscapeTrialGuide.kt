/*
 * Tells the user about the trial state of one landscape and ends when the dialog it shows is
 * closed. launch picks the dialog from the LandscapeInfo. A trial counter of 0 gets a trial-over
 * dialog with a rewarded extension and a landscape picker, a rewarded trial gets an unlocked
 * message, and anything else gets an unlock offer. Declining or cancelling the trial-over dialog
 * runs switchToVillageLandscape, which resets an expired trial and moves this landscape's
 * locations to the village landscape. Each dialog's close finishes the guide unless the guide is
 * already disposed.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import app.main.MainFragment
import app.view.main.AndroidHostWindow
import onboarding.Guide
import callback.IntentResultCallback
import core.ErrorReporter
import core.Logger
import core.ThreadManager as UiDispatcher
import i18n.Localization
import yo.lib.mp.model.YoModel
import popup.UnlockDialog
import rewarded.TrialRewardHelper
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeTrialGuide(host: AndroidGuideController, private val landscapeId: String) : Guide(host) {
  @JvmField
  var rewardedTrial = false
  @JvmField var startSlideShow = false

  override fun launch() {
    // The cast throws if the landscape id is not in the collection.
    val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
    if (info.trialDaysCounter == 0) {
      showTrialOverDialog()
      return
    }

    // Because the counter is checked first, a rewarded trial whose counter has reached 0 still
    // gets the trial-over dialog.
    if (info.isRewardedTrial) {
      showUnlockedMessage()
      return
    }

    showUnlockDialog()
  }

  private fun showTrialOverDialog() {
    val mainFragment = (window as AndroidHostWindow).fragment as MainFragment
    val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
    val dialog = UnlockDialog(mainFragment, Localization.translate("Landscape trial period is over"), null, 1)
    dialog.trialOver = true
    dialog.yesButtonText = Localization.translate("Unlock landscape")
    dialog.prepare()
    dialog.rewardedButtonText = Localization.formatTrialOffer(3)
    // A granted reward is applied, the trial clock restarts at the current time, the info is
    // saved, and the unlocked message follows. A refused reward switches the location away from
    // this landscape.
    dialog.setOnRewardedResult { result ->
      // codes 6, 2 and 5 mean the reward was not granted
      if (result.code != 6 && result.code != 2 && result.code != 5) {
        TrialRewardHelper.applyReward(info, result.reward)
        info.trialTimestamp = UiDispatcher.now()
        info.apply()
        showUnlockedMessage()
      } else {
        switchToVillageLandscape()
      }
    }
    dialog.negativeButtonVisible = false
    dialog.closeButtonVisible = false
    dialog.checkboxVisible = true
    dialog.selectButtonText = Localization.translate("Select a landscape")
    dialog.setOnSelect {
      // The dialog is only hidden, not dismissed, so it can be shown again if the organizer
      // returns without a selection.
      dialog.alertDialog.hide()
      Logger.log("notifyTrialIsOver(), before native-window open")
      mainFragment.beforeNativeWindowOpen()
      mainFragment.landscapeOrganizerController.open(null, object : IntentResultCallback() {
        override fun onResult(intent: Intent) {
          if (intent.getStringExtra("selectedLandscapeId") == null) {
            dialog.alertDialog.show()
          } else {
            // When a landscape was picked and the trial is still over, the same trial reset as
            // switchToVillageLandscape is applied, but no location is changed here.
            if (info.trialDaysCounter == 0) {
              info.trialTimestamp = 0L
              info.isRewardedTrial = false
              info.apply()
            }
            dialog.alertDialog.dismiss()
          }
          // This runs in both branches, pairing with the beforeNativeWindowOpen call made before
          // the organizer opened.
          mainFragment.onNativeWindowClosed()
        }
      })
    }
    // Cancelling the trial-over dialog moves the locations off this landscape.
    dialog.setOnCancel { onTrialDialogDismissed() }
    dialog.open { }

    // The guide finishes once the dialog closes: cancelled, declined, unlocked or another
    // landscape picked.
    dialog.onClose.addOnce(object : EventListener<Any> {
      override fun onEvent(value: Any) {
        if (isDisposed) {
          return
        }
        finish()
      }
    })
  }

  private fun onTrialDialogDismissed() {
    switchToVillageLandscape()
  }

  private fun showUnlockDialog() {
    val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
    val name: String
    val icon: Int
    // Without a loaded manifest the error is reported and the dialog still opens, with the name
    // "?" and icon -1.
    if (info.hasManifest) {
      name = Localization.translate(checkNotNull(info.manifest.name))
      icon = info.manifest.drawableId
    } else {
      ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
      name = "?"
      icon = -1
    }
    val intro = Localization.format("\"{0}\" landscape is a part of Full Version.", name)
      .plus(" ")
      .plus(Localization.translate("However, you can try it now."))
    val mainFragment = (host.window as AndroidHostWindow).fragment as MainFragment
    val dialog = UnlockDialog(mainFragment, name, intro, 1)
    dialog.yesButtonText = Localization.translate("Unlock landscape")
    dialog.noButtonText = Localization.translate("All the landscapes available in Full Version of YoWindow")
    dialog.checkboxVisible = false
    dialog.drawableId = icon
    dialog.setEffect(info.trialDaysCounter)
    dialog.open { }

    // Closing the unlock offer in any way finishes the guide.
    dialog.onClose.addOnce(object : EventListener<Any> {
      override fun onEvent(value: Any) {
        if (isDisposed) {
          return
        }
        finish()
      }
    })
  }

  private fun showUnlockedMessage() {
    val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
    val name: String
    if (info.hasManifest) {
      name = Localization.translate(checkNotNull(info.manifest.name))
    } else {
      ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
      name = "?"
    }
    val hostWindow = window as AndroidHostWindow
    val builder = AlertDialog.Builder(hostWindow.activity)
    builder.setTitle(Localization.format("Landscape \"{0}\" unlocked.", name))
    builder.setMessage(Localization.formatTrialPeriod(3))
    val dialog = builder.create()
    // Any dismissal of the unlocked message finishes the guide, unless it is already disposed.
    dialog.setOnDismissListener { dialogInterface -> onUnlockedMessageDismissed(dialogInterface) }
    dialog.show()
  }

  private fun onUnlockedMessageDismissed(dialog: DialogInterface?) {
    if (!isDisposed) {
      finish()
    }
  }

  /**
   * The trial fields are cleared only when the counter is 0. The main location's city info and the
   * geo location are changed only where they point to this landscape, while
   * locationManager.apply() runs every time.
   */
  private fun switchToVillageLandscape() {
    val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
    if (info.trialDaysCounter == 0) {
      info.trialTimestamp = 0L
      info.isRewardedTrial = false
      info.apply()
    }

    val locationManager = YoModel.instance.locationModel.manager

    val mainInfo = checkNotNull(window.model.location.mainInfo)
    val locationInfo = mainInfo.resolveCityInfo()
    if (locationInfo.landscapeId == landscapeId) {
      locationInfo.landscapeId = "com.yowindow.village"
      locationInfo.apply()
      // The whole delta is marked changed before the main location info is applied.
      mainInfo.requestDelta().all = true
      mainInfo.apply()
    }

    val geoLocationInfo = locationManager.geoLocationInfo
    if (geoLocationInfo.landscape == landscapeId) {
      geoLocationInfo.landscape = "com.yowindow.village"
      geoLocationInfo.apply()
    }
    locationManager.apply()
  }
}
