/*
 * Stand-in for the phone's gallery app (a device part): answers the picker intent the module started
 * with startActivityForResult, as the system would, through the host's OnActivityResult: a picked
 * picture comes back as a file:// URI to a PNG, a cancelled pick as RESULT_CANCELED. Its pictures are
 * drawn here: a QR code of the given text (ZXing), or a blank picture.
 */
package com.seltevik.hublink.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import expo.modules.kotlin.ModuleHost
import java.io.File
import org.robolectric.Shadows.shadowOf

class Gallery(private val activity: Activity, private val host: ModuleHost) {
  /** Picks a PNG holding a QR code of [qrText], or a blank picture when it is null. */
  fun pick(qrText: String?) {
    val m = qrText?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
    val pixels = IntArray(300 * 300) { if (m != null && m[it % 300, it / 300]) Color.BLACK else Color.WHITE }
    val f = File(activity.cacheDir, "picked.png")
    f.outputStream().use { Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
  }

  fun cancel() = answer(Activity.RESULT_CANCELED, null)

  private fun answer(result: Int, data: Intent?) {
    val started = shadowOf(activity).nextStartedActivityForResult ?: error("no pick pending")
    check(started.intent.action == Intent.ACTION_GET_CONTENT)
    host.activityResult(started.requestCode, result, data)
  }
}
