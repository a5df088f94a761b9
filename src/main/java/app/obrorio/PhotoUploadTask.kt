/*
 * Uploads one photo as a multipart form to the inference endpoint and turns the reply into a
 * PhotoMaskResult. doRun makes the HTTP call synchronously. An image content type yields mask
 * bytes, and a JSON one yields a parsed task status. On any failure the result stays null, which
 * ObroRioInferenceServerTask treats as an upload error, and exactly one InferenceStats error key
 * names the step that failed.
 */
package app.obrorio

import core.Clock
import http.ProgressRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import inference.InferenceTaskStatus
import inference.PhotoMaskResult
import core.Logger
import network.HttpClientProvider
import rs.lib.mp.task.ResultTask
import app.obrorio.ObroRioInferenceServerTask.Companion.TAG
import stats.InferenceStats
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

internal class PhotoUploadTask(private val photoBytes: ByteArray) : ResultTask<PhotoMaskResult?>() {
    private var result: PhotoMaskResult? = null

    override fun getResult(): PhotoMaskResult? = result

    override fun doRun() {
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg", photoBytes.toRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("k_blur", "1")
                .addFormDataPart("s_blur", "1")
                .build()
        // The host is the root domain with an ml. prefix, and the client id goes into the query
        // string.
        var url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask"
        var clientIdQuery = "cid=${YoServer.clientId}"
        // Shared with the listener below, so the recorded upload time runs from onUploadStarted to
        // onUploadFinished.
        var uploadStartTime = 0L
        val request = Request.Builder()
            .url("$url?$clientIdQuery")
            .post(ProgressRequestBody(body, object: ProgressRequestBody.Listener {
                override fun onUploadFinished() {
                    Logger.debug(TAG, "photo upload finished")
                    InferenceStats.addTime("photo upload", Clock.currentTimeMillis() - uploadStartTime)
                }

                override fun onUploadStarted() {
                    Logger.debug(TAG, "photo upload started: ${body.contentLength()} bytes ")
                    uploadStartTime = Clock.currentTimeMillis()
                }

                override fun onProgress(percent: Int) {
                }
            }))
            .build()
        try {
            val response = HttpClientProvider.getClient().newCall(request).execute()
            // Returns early so that only the HTTP error key is recorded, not the generic one at
            // the end.
            if (!response.isSuccessful) {
                InferenceStats.addError("photoUploadHttp")
                return
            }
            val maskBytes = response.body?.byteStream()?.let { it.readBytes() }
            val contentType = response.body?.contentType()?.toString() ?: ""
            // A null body, or a content type matching neither image nor json, leaves the result
            // null and falls through to the generic error below.
            if (maskBytes != null) {
                if (contentType.contains("image")) {
                    InferenceStats.addResponse(response)
                    val result = PhotoMaskResult()
                    result.maskBytes = maskBytes
                    setResult(result)
                } else if (contentType.contains("json")){
                    val jsonElement = rs.lib.mp.json.JsonUtil.parse(String(maskBytes, Charsets.UTF_8))
                    val status = InferenceTaskStatus.fromJson(jsonElement)
                    // A reply that parses but yields no status records its own key and skips the
                    // generic one.
                    if (status == null) {
                        InferenceStats.addError("photoUploadJsonParse")
                        return
                    }
                    val result = PhotoMaskResult()
                    result.status = status
                    setResult(result)
                }

            }
        } catch (e: Exception) {
            // Network failures and anything thrown while reading or parsing the reply end up here.
            Logger.logException(e)
            InferenceStats.addError("photoUploadIO")
            return
        }
        // Reached only when no early return fired, so this key marks replies with no body or with
        // an unexpected content type.
        if (getResult() == null) {
            InferenceStats.addError("photoUpload")
        }
    }

    fun setResult(result: PhotoMaskResult?) {
        this.result = result
    }
}
