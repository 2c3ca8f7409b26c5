package com.lanlero.campaign.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads photos into image views. The fetch and decode run off the main thread; a photo that
 * fails to load leaves the view as it is.
 */
object Images {
    fun load(scope: CoroutineScope, view: ImageView, url: String, width: Int) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { runCatching { fetch(url, width) }.getOrNull() }
                ?: return@launch
            view.setImageBitmap(bitmap)
        }
    }

    /** Decodes the image, halving its size while it stays at least [width] wide (when above 0). */
    private fun fetch(url: String, width: Int): Bitmap? {
        val bytes = URL(url).openStream().use { it.readBytes() }
        val options = BitmapFactory.Options()
        if (width > 0) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var sample = 1
            while (options.outWidth / (sample * 2) >= width) sample *= 2
            options.inSampleSize = sample
            options.inJustDecodeBounds = false
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
