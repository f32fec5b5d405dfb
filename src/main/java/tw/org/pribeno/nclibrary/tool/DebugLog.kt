/*
 * Gates Android logging behind the build type: each of the five methods forwards its tag and
 * message to the matching android.util.Log level only when the build is a debug build, so release
 * builds emit nothing.
 */
package tw.org.pribeno.nclibrary.tool

import android.util.Log

import tw.org.pribeno.nclibrary.BuildConfig

class DebugLog {
    companion object {
        private val isDebug: Boolean = BuildConfig.DEBUG

        fun v(tag: String?, message: String) {
            if (isDebug)
                Log.v(tag, message)
        }

        fun i(tag: String?, message: String) {
            if (isDebug)
                Log.i(tag, message)
        }

        fun d(tag: String?, message: String) {
            if (isDebug)
                Log.d(tag, message)
        }

        fun w(tag: String?, message: String) {
            if (isDebug)
                Log.w(tag, message)
        }

        fun e(tag: String?, message: String) {
            if (isDebug)
                Log.e(tag, message)
        }
    }
}
