/*
 * Stand-in for the phone's speaker (a device part): tells Robolectric's ShadowMediaPlayer how long a
 * file plays, from its WAV header (data bytes over byte rate), so a started player completes once the
 * main looper has run past the file's duration. A file that is not a WAV gets no media info, and the
 * player refuses it.
 */
package com.seltevik.hublink.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Speaker {
  fun install() = ShadowMediaPlayer.setMediaInfoProvider { source ->
    // DataSource keeps the path it was made from in a private field.
    val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    val head = File(path).inputStream().use { it.readNBytes(44) }
    val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
    if (head.size < 44 || String(head, 0, 4) != "RIFF") null
    else ShadowMediaPlayer.MediaInfo((b.getInt(40) * 1000L / b.getInt(28)).toInt(), 0)
  }
}
