package tooltip

import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Skin
import rs.lib.mp.pixi.Sprite

class TooltipSkin(pointer: Sprite) : Skin() {
    // 2: pointer on top edge pointing up, 1: pointer flipped below the bottom edge
    private var align: Int = 2
    private val background: ColorRect = ColorRect()
    private var pointerX = Float.NaN
    private val pointer: Sprite;

    init {
        addChild(background)
        this.pointer = pointer
        addChild(pointer)
    }

    override fun doLayout() {
        // No layout until a size is set, since the pointer depends on width and height.
        if (width.isNaN()) return
        when (align) {
            2 -> {
                pointer.scaleY = 1f
                pointer.y = -pointer.height
            }
            1 -> {
                // A flip with scaleY -1 mirrors around the sprite origin, so y is shifted by its
                // height to sit just under the bottom edge.
                pointer.scaleY = -1f;
                pointer.y = height + pointer.height
            }
            else -> throw Error("Unexpected align=$align")
        }

        val x = pointerX
        val px:Float
        // Without a pointer x the pointer is centered.
        if (x.isNaN()) {
            px=width / 2 - pointer.width / 2
        }
        else {
            // The pointer centre is kept between half the pointer width and width minus half the
            // pointer width, e.g. width 100 and pointer width 20 clamp 5 to 10 and 95 to 90; the
            // sprite's left edge is half the pointer width before it.
            px = max(min(x, width - pointer.width/2), pointer.width/2) - pointer.width/2
        }
        pointer.x = px
        background.setSize(width, height)
    }

    override fun getColor(): Int {
        return super.getColor()
    }

    override fun setColor(value: Int) {
        background.setColor(value)
        pointer.setColorLight(value)
    }

    fun getPointer(): Sprite {
        return pointer
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value;
        doLayout()
    }

    fun setPointerX(value: Float) {
        pointerX = value;
        doLayout()
    }
}
