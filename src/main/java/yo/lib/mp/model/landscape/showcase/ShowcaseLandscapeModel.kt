package yo.lib.mp.model.landscape.showcase

/** One landscape of a showcase group; id is a landscape id or a photo landscape number. */
class ShowcaseLandscapeModel(val id: String) {
    /**
     * Printing or joining the model gives its bare id.
     */
    override fun toString(): String = id
}
