/*
 * Offers an in-app flexible update once per released version. needsUpdate reads remote config to
 * tell whether a newer release exists that has not yet been offered. onLaunch asks the main
 * fragment's update controller for a FLEXIBLE update. When that session reports back, the
 * release's version code is stored as offered, so needsUpdate returns false for it afterwards, and
 * the guide finishes unless it was cancelled.
 */
package app.guide

import com.google.android.play.core.install.model.AppUpdateType
import core.Logger
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class FlexibleAppUpdateGuide(controller: AndroidGuideController) : TimedGuide(controller) {

    companion object {
        fun needsUpdate(): Boolean {
            val remoteConfig = YoModel.remoteConfig
            Logger.log(
                "FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" +
                        remoteConfig.isNewReleaseAvailable + ", release_version_code=" + remoteConfig.releaseVersionCode
            )
            val isNewReleaseAvailable = remoteConfig.isNewReleaseAvailable
            if (!isNewReleaseAvailable) {
                return false
            }

            val versionCode = remoteConfig.releaseVersionCode
            val lastOfferedVersionCode = GeneralOptions.appUpdate.lastOfferVersionCode

            Logger.log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=$lastOfferedVersionCode")
            // Example: release 120 with stored 119 gives true; once an offer stores 120, the same
            // release gives false.
            return lastOfferedVersionCode != versionCode
        }
    }

    override fun onLaunch() {
        // checkNotNull throws if the main fragment holds no update controller.
        val updateController = checkNotNull(controller.mainFragment.huaweiController)
        updateController.requestUpdate(AppUpdateType.FLEXIBLE) { error: RsError -> this.onUpdateSessionResult(this, error) }
    }

    private fun onUpdateSessionResult(guide: FlexibleAppUpdateGuide, error: RsError) {
        Logger.log(
            "FlexibleAppUpdateGuide.UpdateSessionCallback(), error=$error, myIsCancelled=$isCancelled"
        )
        val versionCode = YoModel.remoteConfig.releaseVersionCode
        // Stored before the cancel check, so a cancelled guide still marks this version as
        // offered.
        GeneralOptions.appUpdate.lastOfferVersionCode = versionCode
        if (isCancelled) {
            return
        }
        guide.finish()
    }
}
