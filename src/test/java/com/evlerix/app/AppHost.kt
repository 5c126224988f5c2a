package com.evlerix.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.playback.PlaybackManager
import com.evlerix.app.playback.PlaybackService
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the Android host does for the app under Robolectric, and no more. */
object AppHost {
    const val BACKEND = "http://127.0.0.1:8787"
    private var service: ServiceController<PlaybackService>? = null

    /** The stub backend as the app's server setting, and the media session service bound for the controller as the system would. */
    fun prepare() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { UserPreferences(app).setBackendUrl(BACKEND) }
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    /** The process ends: the manager MainActivity keeps for the process and the session service go. */
    fun release() {
        val held = MainActivity::class.java.getDeclaredField("playbackManager").apply { isAccessible = true }
        (held.get(null) as PlaybackManager?)?.let { it.scope.cancel(); it.controller?.release() }
        held.set(null, null)
        service?.destroy()
        service = null
    }

    /** Lets the main looper run for [ms] of its clock while the app's IO threads get real time. */
    fun settle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
