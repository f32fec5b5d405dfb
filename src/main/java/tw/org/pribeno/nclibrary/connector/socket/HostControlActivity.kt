/*
 * Base activity that listens for broadcasts with ServerHostService.action for its whole lifetime,
 * registering in onCreate and unregistering in onDestroy, and hands each broadcast's message extra
 * to complexControl. A shared flag records whether an activity of this kind is in the foreground.
 */
package tw.org.pribeno.nclibrary.connector.socket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.connector.service.ServerHostService
import tw.org.pribeno.nclibrary.tool.DebugLog

abstract class HostControlActivity : AppCompatActivity() {
    val TAG: String = javaClass.simpleName
    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Each broadcast starts a new thread, so complexControl runs off the main thread and
            // calls may overlap.
            thread { complexControl(intent.getStringExtra("message")) }
        }
    }

    companion object {
        /**
         * Shared by all subclasses: set in onStart and onResume, cleared in onPause.
         */
        var appForeground = false
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        registerReceiver(controlReceiver, IntentFilter(ServerHostService.action))
    }

    protected override fun onResume() {
        super.onResume()
        appForeground = true
    }

    protected override fun onStart() {
        super.onStart()
        appForeground = true
    }

    protected override fun onPause() {
        super.onPause()
        appForeground = false
    }

    protected override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(controlReceiver)
    }

    open fun complexControl(controlEvents: String) {

    }
}
