package features

object LandscapeFeatures {
    /** Whether landscapes from content URIs (imported or opened files) can be shown. */
    @JvmStatic
    var contentSupported = true

    /**
     * The flag starts enabled and can be switched off at runtime by assigning contentSupported.
     */
    @JvmStatic
    fun isContentSupported(): Boolean = contentSupported
}
