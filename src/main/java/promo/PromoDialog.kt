package promo

import android.content.Context
import androidx.annotation.DrawableRes
import ui.GuideDialog

/** An offer: the main button calls onSubscribeClicked(); isFirstShow tells the first showing apart. */
open class PromoDialog(context: Context) : GuideDialog(context) {
    private var showCount = 0

    val isFirstShow: Boolean
        get() = showCount == 1

    fun setImage(@DrawableRes res: Int) = setImageResource(res)

    override fun onConfirm() {
        onSubscribeClicked()
    }

    open fun onSubscribeClicked() {
    }

    override fun onShown() {
        showCount++
    }
}
