package yo.lib.mp.model.landscape

import yo.lib.mp.model.YoModel

object LandscapeServer {
    /**
     * A showcase id that is a number names a photo landscape on the landscape server, whose
     * landscape id is its URL ("http://landscape.<root domain>/l/<number>"); other ids are
     * landscape ids already.
     */
    @JvmStatic
    fun resolvePhotoLandscapeId(id: String): String =
        if (id.isNotEmpty() && id.all { it.isDigit() }) "http://landscape." + YoModel.getRootDomain() + "/l/" + id else id
}
