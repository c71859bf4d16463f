/*
 * Turns a raw ARGB pixel frame into QR text using ZXing, restricted to QR codes and read as UTF-8.
 * Each frame is tried first as it is and then inverted, and null comes back when neither attempt
 * decodes.
 */
package com.seltevik.hublink

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes an in-memory ARGB pixel array into a QR payload, independent of android.graphics.Bitmap.
 * Tries the frame as-is, then inverted.
 */
object QrImage {
    private val hints = mapOf<DecodeHintType, Any>(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    fun decode(width: Int, height: Int, argb: IntArray): String? {
        val base = RGBLuminanceSource(width, height, argb)
        // The inverted pass lets a light code printed on a dark background be read.
        for (src in listOf(base, base.invert())) {
            try {
                // The first attempt that decodes wins, and the three caught exceptions only move
                // on to the next attempt.
                return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src)), hints).text
            } catch (_: NotFoundException) {
            } catch (_: ChecksumException) {
            } catch (_: FormatException) {
            }
        }
        return null
    }
}
