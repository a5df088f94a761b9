/*
 * Fetches a mask image from a server inference job, either by uploading photo bytes or by polling
 * with known task parameters, and exposes the outcome through maskBytes and status. doInit chooses
 * the starting path. Each child task reports back through its onFinishSignal listener, which then
 * stores the mask, fails the task, or schedules a DelayTask followed by another download. status
 * must hold params before any download is submitted, and requestCount limits how many status
 * replies from downloads are accepted. Elapsed time, waits and errors are reported to
 * InferenceStats along the way.
 */
package app.obrorio

import core.Clock
import inference.InferenceTaskStatus
import inference.PhotoMaskResult
import inference.TaskParams
import core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import stats.InferenceStats

/**
 * Obtains a sky mask from the inference server, either by uploading a photo
 * or by polling an already known server task.
 */
class ObroRioInferenceServerTask : CompositeTask {
    /**
     * Set only when an upload or download reply carries mask bytes; it stays null on every error
     * path.
     */
    var maskBytes: ByteArray? = null
        private set
    /**
     * Holds the latest non-failed server status; its params feed each download request, so it must
     * be set before submitDownloadMaskTask runs.
     */
    var status: InferenceTaskStatus? = null
        private set
    private var startTime: Long = 0
    private var maskFailed = false
    /**
     * Counts only status replies from downloads; the reply to the photo upload does not increment
     * it.
     */
    private var requestCount = 0
    private var waitTask: Task? = null
    /**
     * The finish listener reads the result through this field rather than a local, so it sees
     * whichever download task was submitted last.
     */
    private var downloadTask: ResultTask<PhotoMaskResult?>? = null

    private val photoBytes: ByteArray?

    private val taskParams: TaskParams?


    constructor() {
        this.photoBytes = null
        this.taskParams = null
    }

    constructor(photoBytes: ByteArray) {
        this.photoBytes = photoBytes
        this.taskParams = null
    }

    constructor(taskParams: TaskParams) {
        this.photoBytes = null
        this.taskParams = taskParams
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The total runs from the time recorded in doInit to now, so it includes uploads, waits
        // and downloads.
        InferenceStats.addTime("total", Clock.currentTimeMillis() - startTime)
    }

    private fun handleDownloadMaskResult(result: PhotoMaskResult?) {
        if (isCancelled) return
        Logger.debug(TAG, "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
            return
        }

        // A status reply takes precedence over mask bytes if both are present, whereas the upload
        // path checks for the mask first.
        val status = result.status
        if (status != null) {
            requestCount += 1
            handleTaskStatus(status)
            return
        }

        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            this.maskBytes = maskBytes
            return
        }

        errorFinishThreadSafe(RsError("maskDownloadError", null, null))

    }

    /**
     * Handle the result of task inference server by submitting a wait task and then try to download the mask.
     */
    private fun handleTaskStatus(status: InferenceTaskStatus) {
        Logger.debug(TAG, "handleTaskStatus: status=$status, requestCount=$requestCount")

        if ("failed" == status.state) {
            errorFinishThreadSafe(RsError("inferenceError", status.errorMessage, null))
            return
        }

        // Because handleDownloadMaskResult increments requestCount first, the sixth status reply
        // from a download gives requestCount 6 and fails the task instead of waiting again.
        if (requestCount > 5) {
            InferenceStats.addError("coupons_" + 5)
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
            return
        }
        this.status = status
        InferenceStats.addWait(status.waitMillis)
        submitWaitTask(status.waitMillis)
    }

    private fun handleUploadPhotoResult(result: PhotoMaskResult) {
        Logger.debug(TAG, "handleUploadPhotoResult: $result")

        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            this.maskBytes = maskBytes
            return
        }

        if (isCancelled) return

        // An upload reply with neither mask nor status ends here, with no error and no further
        // child task.
        val status = result.status ?: return
        if ("failed" == status.state) {
            errorFinishThreadSafe(RsError("inferenceError", status.errorMessage, null))
            return
        }
        this.status = status

        InferenceStats.addWait(status.waitMillis)
        submitWaitTask(status.waitMillis)
    }

    private fun onUploadPhotoError() {
        Logger.debug(TAG, "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error", null, null))
    }

    private fun onWaitTaskFinish() {
        Logger.debug(TAG, "onWaitTaskFinish")
        if (isCancelled) return
        if (maskFailed) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
            return
        }
        submitDownloadMaskTask()
    }

    override fun doInit() {
        startTime = Clock.currentTimeMillis()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams != null) {
            // Seeds status so that submitDownloadMaskTask can read the params; polling starts at
            // once, with no initial wait.
            status = InferenceTaskStatus(1, taskParams, null,  null)
            submitDownloadMaskTask()
        } else {
            // Reached only through the no-argument constructor.
            throw Error("Not implemented")
        }
    }

    private fun submitDownloadMaskTask() {
        Logger.debug(TAG, "submitDownloadMaskTask")
        // Throws if no status with params has been stored, which the upload path and the
        // taskParams path both ensure beforehand.
        val params = checkNotNull(status?.params)
        downloadTask = DownloadMaskTask(params)
        downloadTask!!.onFinishSignal.add { handleDownloadMaskResult(checkNotNull(downloadTask).getResult()) }
        this.add(downloadTask!!, true)
    }

    private fun submitUploadPhotoTask() {
        Logger.debug(TAG, "submitUploadPhotoTask:")
        val photoBytes = checkNotNull(this.photoBytes)
        val task = PhotoUploadTask(photoBytes)
        task.onFinishSignal.add {
            val result = task.getResult()
            if (result == null) onUploadPhotoError() else handleUploadPhotoResult(result)
        }
        this.add(task, true)
    }

    private fun submitWaitTask(millis: Long) {
        Logger.debug(TAG, "submitWaitTask: $millis (${millis / 1000} sec)")
        InferenceStats.addTime("wait", millis)
        // The delay is capped at 60 s, while the stats above record the full value: a waitMillis
        // of 90000 waits 60000 ms but logs 90000.
        val task: Task = DelayTask(millis.coerceAtMost(60000L))
        task.onFinishSignal.add { onWaitTaskFinish() }
        waitTask = task
        this.add(task)
    }

    companion object {
        internal const val TAG = "ObroRioInferenceServerTask"
    }
}
