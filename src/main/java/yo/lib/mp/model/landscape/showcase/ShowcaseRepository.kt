package yo.lib.mp.model.landscape.showcase

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.options.Options

/**
 * isLoaded turns true only when the task posted by readShowcaseDatabase() has run.
 */
class ShowcaseModel {
    val groups: MutableList<GroupModel> = ArrayList()
    var isLoaded = false
}

/**
 * The landscape showcase. The groups' local state (new, notified) is kept in the options; the
 * database is read and written on a later main-looper turn, like a background read would finish.
 */
class ShowcaseRepository {
    val showcaseModel = ShowcaseModel()

    @JvmField
    val onReadShowcaseFinished = Signal<Event>()

    fun readShowcaseDatabase() {
        ThreadController.getMain().post {
            for (group in showcaseModel.groups) {
                val local = group.localModel
                // The current value is the default, so a group with no stored key keeps its value.
                local.isNew = Options.getBoolean(key(group, "new"), local.isNew)
                local.isNotified = Options.getBoolean(key(group, "notified"), local.isNotified)
            }
            // Set before the dispatch, so listeners already see isLoaded true.
            showcaseModel.isLoaded = true
            onReadShowcaseFinished.dispatch(Event("finish"))
        }
    }

    fun writeAsync() {
        // The list is copied now, so groups added later are not written by this call; changes to a
        // group's local state before the task runs are written.
        val groups = ArrayList(showcaseModel.groups)
        ThreadController.getMain().post {
            for (group in groups) {
                Options.setBoolean(key(group, "new"), group.localModel.isNew)
                Options.setBoolean(key(group, "notified"), group.localModel.isNotified)
            }
        }
    }

    /**
     * Group "g1" gives "showcase.group.g1.new".
     */
    private fun key(group: GroupModel, name: String) = "showcase.group.${group.groupId}.$name"
}
