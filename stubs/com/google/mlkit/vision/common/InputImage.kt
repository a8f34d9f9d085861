// Stand-in for ML Kit's InputImage (not to be had here): holds a bitmap or a camera image and
// its rotation for the BarcodeScanner stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(val bitmap: Bitmap?, val mediaImage: Image?, val rotationDegrees: Int) {
    companion object {
        /**
         * Any rotation is accepted here, unlike ML Kit, which rejects values other than 0, 90, 180
         * and 270.
         */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, rotationDegrees)

        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(null, image, rotationDegrees)
    }
}
