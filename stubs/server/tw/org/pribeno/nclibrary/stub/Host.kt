// Stand-in for the Android device that hosts the app under Robolectric, doing the host's part and
// no more: it starts the API stub and points the app's API and DRM settings at it, creates
// ServerHostService and hands its binder to bindService as the system would, registers media info
// for the stub's videos, creates the surfaces that a display would, runs the main looper, and is
// out of touch mode as a TV box is.
// KeyInjection beside it delivers the keys that the app injects.
package tw.org.pribeno.nclibrary.stub

import android.app.Instrumentation
import android.content.ComponentName
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import java.io.File
import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.connector.service.ServerHostService

object Host {

    val api: ApiStub by lazy {
        ApiStub(File("stubs/server/catalogue.json")).start().also {
            System.setProperty("nclibrary.api", it.apiUrl)
            System.setProperty("nclibrary.drm", it.drmUrl)
        }
    }

    private var service: ServiceController<ServerHostService>? = null
    private val createdSurfaces = mutableSetOf<SurfaceHolder>()

    /**
     * Starts Main as the launcher does, with the remote-control service bound.
     */
    fun start(): ActivityController<Main> {
        api.videoUrls().forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(60000, 0))
        }
        val app = RuntimeEnvironment.getApplication()
        Instrumentation().setInTouchMode(false)
        service = Robolectric.buildService(ServerHostService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ServerHostService::class.java), it.get().onBind(null))
        }
        createdSurfaces.clear()
        return Robolectric.buildActivity(Main::class.java).setup()
    }

    /**
     * Runs the main looper for step milliseconds of its clock, after sleeping them in real time
     * when realTime is set.
     */
    fun idle(main: Main, step: Long = 50, realTime: Boolean = false) {
        Thread.sleep(if (realTime) step else 5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        createSurfaces(main.window.decorView)
    }

    fun waitUntil(main: Main, timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            idle(main)
        }
    }

    fun stop(controller: ActivityController<Main>) {
        repeat(20) { idle(controller.get()) }
        controller.pause().stop().destroy()
        service?.destroy()
        Thread.sleep(100)
    }

    private fun createSurfaces(view: View) {
        if (view is SurfaceView && view.isAttachedToWindow) {
            val holder = shadowOf(view).fakeSurfaceHolder
            if (createdSurfaces.add(holder)) holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { createSurfaces(view.getChildAt(it)) }
    }
}
