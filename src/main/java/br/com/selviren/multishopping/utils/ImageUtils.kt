/*
 * Encodes bitmaps as Base64 JPEG text and loads a URI as a bitmap that is downsampled toward a
 * size cap and rotated upright from its EXIF orientation. Loading opens the URI three times in
 * order: bounds only, then the sampled decode, then the EXIF tags. Rotation recycles the decoded
 * bitmap, so only the returned one is valid.
 */
package br.com.selviren.multishopping.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * JPEG quality on the 0 to 100 scale; 100 keeps the most detail and gives the largest output.
 */
private const val DEFAULT_JPEG_COMPRESSION = 100
private const val DEFAULT_MAX_HEIGHT = 1024
private const val DEFAULT_MAX_WIDTH = 1024

class ImageUtils {

    companion object {

        /**
         * Decodes the whole file at full size with no sampling or rotation; the path must hold a
         * decodable image because the result is typed non-null.
         */
        fun encodeToBase64(absolutePath: String): String {
            val bitmap: Bitmap = BitmapFactory.decodeFile(absolutePath)
            return encodeToBase64(bitmap)
        }

        fun encodeToBase64(bitmap: Bitmap, compressionFactor: Int = DEFAULT_JPEG_COMPRESSION): String {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionFactor, stream)
            val bytes: ByteArray = stream.toByteArray()
            // NO_WRAP keeps the output on one line with no inserted line breaks.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        fun handleSamplingAndRotationBitmap(
            context: Context, selectedImage: Uri,
            maxHeight: Int = DEFAULT_MAX_HEIGHT,
            maxWidth: Int = DEFAULT_MAX_WIDTH
        ): Bitmap {
            val options = BitmapFactory.Options()
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true
            var stream = context.contentResolver.openInputStream(selectedImage)
            BitmapFactory.decodeStream(stream, null, options)
            stream?.close()
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
            options.inJustDecodeBounds = false
            // The first pass consumed the stream, so a new one is opened; inJustDecodeBounds was
            // reset just above, otherwise this decode would again return no bitmap.
            stream= context.contentResolver.openInputStream(selectedImage)
            val img = BitmapFactory.decodeStream(stream, null, options)
            stream?.close()
            return rotateImageIfNeeded(context, img, selectedImage)
        }

        // Grows the sample size until the decoded image has at most twice the requested pixel count
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val heightRatio = (height.toFloat() / reqHeight).roundToInt()
                val widthRatio = (width.toFloat() / reqWidth).roundToInt()
                // Example: an 8000x1000 image with 1024 limits gives ratios 1 and 8, and the
                // smaller, 1, is kept; the loop then raises it to 2, since 8,000,000 pixels exceed
                // the cap of 2,097,152 but 8,000,000/4 does not.
                inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
                val totalPixels: Float = (width * height).toFloat()
                val totalReqPixelsCap: Float = (reqWidth * reqHeight * 2).toFloat()
                while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                    inSampleSize++
                }
            }
            return inSampleSize
        }

        // Rotates the bitmap according to the EXIF orientation of the source image
        private fun rotateImageIfNeeded(context: Context, img: Bitmap?, selectedImage: Uri): Bitmap {
            val stream = context.contentResolver.openInputStream(selectedImage)
            val ei: ExifInterface?
            // Only a file: URI has a path to read from; a content: URI is read through its stream.
            ei = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || selectedImage.scheme != ContentResolver.SCHEME_FILE) ExifInterface(stream!!) else ExifInterface(selectedImage.path!!)
            stream?.close()
            // A missing orientation tag reads as NORMAL; that and the flip orientations reach else
            // and come back unrotated.
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img!!, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img!!, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img!!, 270)
                else -> img!!
            }
        }

        private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat())
            // filter=true smooths the rotated pixels; for 90 and 270 degrees the result has width
            // and height swapped.
            val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            img.recycle()
            return rotatedImg
        }
    }
}
