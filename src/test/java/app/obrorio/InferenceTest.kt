/*
 * Tests the sky mask inference task against a local SkyMaskServer. The task sends a small photo,
 * waits on the server's status replies and reads back a mask image. It fails with distinct error
 * ids for a reported inference failure, an HTTP error, a wrong mask type and too many waits. setUp
 * points YoModel.rootDomain at the server over http and shortens the server's wait to 100, and
 * tearDown restores the domain read when the test instance was made.
 */
package app.obrorio

import inference.SkyMaskServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.waitFor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class InferenceTest {
    private val server = SkyMaskServer()
    /**
     * Read once when the test instance is made, before setUp changes it, so tearDown can put the
     * value back.
     */
    private val domain = YoModel.rootDomain

    @Before
    fun setUp() {
        server.start()
        server.waitMillis = 100
        YoModel.rootDomain = server.rootDomain()
        YoModel.inferenceScheme = "http"
    }

    @After
    fun tearDown() {
        server.stop()
        YoModel.rootDomain = domain
    }

    /** An 8x6 photo: three rows of blue sky over three rows of dark ground. */
    private fun photo(): ByteArray {
        val image = BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB)
        // Rows 0 to 2 get the light color and rows 3 to 5 the dark one, so the expected mask is
        // 255 in the top half and 0 below.
        for (x in 0 until 8) for (y in 0 until 6) image.setRGB(x, y, if (y < 3) 0x4080ff else 0x204010)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun infer(statusReplies: Int = 0): ObroRioInferenceServerTask {
        server.statusReplies = statusReplies
        val task = ObroRioInferenceServerTask(photo())
        task.start()
        // Blocks until the task reports finished, so isSuccess, error and maskBytes are final when
        // read.
        waitFor { task.isFinished }
        return task
    }

    @Test
    fun skyMaskInference() {
        val task = infer(2)
        assertTrue(task.isSuccess)
        val mask = ImageIO.read(ByteArrayInputStream(task.maskBytes)).raster
        // Samples two corners of each half: (0,0) and (7,2) in the sky, (0,3) and (7,5) in the
        // ground.
        assertEquals(listOf(255, 255, 0, 0), listOf(mask.getSample(0, 0, 0), mask.getSample(7, 2, 0), mask.getSample(0, 3, 0), mask.getSample(7, 5, 0)))
        // One request more than the status replies: 2 replies give 3 requests.
        assertEquals(3, server.requestCount.get())
        assertEquals(YoServer.clientId, server.lastClientId)
    }

    @Test
    fun fiveWaitsAtMost() {
        assertTrue(infer(6).isSuccess)
        val task = infer(7)
        assertEquals("maskDownloadError", task.error.id)
        assertNull(task.maskBytes)
        // requestCount is not reset between the two tasks, so 14 covers both runs together.
        assertEquals(14, server.requestCount.get())
    }

    @Test
    fun failuresEndWithTheirErrors() {
        server.failure = "no sky found"
        val failed = infer()
        assertEquals(listOf("inferenceError", "no sky found"), listOf(failed.error.id, failed.error.message))
        server.failure = null
        server.httpErrorCode = 500
        // Without status replies, both an HTTP 500 and a text/plain mask end with the generic
        // "error" id; with one status reply, the same bad mask gives maskDownloadError.
        assertEquals("error", infer().error.id)
        server.httpErrorCode = 0
        server.maskType = "text/plain"
        assertEquals("error", infer().error.id)
        assertEquals("maskDownloadError", infer(1).error.id)
    }
}
