/*
 * Renders a text string as a QR code bitmap of the requested size, using ZXing to build the module
 * matrix and copying it pixel by pixel into an Android bitmap.
 */
package tw.org.pribeno.nclibrary.tool

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.EnumMap

class QRCodeGen(private val text: String, private val width: Int, private val height: Int) {
    fun gen(): Bitmap? {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        hints[EncodeHintType.MARGIN] = 0 // default = 4

        val writer = MultiFormatWriter()
        try {
            // Level L is the lowest error-correction level, which leaves the most capacity for the
            // text.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
            val result = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hints)

            // create black-white bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            for (y in 0 until height)
                for (x in 0 until width)
                    // Each true matrix cell becomes a black pixel and each false one white; a 300
                    // by 300 bitmap takes 90,000 setPixel calls.
                    bitmap.setPixel(x, y, if (result.get(x, y)) Color.BLACK else Color.WHITE)

            return bitmap

        } catch (e: WriterException) {
            e.printStackTrace()
        }

        // Null signals that ZXing rejected the input with a WriterException.
        return null
    }
}
