/*
 * Stand-in for the camera device under Robolectric: a back camera added to ShadowCameraManager, and
 * the shadows below for what Robolectric leaves without a device behind it (the preview's surface,
 * the session's frames and results, a frame's JPEG plane). CameraX and CaptureActivity run for real.
 */
package com.pribevik.erx

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

/** The preview's SurfaceView, whose holder hands out a real Surface. */
@Implements(SurfaceView::class)
class ShadowPreviewSurfaceView : ShadowSurfaceView() {
    /**
     * Extends FakeSurfaceHolder so the test can cast the holder back and fire surfaceCreated and
     * emitSurfaceChanged itself.
     */
    private val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        // Lazy, so one Surface backed by a SurfaceTexture is built on the first request and the
        // same one is returned on every later call.
        private val previewSurface by lazy { Surface(SurfaceTexture(false)) }
        override fun getSurface() = previewSurface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/** The session: each request is answered with a result; a still one first posts a frame to the image reader it targets. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowShootingSession : ShadowCameraCaptureSessionImpl() {
    /**
     * The real session is what the capture callbacks receive as their session argument.
     */
    @RealObject
    private lateinit var session: CameraCaptureSession
    /**
     * Counts still requests across every burst of this session. The preview's repeating request
     * uses timestamp 0 and does not advance it.
     */
    private var frames = 0L

    /**
     * The builder sets only the sensor timestamp, so the request is written into the hidden
     * mRequest field by reflection, letting result.getRequest() return the request being answered.
     * Both callbacks are posted together on the caller's executor, started before completed.
     */
    private fun answer(request: CaptureRequest, timestamp: Long, executor: Executor, callback: CameraCaptureSession.CaptureCallback) {
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build()
        ReflectionHelpers.setField(result, "mRequest", request)
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, timestamp)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        // The repeating preview request is answered once, at timestamp 0, and a fixed sequence id
        // of 1 is returned.
        answer(request, 0L, executor, callback)
        return 1
    }

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        // Requests are answered in order, each with its own frame posted before its result.
        for (request in requests) {
            // the image reader's surface stamps its n-th frame with n, and the result must carry the same stamp
            request.targets.filter { it.javaClass != Surface::class.java }.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
            // Pre-increment: the first still gets stamp 1 and the second gets 2, so no result
            // reuses the preview's 0.
            answer(request, ++frames, executor, callback)
        }
        return 1
    }
}

/** A frame the camera delivers: one JPEG plane holding a grey picture encoded by the JDK. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowJpegImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
        // A blank RGB picture with the frame's width and height, written as JPEG by ImageIO. The
        // plane-count, format and usage arguments are ignored.
        val picture = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        // SurfacePlane is a private inner class, so it is looked up by name and its four-argument
        // constructor is opened by reflection, taking the enclosing image, a row stride and pixel
        // stride of 0, and the JPEG bytes. single throws unless exactly one such constructor
        // exists.
        val plane = planeClass.declaredConstructors.single { it.parameterCount == 4 }.apply { isAccessible = true }
            .newInstance(image, 0, 0, ByteBuffer.wrap(jpeg))
        @Suppress("UNCHECKED_CAST")
        return (java.lang.reflect.Array.newInstance(planeClass, 1) as Array<Any?>).also { it[0] = plane }
    }
}

/**
 * The three shadows apply to every test in this class. The camera must be added before
 * MainActivity starts CaptureActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewSurfaceView::class, ShadowShootingSession::class, ShadowJpegImage::class])
class CaptureTest {

    /**
     * Registers one back-facing camera with id "0", a LIMITED hardware level, only the
     * backward-compatible capability and a sensor orientation of 90.
     */
    private fun addBackCamera() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            val map = StreamConfigurationMapBuilder.newBuilder()
            // the HAL's formats: 0x21 BLOB (JPEG), 0x22 implementation-defined (preview), 0x23 YUV_420_888
            for (size in listOf(Size(640, 480), Size(320, 240))) for (format in listOf(0x21, 0x22, 0x23)) map.addOutputSize(format, size)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(manager).addCamera("0", chars)
    }

    /**
     * Depth-first search of the view tree. The test pumps until PreviewView holds a SurfaceView
     * before using the result.
     */
    private fun surfaceViews(v: View): List<SurfaceView> =
        if (v is SurfaceView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { surfaceViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun shutterReturnsThePhotoPathAndCancelReturnsNothing() {
        addBackCamera()
        val page = Page()
        // With the permission already granted, withPermission runs the capture job at once and no
        // dialog is launched.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        /** Opens CaptureActivity from the page, lets [use] press its views, and hands its result back to MainActivity. */
        fun capture(use: (CaptureActivity) -> Unit): Pair<Activity, JSONObject> {
            lateinit var camera: CaptureActivity
            val answer = page.takePhoto { intent ->
                camera = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()
                use(camera)
                // Waits until the activity finishes, so the result code and intent are set before
                // they are read and handed to MainActivity.
                page.pump { camera.isFinishing }
                shadowOf(camera).resultCode to shadowOf(camera).resultIntent
            }
            return camera to answer
        }

        val (shot, ocr) = capture { camera ->
            page.pump { surfaceViews(camera.findViewById(R.id.previewView)).isNotEmpty() }
            val holder = surfaceViews(camera.findViewById(R.id.previewView)).single().holder as ShadowSurfaceView.FakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240)
            camera.findViewById<View>(R.id.btnShutter).performClick()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(shot).resultCode)
        // The !! relies on a RESULT_OK result always carrying the path extra.
        val photo = File(shadowOf(shot).resultIntent.getStringExtra(CaptureActivity.EXTRA_RESULT_PATH)!!)
        // The photo is written into the capture activity's cache directory.
        assertEquals(shot.cacheDir, photo.parentFile)
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the file holds the JPEG
        // plane's bytes.
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })
        // The blank frame still decodes and is read, so the page gets an ocr event rather than an
        // error.
        assertEquals("ocr", ocr.getString("type"))

        // Cancel is pressed without touching the camera. RESULT_CANCELED with no intent makes
        // captureLauncher send a cancel event.
        val (cancelled, answer) = capture { it.findViewById<View>(R.id.btnCancel).performClick() }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertNull(shadowOf(cancelled).resultIntent)
        assertEquals("cancel", answer.getString("type"))
    }
}
