/*
 * Stand-in for what the device and its user do that Robolectric leaves undone. It registers the
 * AndroidKeyStore stand-in, grants what a user grants, feeds the microphone, starts the services the
 * app asks to start (Robolectric only records the request) and hands later commands to the running
 * instance, answers the system screens the app opens for a result (overlay permission, document
 * tree and create-document pickers) with the stand-ins' answers, and runs the main looper alongside
 * real time so that the app's timers and the stand-ins' threads move together. It also takes
 * screenshots (under @GraphicsMode(NATIVE)).
 */
package com.daltelix.lingxi.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.PixelCopy
import com.daltelix.lingxi.RemoteWorkbench
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration
import java.util.concurrent.ScheduledExecutorService

object AndroidHost {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    /** What the user answers on the overlay permission screen. */
    var grantsOverlay = false
    var resumed: Activity? = null
        private set

    fun install(): Application {
        val application = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        MicrophoneStandIn.install(File("stubs/audio/utterance.wav"))
        FolderDocumentsProvider.install(File(application.cacheDir.parentFile, "standin-documents"))
        DownloadsStandIn.install(File(application.cacheDir.parentFile, "standin-downloads"))
        services.clear()
        grantsOverlay = false
        forgetWorkbench()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
            }
            override fun onActivityPaused(activity: Activity) {
                if (resumed === activity) resumed = null
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        return application
    }

    /**
     * RemoteWorkbench keeps one process-wide state, which on a device ends with the process. A new
     * Robolectric application is a new process: its caches of the last one's stores go.
     */
    private fun forgetWorkbench() {
        val type = RemoteWorkbench::class.java
        (type.getDeclaredField("timer").apply { isAccessible = true }.get(null) as ScheduledExecutorService?)?.shutdownNow()
        listOf("timer", "context", "connectionStore", "store").forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        (type.getDeclaredField("owners").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        type.getDeclaredField("sessionId").apply { isAccessible = true }.set(null, "")
    }

    /** Starts or commands the services that the app asked for, and lets the stopped ones go. */
    fun deliverServices() {
        val application = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running == null) {
                @Suppress("UNCHECKED_CAST")
                val type = application.classLoader.loadClass(name) as Class<out Service>
                services[name] = Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { stopped -> if (stopped) controller.destroy() }
        }
    }

    /** The system screens the app opened for a result, answered as a user would. */
    private fun answerScreens() {
        val activity = resumed ?: return
        val request = shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.requestCode >= 0 } ?: return
        val answer = when (request.intent.action) {
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                ShadowSettings.setCanDrawOverlays(grantsOverlay)
                null
            }
            Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(FolderDocumentsProvider.tree)
            Intent.ACTION_CREATE_DOCUMENT -> Intent().setData(FolderDocumentsProvider.created(request.intent.getStringExtra(Intent.EXTRA_TITLE) ?: "document"))
            else -> return
        }
        shadowOf(activity).getNextStartedActivityForResult()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /** Lets `ms` pass on the main looper and in real time, serving the app meanwhile. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 20L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            deliverServices()
            answerScreens()
            Thread.sleep(slice)
            left -= slice
        }
    }

    fun until(timeoutMs: Long = 20_000L, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
            pass(20L)
        }
    }

    /** Ends what is still running, as the process ending would. */
    fun shutdown() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        forgetWorkbench()
    }

    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(activity.window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        until(10_000L) { copied }
        return File("target/screenshots/$name.png").apply {
            parentFile?.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
