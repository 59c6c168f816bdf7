/*
 * Turns camera or gallery photos into Base64 JPEG strings. The camera path, openFileCapture, reads
 * the EXIF orientation, decodes with a sample size from ratio, rotates the image upright and
 * encodes it. The gallery path, openFileGallery, decodes from a content Uri, scales the image to
 * fit 512 pixels and encodes it. Both return an empty string when nothing could be decoded.
 * createFile makes the temporary file a camera can write into.
 */
package kr.co.obriria.ubioalpetamobile.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

object ImageUtil {

    fun scaleDown(realImage: Bitmap, maxImageSize: Float,
                         filter: Boolean): Bitmap? {
        // The smaller factor wins, so both sides fit. For example, 2000x1000 with a maximum of 512
        // gives 0.256 and a 512x256 result. Images already smaller than the maximum are scaled up.
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height
        )
        val width = Math.round(ratio * realImage.width)
        val height = Math.round(ratio * realImage.height)

        return Bitmap.createScaledBitmap(realImage, width,
            height, filter)
    }

    fun getBitMapFromUri(context: Context, imageUri: Uri): Bitmap? {
        var inputStream: InputStream? = null
        // A missing file is only logged, leaving inputStream null. use then passes null to
        // decodeStream, which returns null, and it closes any stream it was given.
        try {
            inputStream = context.contentResolver.openInputStream(imageUri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return inputStream.use { BitmapFactory.decodeStream(it) }
    }

    fun convertBitmapToString(bm: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 100 keeps the most JPEG detail, at the cost of a longer Base64 string.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val byteArrayImage = byteArrayOutputStream.toByteArray()

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT)
    }
    fun orientation(selectedImagePath: String): Bitmap? {

        var bitmap: Bitmap? = null
        var matrix: Matrix? = null
        try {
            val ei = ExifInterface(selectedImagePath)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Missing size tags default to 1, which makes ratio return 1, so the image decodes at
            // full size.
            val width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1)
            val height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1)
            // For example, 4000x3000 gives factors 7 and 5, so 5. BitmapFactory rounds the sample
            // size down to a power of two, 4, and decodes about 1000x750.
            val ratio = ratio(width,height,512)
            val options = BitmapFactory.Options()
            options.inSampleSize = ratio
            // An undecodable file makes the whole method return null.
            bitmap = BitmapFactory.decodeFile(selectedImagePath,options) ?: return null
            Log.d("ImageUtil", "$width------------$height")
            //Auto rotate base on orientation in camera;
            var angle = 0
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    angle = 90
                    Log.d("ImageUtil","90")
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    angle = 180
                    Log.d("ImageUtil","180")
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    angle = 270
                    Log.d("ImageUtil","270")
                }
                else -> {
                    angle = 0
                    Log.d("ImageUtil","0")
                }
            }

            // Only 90, 180 and 270 ever add a rotation, because the 0-degree branches post 0f,
            // which changes nothing. For 90 and for 270, the width checks together cover every
            // shape, so exactly one postRotate of that angle runs.
            matrix = Matrix()
            if(angle == 0){
                if(bitmap.width > bitmap.height){
                    matrix.postRotate(0f)

                }
            }
            if (angle == 0) {
                if(bitmap.width < bitmap.height){
                    matrix.postRotate(0f)

                }
            }
            if (angle == 90) {
                if (bitmap.width > bitmap.height) {
                    matrix.postRotate(90f)
                }
            }
            if (angle == 270) {
                if (bitmap.width > bitmap.height) {
                    matrix.postRotate(270f)

                }
            }
            if (angle == 90) {
                if(bitmap.width == bitmap.height){
                    matrix.postRotate(90f)

                }
            }
            if (angle == 0) {
                if (bitmap.width == bitmap.height){
                    matrix.postRotate(0f)
                }
            }
            if (angle == 180) {
                matrix.postRotate(180f)
            }
            if (angle == 270) {
                if (bitmap.width <= bitmap.height) {
                    matrix.postRotate(270f)
                }
            }
            if (angle == 90) {
                if (bitmap.width < bitmap.height) {
                    matrix.postRotate(90f)
                }
            }
            // For 90 or 270 degrees the resulting bitmap has its width and height swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: IOException) {
            Log.e("", "-- Error in setting image")
        } catch (oom: OutOfMemoryError) {
            Log.e("", "-- OOM Error in setting image")
        }

        return bitmap
    }

    /**
     * Integer division gives whole factors and the smaller one is kept, never below 1. For
     * example, 1500x1100 at 512 gives 2 and 2, so 2, while any side under 1024 yields 1.
     */
    fun ratio(width: Int, height: Int, maxImageSize: Int): Int {

        val widthratio = width / maxImageSize
        val heightratio = height / maxImageSize
        val min = Math.min(widthratio,heightratio)

        return if(min < 1) 1 else min
    }
    @Throws(IOException::class)
    fun createFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // getExternalFilesDir returns null when external storage is unavailable, and
        // createTempFile then uses the system temp directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters to the prefix, so calls within the same second
        // don't collide.
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

    }

    fun openFileCapture(mCurrentPhotoPath: String?): String {

        // A null or empty path, or an image that cannot be decoded, yields an empty string rather
        // than an exception.
        if (mCurrentPhotoPath != null && mCurrentPhotoPath.isNotEmpty()) {
            val f = File(mCurrentPhotoPath)
            val bitmap = orientation(f.path)
            if (bitmap != null) {
                return convertBitmapToString(bitmap)
            }
        }
        return ""
    }

    fun openFileGallery(context: Context, uri: Uri?): String {
        if (uri != null) {
            val bitmap = getBitMapFromUri(context, uri)
            if (bitmap != null) {
                // Gallery images skip EXIF rotation and are scaled without bilinear filtering so
                // the longer side is 512.
                val scaled = scaleDown(bitmap, 512f, false)
                if (scaled != null) {

                    return convertBitmapToString(scaled)
                }
            }
        }

        return ""

    }
}
