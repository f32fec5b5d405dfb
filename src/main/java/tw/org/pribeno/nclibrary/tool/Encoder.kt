/*
 * Computes the MD5 digest of a string and renders it as lowercase hexadecimal text, returning an
 * empty string if MD5 is unavailable.
 */
package tw.org.pribeno.nclibrary.tool

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Encoder {
    companion object {

        fun md5(str: String): String {
            try {
                val encoder = MessageDigest.getInstance("MD5")
                // Kotlin's toByteArray uses UTF-8, so the digest covers the UTF-8 bytes of the
                // string.
                encoder.update(str.toByteArray())
                val digest = encoder.digest()

                val encodeBuilder = StringBuilder()
                for (b in digest) {
                    // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes 255 and
                    // "ff"; the loop pads single digits, so 10 gives "0a", and the 16-byte digest
                    // always yields 32 characters.
                    var s = Integer.toHexString(0xFF and b.toInt())
                    while (s.length < 2) {
                        s = "0$s"
                    }
                    encodeBuilder.append(s)
                }
                return encodeBuilder.toString()
            } catch (ex: NoSuchAlgorithmException) {
                ex.printStackTrace()
            }

            return ""
        }
    }
}
