package inference

/**
 * A reply of the inference server: the mask image, or a status when the mask is not ready.
 */
class PhotoMaskResult {
    /**
     * Either field may be null. toString shows only the mask's byte size.
     */
    var maskBytes: ByteArray? = null
    var status: InferenceTaskStatus? = null

    override fun toString(): String {
        return "PhotoMaskResult(maskBytes=${maskBytes?.size}, status=$status)"
    }
}
