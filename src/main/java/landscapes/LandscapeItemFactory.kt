package landscapes

import tree.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

/**
 * Keeps the category the landscape was listed under on each tree item.
 */
object LandscapeItemFactory {
    /** The list item for a showcase landscape; a photo landscape number becomes its landscape id. */
    @JvmStatic
    fun toLandscapeItem(categoryId: String, model: ShowcaseLandscapeModel): LandscapeItem =
        LandscapeItem(categoryId, LandscapeServer.resolvePhotoLandscapeId(model.id))
}
