package yo.lib.mp.model.landscape.showcase

/** A showcase group: what the server says about it, and what the user has seen of it. */
class GroupModel(val groupId: String, val serverModel: ServerModel) {
    /**
     * Starts false; readShowcaseDatabase() overwrites it from the options.
     */
    val localModel = LocalModel()

    class ServerModel(val name: String, val landscapes: List<ShowcaseLandscapeModel>)

    class LocalModel {
        var isNew = false
        var isNotified = false
    }
}
