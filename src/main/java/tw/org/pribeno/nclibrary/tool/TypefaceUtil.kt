/*
 * Replaces one of Typeface's static font fields, chosen by name through reflection, with a font
 * loaded from the app's assets.
 */
package tw.org.pribeno.nclibrary.tool

import android.content.Context
import android.graphics.Typeface

class TypefaceUtil {
    companion object {
        fun overrideFont(context: Context, defaultFontNameToOverride: String, customFontFileNameInAssets: String) {
            try {
                val customFontTypeface = Typeface.createFromAsset(context.assets, customFontFileNameInAssets)
                val defaultFontTypefaceField = Typeface::class.java.getDeclaredField(defaultFontNameToOverride)
                defaultFontTypefaceField.isAccessible = true
                // A null receiver sets the static field; any failure, such as a missing asset or
                // field name, is swallowed and leaves the fonts unchanged.
                defaultFontTypefaceField.set(null, customFontTypeface)

            } catch (e: Exception) {
            }

        }
    }
}
