package rewarded

import yo.lib.mp.model.landscape.LandscapeInfo

object TrialRewardHelper {
    /** A granted reward turns the landscape's trial into a rewarded one lasting the rewarded days. */
    @JvmStatic
    fun applyReward(info: LandscapeInfo, reward: Int) {
        info.isRewardedTrial = true
        info.trialDaysCounter = reward
    }
}
