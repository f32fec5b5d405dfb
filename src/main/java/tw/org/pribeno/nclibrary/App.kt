/*
 * Replaces the serif typeface with a bundled font once, when the application process starts.
 */
package tw.org.pribeno.nclibrary

import android.app.Application

import tw.org.pribeno.nclibrary.tool.TypefaceUtil

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        TypefaceUtil.overrideFont(applicationContext, "SERIF", "fonts/ping_fang_tc_regular.ttc")
    }

    companion object {
        val TAG = App::class.java.simpleName
    }
}
