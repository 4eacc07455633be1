package com.example.facedoctor.data.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.example.facedoctor.data.clinical.CanonicalImagePipeline
import java.io.ByteArrayOutputStream
import java.io.FileInputStream

/** Longest edge, in pixels, of the photo sent to the model and analysed on the device. */
private const val MAX_EDGE = 1280

/**
 * Reads a photo (content://, file:// or a plain path), turns it upright by its EXIF tag, scales its
 * longest edge down to [MAX_EDGE] and compresses it as JPEG. Returns the JPEG bytes with the bitmap
 * they were made from, or null when the photo cannot be read or decoded.
 */
fun DirectGeminiVisionService.loadAndCompressImage(context: Context, uriString: String): Pair<ByteArray, Bitmap>? {
    if (uriString.isBlank()) return null
    return try {
        val uri = Uri.parse(uriString)
        val raw = when (uri.scheme) {
            "content" -> context.contentResolver.openInputStream(uri)
            "file" -> FileInputStream(uri.path ?: uriString)
            else -> FileInputStream(uriString)
        }?.use { it.readBytes() } ?: return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Decode at the largest power-of-two reduction that still keeps the edge above MAX_EDGE.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null

        val degrees = when (CanonicalImagePipeline.getExifOrientation(context, uri, uriString)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val scale = minOf(1f, MAX_EDGE.toFloat() / maxOf(decoded.width, decoded.height))
        val upright = if (degrees == 0f && scale == 1f) decoded else {
            val matrix = Matrix().apply { postRotate(degrees); postScale(scale, scale) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { if (it !== decoded) decoded.recycle() }
        }
        val jpeg = ByteArrayOutputStream().use { out ->
            upright.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
        jpeg to upright
    } catch (e: Exception) {
        null
    }
}
