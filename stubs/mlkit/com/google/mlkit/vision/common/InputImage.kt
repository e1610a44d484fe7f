// Stand-in for Google ML Kit's InputImage (com.google.mlkit:face-detection, not served here):
// only the members PelacakPlugin calls. See stubs/mlkit/com/google/mlkit/vision/face/FaceDetection.kt.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

/** A picture handed to a detector, turned upright by its rotation. */
class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            if (rotationDegrees == 0) InputImage(bitmap)
            else InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true))
    }
}
