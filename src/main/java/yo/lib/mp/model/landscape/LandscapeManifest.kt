package yo.lib.mp.model.landscape

/** A landscape's description: its name and its icon resource. */
class LandscapeManifest(val name: String?, val drawableId: Int)
