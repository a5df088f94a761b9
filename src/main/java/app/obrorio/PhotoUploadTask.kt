package app.obrorio

import base.Clock
import http.ProgressRequestBody
import i4.b0_2
import i4.c0_2
import i4.x_2
import i4.y_2
import inference.InferenceTaskStatus
import inference.PhotoMaskResult
import logging.Logger
import network.HttpClientProvider
import r3.d_2
import rs.lib.mp.task.ResultTask
import app.obrorio.ObroRioInferenceServerTask.Companion.TAG
import stats.InferenceStats
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Leaves the result null on any failure; the parent treats null as an upload error.
 */
internal class PhotoUploadTask(private val photoBytes: ByteArray) : ResultTask<PhotoMaskResult?>() {
    private var result: PhotoMaskResult? = null

    override fun getResult(): PhotoMaskResult? = result

    override fun doRun() {
        val body = y_2.a_2()
                .f(y_2.k)
                .b("file", "photo.jpg", c0_2.a.e(x_2.g.b("image/jpeg"), photoBytes))
                .a("k_blur", "1")
                .a("s_blur", "1")
                .e()
        // Host is built from the configured root domain under the "ml." subdomain.
        var url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask"
        var clientIdQuery = "cid=${YoServer.clientId}"
        // Written by onUploadStarted and read by onUploadFinished to time the transfer.
        var uploadStartTime = 0L
        val request = b0_2.a_2()
            .l("$url?$clientIdQuery")
            .h(ProgressRequestBody(body, object: ProgressRequestBody.Listener {
                override fun onUploadFinished() {
                    Logger.debug(TAG, "photo upload finished")
                    InferenceStats.addTime("photo upload", Clock.currentTimeMillis() - uploadStartTime)
                }

                override fun onUploadStarted() {
                    Logger.debug(TAG, "photo upload started: ${body.a()} bytes ")
                    uploadStartTime = Clock.currentTimeMillis()
                }

                override fun onProgress(i: Int) {
                }
            }))
            .b()
        try {
            val response = HttpClientProvider.getClient().b(request).execute()
            // A non-success HTTP status records an error and returns, so the final null check adds
            // no second error.
            if (!response.W()) {
                InferenceStats.addError("photoUploadHttp")
                return
            }
            val maskBytes = response.a()?.a()?.let { h3.a_2.c(it) }
            val contentType = response.a()?.r()?.toString() ?: ""
            if (maskBytes != null) {
                // The response body is either the mask image or a JSON status; the content type
                // decides which.
                if (contentType.contains("image")) {
                    InferenceStats.addResponse(response)
                    val result = PhotoMaskResult()
                    result.maskBytes = maskBytes
                    setResult(result)
                } else if (contentType.contains("json")){
                    // The body bytes are decoded as text before being parsed as a JSON task
                    // status.
                    val jsonElement = rs.lib.mp.json.JsonUtil.parse(String(maskBytes, d_2.b))
                    val status = InferenceTaskStatus.fromJson(jsonElement)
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
            Logger.logException(e)
            InferenceStats.addError("photoUploadIO")
            return
        }
        // Covers successful responses whose content type is neither image nor JSON, or whose body
        // is missing.
        if (getResult() == null) {
            InferenceStats.addError("photoUpload")
        }
    }

    fun setResult(result: PhotoMaskResult?) {
        this.result = result
    }
}
