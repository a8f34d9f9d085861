// Stand-in for ML Kit's barcode scanner (not to be had here): decodes with ZXing. process()
// completes its task with the ZXing results found (an empty list for none), or fails once closed.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

import tasks.PendingTask
import tasks.PendingTaskImpl

class BarcodeScanner {
    private var closed = false

    fun process(image: InputImage): PendingTask {
        val task = PendingTaskImpl()
        if (closed) {
            task.setException(IllegalStateException("BarcodeScanner is closed"))
            return task
        }
        // rotationDegrees is ignored here, unlike ML Kit, which uses the rotation to orient the
        // image before detecting.
        val bitmap = image.bitmap
        val source = if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        } else {
            val media = image.mediaImage!!
            val plane = media.planes[0]
            val bytes = ByteArray(plane.buffer.remaining())
            plane.buffer.duplicate().get(bytes)
            PlanarYUVLuminanceSource(bytes, plane.rowStride, media.height, 0, 0, media.width, media.height, false)
        }
        try {
            task.setResult(GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source))).toList())
        } catch (e: NotFoundException) {
            task.setResult(emptyList<Any>())
        }
        return task
    }

    fun close() {
        closed = true
    }
}

class ZoomSuggestionOptions {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
