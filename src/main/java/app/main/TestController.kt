/*
 * Debug and test helpers bound to a MainFragment, reaching the host window through the fragment's
 * win property on every access. runTest posts an empty Runnable to the window's thread controller
 * and starts a test landscape download, both only under BuildFlags.debug. Other entry points send
 * an analytics event, show the new-landscapes guide, open an app page or a landing link, or open
 * the landscape organizer scrolled to a landscape. The download task is kept in a field, so later
 * calls retry it instead of starting another.
 */
package app.main

import android.os.Bundle
import android.widget.Toast
import app.guide.NewLandscapesGuide
import app.guide.TutorialManager
import app.view.main.AndroidHostWindow
import core.BuildFlags
import core.Logger
import core.UniqueId
import download.FileDownloader
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import wizard.Wizard
import yo.lib.mp.model.YoModel
import java.io.File
import java.util.Random

class TestController(private val fragment: MainFragment) {
    private var downloadTask: Task? = null
    private val wizardListener: EventListener<Wizard.Result?> = WizardFinishListener()
    private val random: Random = Random()

    /**
     * Re-read on each access, so it always reflects the fragment's current win.
     */
    private val mainController: AndroidHostWindow
        get() {
            return fragment.win
        }

    fun release() {
    }


    private fun startDownload() {
        // Once a task exists, every later call retries it with retry(true) instead of building a
        // new URL and file; the field is never cleared.
        if (downloadTask != null) {
            downloadTask!!.retry(true)
            return
        }
        // The root domain plus "/l/2468/landscape.ywlj" with a UniqueId value appended directly,
        // so each newly created download requests a different URL.
        val url = StringBuilder()
            .append("http://landscape." + YoModel.getRootDomain() + "/l/")
            .append("2468")
            .append("/")
            .append("landscape")
            .append(".ywlj")
            .append(UniqueId.next()).toString()
        val dir = fragment.requireContext().cacheDir
        // A fresh UniqueId in the name keeps each download in its own file under the cache
        // directory.
        val file = File(dir, "downloaded_test_" + UniqueId.next() + ".file")
        val download = FileDownloader.download(url, file.absolutePath)

        // Success means download.error is null; the result is both logged and shown as a short
        // toast.
        download.onFinishSignal.add {
            val success = download.error == null
            val message = "downloadFinished: success=$success"
            Logger.printTagged("TestController", message)
            Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // Stored before start() so a call made while it runs hits the retry branch.
        downloadTask = download
        download.start()
    }

    fun runTest() {
        // The no-op post and the download run only when BuildFlags.debug is set. The "finished" log
        // line is written either way.
        if (BuildFlags.debug) {
            mainController.getThreadController().post(NoOpTask())
            startDownload()
        }
        Logger.info("TestController", "test: finished!")
    }

    fun onReportClick() {
        reportTestEvent()
    }

    private fun reportTestEvent() {
        // Sends a fixed event id through the analytics service from YoModel's services.
        val gaService = YoModel.instance().services().analytics();
        val eventId: String = "0f7fd7f0-863c-43f7-a685-708ebc9c19fa";
        gaService.trackEvent(eventId);
    }

    fun showGuide() {
        // The cast requires the guide controller to be a TutorialManager; any other type throws
        // ClassCastException.
        val tutorialManager = mainController.getGuideController() as TutorialManager
        val guide = NewLandscapesGuide(tutorialManager)
        // The guide's flags are all set before show() hands it to the tutorial manager.
        guide.visible = true
        guide.useDialog = true
        guide.newOnly = true
        tutorialManager.show(guide)
    }

    fun openApp() {
        fragment.landscapeCardController.openAppPage("com.yowindow.ocean", null)
    }

    fun openLandingLink() {
        val landingUrl = "http://landscape." + YoModel.getRootDomain() + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openUrl(landingUrl)
    }

    fun openScrollLanding() {
        val landscapeUrl = "http://landscape." + YoModel.getRootDomain() + "/l/2866"
        val args = Bundle()
        args.putString("extra_scroll_to_landscape", landscapeUrl)
        args.putBoolean("extra_scroll_to_middle", true)
        // onBeforeNativeWindowOpen() is called before the organizer opens.
        fragment.onBeforeNativeWindowOpen()
        fragment.landscapeOrganizerController.open(args)
    }

    private class WizardFinishListener : EventListener<Wizard.Result?> {
        override fun onEvent(result: Wizard.Result?) {
            // With a null result the safe call yields null and the message ends in "null".
            Logger.print("Wizard finished, result=" + result?.code())
        }
    }

    private class NoOpTask : Runnable {
        override fun run() {
        }
    }
}
