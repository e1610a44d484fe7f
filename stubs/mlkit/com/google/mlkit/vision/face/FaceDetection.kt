// Stand-in for Google ML Kit face detection (com.google.mlkit:face-detection, not served here):
// only the members PelacakPlugin calls. The work is handed on to OpenCV's frontal-face Haar cascade
// (org.bytedeco:opencv-platform).
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core.CV_8UC1
import org.bytedeco.opencv.global.opencv_imgproc.equalizeHist
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.RectVector
import org.bytedeco.opencv.opencv_core.Size
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier
import java.io.Closeable

/** One face found in a picture. */
class Face internal constructor()

class FaceDetectorOptions private constructor(val minFaceSize: Float) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }

    class Builder {
        private var minFaceSize = 0.1f

        /** The cascade is a fast detector: every mode runs it. */
        fun setPerformanceMode(mode: Int) = this

        /** The smallest face to find, as a proportion of the picture's width. */
        fun setMinFaceSize(proportion: Float) = apply { minFaceSize = proportion }

        fun build() = FaceDetectorOptions(minFaceSize)
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val cascade = CascadeClassifier(
        Loader.cacheResource(
            "/org/bytedeco/opencv/${Loader.getPlatform()}/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
        ).absolutePath
    )

    /** Finds the faces in [image]; the task fails when detection does. */
    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(temukan(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun temukan(image: InputImage): List<Face> {
        val bmp = image.bitmap
        val piksel = IntArray(bmp.width * bmp.height)
        bmp.getPixels(piksel, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val abu = ByteArray(piksel.size) { i ->
            val p = piksel[i]
            ((299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000).toByte()
        }
        val mat = Mat(bmp.height, bmp.width, CV_8UC1)
        mat.data().put(abu, 0, abu.size)
        equalizeHist(mat, mat)
        val terkecil = maxOf(1, (options.minFaceSize * bmp.width).toInt())
        val wajah = RectVector()
        cascade.detectMultiScale(mat, wajah, 1.1, 5, 0, Size(terkecil, terkecil), Size())
        return List(wajah.size().toInt()) { Face() }
    }

    override fun close() = cascade.close()
}
