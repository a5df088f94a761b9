/*
 * Asks the inference server, over HTTP, for one inference task's sky mask and turns the reply into
 * a PhotoMaskResult that getResult hands back. doRun builds a GET URL from the server scheme, the
 * model's root domain, the client id and the task id. It runs the call synchronously and sets
 * result according to the reply's content type. Most failure paths record an InferenceStats error
 * and leave result null.
 */
package app.obrorio

import app.obrorio.ObroRioInferenceServerTask.Companion.TAG
import core.Logger
import inference.InferenceTaskStatus
import inference.PhotoMaskResult
import inference.TaskParams
import network.HttpClientProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import rs.lib.mp.task.ResultTask
import stats.InferenceStats
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Asks the inference server for the mask of the task params name. The reply is the mask image,
 * or a JSON status when the mask is not ready yet; the result stays null on any failure.
 */
internal class DownloadMaskTask(private val params: TaskParams) : ResultTask<PhotoMaskResult?>() {
    private var result: PhotoMaskResult? = null

    override fun getResult(): PhotoMaskResult? = result

    override fun doRun() {
        val url = (YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask_result").toHttpUrl()
            .newBuilder()
            .addQueryParameter("cid", YoServer.clientId)
            .addQueryParameter("task_id", params.taskId)
            .build()
        val request = Request.Builder().url(url).get().build()
        try {
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    InferenceStats.addError("maskDownloadHttp")
                    // Because use is inline, this return leaves doRun itself, so the null check at
                    // the end is skipped and only this error is recorded.
                    return
                }
                // A missing body also leaves doRun, with no error recorded.
                val body = response.body ?: return
                val bytes = body.bytes()
                // A missing content type becomes an empty string, which matches neither branch, so
                // the final check records maskDownload.
                val contentType = body.contentType()?.toString() ?: ""
                if (contentType.contains("image")) {
                    InferenceStats.addResponse(response)
                    result = PhotoMaskResult().also { it.maskBytes = bytes }
                } else if (contentType.contains("json")) {
                    // A parsed status tells the caller the mask is not ready; it reads
                    // result.status instead of maskBytes.
                    val status = InferenceTaskStatus.fromJson(rs.lib.mp.json.JsonUtil.parse(String(bytes, Charsets.UTF_8)))
                    if (status == null) {
                        InferenceStats.addError("maskDownloadJsonParse")
                        return
                    }
                    result = PhotoMaskResult().also { it.status = status }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
            InferenceStats.addError("maskDownloadIO")
            return
        }
        // Reached with a null result only when a successful reply was neither image nor JSON.
        if (result == null) {
            Logger.debug(TAG, "mask download gave no result")
            InferenceStats.addError("maskDownload")
        }
    }
}
