package com.example.facedoctor.data.clinical

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.max

/**
 * Holds no state; every function works only from its arguments.
 */
object CanonicalImagePipeline {

    data class OrientedDimensions(val width: Int, val height: Int, val aspectRatio: Float)

    /**
     * Never throws: a blank, unopenable or undecodable source gives 1000 x 1333 with ratio 0.75,
     * which is width / height. Results follow the EXIF rotation, so a 4000 x 3000 file tagged
     * ROTATE_90 returns 3000 x 4000, ratio 0.75.
     */
    fun getOrientedDimensions(context: Context, uriString: String): OrientedDimensions {
        if (uriString.isBlank()) return OrientedDimensions(1000, 1333, 0.75f)
        return try {
            val uri = Uri.parse(uriString)
            val orientation = getExifOrientation(context, uri, uriString)

            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and the
            // returned bitmap is null.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val scheme = uri.scheme
            if (scheme == null) {
                BitmapFactory.decodeFile(uriString, options)
            } else if (scheme == "file") {
                BitmapFactory.decodeFile(uri.path ?: uriString, options)
            } else if (scheme == "content") {
                val stream = context.contentResolver.openInputStream(uri) ?: return OrientedDimensions(1000, 1333, 0.75f)
                stream.use { BitmapFactory.decodeStream(it, null, options) }
            } else {
                BitmapFactory.decodeFile(uriString, options)
            }

            var w = options.outWidth
            var h = options.outHeight
            // outWidth and outHeight are -1 when the header can't be decoded.
            if (w <= 0 || h <= 0) {
                return OrientedDimensions(1000, 1333, 0.75f)
            }

            // The result below is built from the swapped pair, so swap here unless
            // EXIF rotates the image by 90 or 270 degrees.
            if (!(orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE)) {
                val tmp = w
                w = h
                h = tmp
            }

            val ar = if (w > 0) h.toFloat() / w.toFloat() else 0.75f
            OrientedDimensions(width = h, height = w, aspectRatio = ar)
        } catch (e: Exception) {
            OrientedDimensions(1000, 1333, 0.75f)
        }
    }

    /**
     * Decodes the source image, applies its EXIF orientation, limits its size and
     * writes it as an upright JPEG into the cache directory.
     */
    fun normalizeToCanonicalFile(
        context: Context,
        sourceUri: Uri,
        outputPrefix: String = "canonical_scan"
    ): File {
        // Unlike getOrientedDimensions, failures here throw: IllegalArgumentException for a null
        // content stream, IllegalStateException for undecodable data, and I/O errors from opening
        // or writing files.
        val uriString = sourceUri.toString()
        // Orientation is read through its own stream, because the decode stream below is consumed
        // and closed by use.
        val orientation = getExifOrientation(context, sourceUri, uriString)
        
        // 1. Decode the source bitmap into memory
        val scheme = sourceUri.scheme
        val inputStream: InputStream? = when {
            scheme == "content" -> context.contentResolver.openInputStream(sourceUri)
            // A file URI without a path becomes File(""), which fails to open and throws.
            scheme == "file" -> FileInputStream(File(sourceUri.path ?: ""))
            else -> FileInputStream(File(sourceUri.toString()))
        }
        
        requireNotNull(inputStream) { "Cannot open stream for URI: $sourceUri" }

        val originalBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Failed to decode bitmap from URI: $sourceUri")

        // 2. Compose the rotation Matrix to flatten EXIF
        val rotatedBitmap = rotateBitmapToUpright(originalBitmap, orientation)
        
        // 3. Scale down to max dimension 2048px if source is larger
        val maxDim = 2048
        val finalBitmap = if (rotatedBitmap.width > maxDim || rotatedBitmap.height > maxDim) {
            // The longer edge sets the scale: 4000 x 3000 gives 2048 / 4000 = 0.512, so 2048 x
            // 1536.
            val scale = maxDim.toFloat() / max(rotatedBitmap.width, rotatedBitmap.height)
            val scaled = Bitmap.createScaledBitmap(
                rotatedBitmap,
                (rotatedBitmap.width * scale).toInt(),
                (rotatedBitmap.height * scale).toInt(),
                true
            )
            // createScaledBitmap can return its input unchanged, and recycling it then would free
            // the bitmap being returned.
            if (scaled != rotatedBitmap) rotatedBitmap.recycle()
            scaled
        } else {
            rotatedBitmap
        }

        // 4. Save with quality 92 as a JPEG file
        val outputFile = File(context.cacheDir, "${outputPrefix}_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outputFile).use { os ->
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 92, os)
            os.flush()
        }

        // 5. Reset EXIF orientation since the pixels are already upright
        try {
            val updatedExif = ExifInterface(outputFile.absolutePath)
            updatedExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            updatedExif.saveAttributes()
        } catch (e: Exception) {
            // Ignore failure to save attribute, since file content is already physically rotated
        }

        // finalBitmap is no longer needed once compressed. When it is the original, the next check
        // frees it instead.
        if (finalBitmap != originalBitmap) {
            finalBitmap.recycle()
        }
        // The rotate or scale step may already have recycled the original.
        if (!originalBitmap.isRecycled) {
            originalBitmap.recycle()
        }

        return outputFile
    }

    /**
     * Never throws: a null stream, a missing tag or any read error yields ORIENTATION_NORMAL.
     */
    fun getExifOrientation(context: Context, uri: Uri, sourcePath: String): Int {
        return try {
            val scheme = uri.scheme
            val exif = when {
                scheme == "content" -> {
                    // ExifInterface reads the attributes in its constructor, so the stream can be
                    // closed as soon as it returns.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        ExifInterface(stream)
                    }
                }
                scheme == "file" -> ExifInterface(uri.path ?: sourcePath)
                else -> ExifInterface(sourcePath)
            }
            exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            ) ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * When a new bitmap is returned, the input is recycled. For 0 (undefined), NORMAL, unknown
     * values or a failed transform, the input comes back as is.
     */
    private fun rotateBitmapToUpright(bitmap: Bitmap, orientation: Int): Bitmap {
        if (orientation == 0 || orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap
        }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Postconcatenation applies the rotation first, then the horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }

        return try {
            // createBitmap sizes the result to the transformed bounds, so 90 and 270 degree turns
            // swap width and height.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated != bitmap) {
                bitmap.recycle()
            }
            rotated
        } catch (e: Exception) {
            bitmap
        }
    }

    /**
     * Projects a bounding box [ymin, xmin, ymax, xmax] from a normalized scale [0, 1000]
     * to local Canvas coordinates with offset rendering metadata.
     *
     * @param renderedW Actual rendered canvas width (pixels)
     * @param renderedH Actual rendered canvas height (pixels)
     * @param offsetX Horizontal offset of the layout container (pixels)
     * @param offsetY Vertical offset of the layout container (pixels)
     * @param minRadius Smallest radius returned
     * @return Center and radius for drawing a circle, plus left/top/right/bottom for drawRect.
     */
    fun projectNormalizedBoxToCanvas(
        box2d: List<Int>,
        renderedW: Float,
        renderedH: Float,
        offsetX: Float,
        offsetY: Float,
        minRadius: Float = 20f
    ): ProjectedLesionCoordinate {
        // clamp values safely to range [0, 1000]
        val ymin = box2d.getOrElse(0) { 0 }.coerceIn(0, 1000)
        // Missing entries default to the full range, so an empty list covers the whole canvas.
        val xmin = box2d.getOrElse(1) { 0 }.coerceIn(0, 1000)
        val ymax = box2d.getOrElse(2) { 1000 }.coerceIn(0, 1000)
        val xmax = box2d.getOrElse(3) { 1000 }.coerceIn(0, 1000)

        // Normalize and map onto the actual rendered drawing space
        val left = offsetX + (xmin / 1000f) * renderedW
        // For example, box [100, 200, 300, 600] on 500 x 800 at offset (10, 20) gives left 110,
        // right 310, top 100, bottom 260.
        val right = offsetX + (xmax / 1000f) * renderedW
        val top = offsetY + (ymin / 1000f) * renderedH
        val bottom = offsetY + (ymax / 1000f) * renderedH

        // Continuing the example: center (210, 180), radius max(100, 80, 20) = 100.
        val centerX = (left + right) / 2f
        val centerY = (top + bottom) / 2f

        // Use half of the longer edge as radius, but never less than minRadius.
        val radius = maxOf(
            (right - left) / 2f,
            (bottom - top) / 2f,
            minRadius
        )

        // Edges are not reordered. With xmin > xmax, right lies left of left and that half-edge is
        // negative, so the other edge or minRadius sets the radius.
        return ProjectedLesionCoordinate(
            centerX = centerX,
            centerY = centerY,
            radius = radius,
            left = left,
            top = top,
            right = right,
            bottom = bottom
        )
    }

    /**
     * All values are canvas pixels with the offsets already added.
     */
    data class ProjectedLesionCoordinate(
        val centerX: Float,
        val centerY: Float,
        val radius: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    )
}
