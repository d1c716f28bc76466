/*
 * Hosts the Compose UI and hands `LingXiApp` a permission entry point that requests overlay access
 * first when needed, then microphone and notification permissions. The success and denial
 * callbacks are kept in fields until a system result arrives, and each is cleared after one
 * outcome. The start and stop callbacks track which instance is visible in a shared companion
 * field and report visibility changes to `RecordingService`. They also call `prepareForAppOpen`
 * again when the app returns from the background.
 */
package com.daltelix.lingxi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * Pending callbacks for one permission request, set by `requestAudioPermission` and nulled
     * once an outcome is delivered, so a late result cannot fire an older request's callback.
     */
    private var onPermissionReady: (() -> Unit)? = null
    private var onPermissionDenied: (() -> Unit)? = null
    /**
     * Set only by a real stop, not by a configuration change, so that the next `onStart` treats
     * the return as a fresh app open.
     */
    private var wasBackgrounded = false
    private var needsAdviceOverlay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means recreation, such as after rotation, so `prepareForAppOpen` runs
        // only on a genuine first creation.
        if (savedInstanceState == null) {
            RecordingService.prepareForAppOpen(this)
        }
        RecordingService.ensureNotificationChannels(this)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    LingXiApp(this@MainActivity::requestAudioPermission)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Any exception from `acquire` is swallowed, and the matching `release` in `onStop` uses
        // the same "screen" tag.
        runCatching { RemoteWorkbench.acquire(this, "screen") }
        if (wasBackgrounded) {
            RecordingService.prepareForAppOpen(this)
            wasBackgrounded = false
        }
        visibleActivity = this
        RecordingService.updateAppVisibility(true)
    }

    override fun onStop() {
        // A rotation stops and restarts the activity; skipping here keeps visibility reported as
        // true across the swap.
        if (!isChangingConfigurations) {
            wasBackgrounded = true
            // The identity check stops an instance that is no longer current from clearing
            // visibility that another instance already claimed.
            if (visibleActivity === this) {
                visibleActivity = null
                RecordingService.updateAppVisibility(false)
            }
        }
        runCatching { RemoteWorkbench.release("screen") }
        super.onStop()
    }

    private val permissionRequester: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val audioGranted = result[Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        val notificationGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Only the microphone decides success; a denied notification permission just adds a
        // warning toast when overlay advice was requested.
        if (audioGranted) {
            onPermissionReady?.invoke()
            if (!notificationGranted && needsAdviceOverlay) {
                Toast.makeText(this, "录音已启动；开启通知权限后，后台建议才能浮出显示", Toast.LENGTH_LONG).show()
            }
        } else {
            onPermissionDenied?.invoke()
        }
        onPermissionReady = null
        onPermissionDenied = null
    }

    /**
     * The returned result code is ignored. Overlay access is re-checked directly, and runtime
     * permissions follow whether it was granted or not.
     */
    private val overlayRequester: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "未开启悬浮窗权限，将使用通知横幅显示建议", Toast.LENGTH_LONG).show()
        }
        requestRuntimePermissions()
    }

    /**
     * For example, with `requiresAdviceOverlay` true and no overlay access, the settings screen
     * opens first. When it returns, `requestRuntimePermissions` runs and eventually calls
     * `onReady` or `onDenied`.
     */
    fun requestAudioPermission(requiresAdviceOverlay: Boolean, onReady: () -> Unit, onDenied: () -> Unit) {
        onPermissionReady = onReady
        onPermissionDenied = onDenied
        needsAdviceOverlay = requiresAdviceOverlay

        if (requiresAdviceOverlay && !Settings.canDrawOverlays(this)) {
            runCatching {
                overlayRequester.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            }.onFailure {
                // Reached when `launch` throws, such as when no activity handles the settings
                // intent, so the flow continues without overlay access.
                Toast.makeText(this, "当前系统无法打开悬浮窗设置，将使用通知横幅", Toast.LENGTH_LONG).show()
                requestRuntimePermissions()
            }
            return
        }
        requestRuntimePermissions()
    }

    private fun requestRuntimePermissions() {
        val requested = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
        val audioGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        val notificationGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        // When both permissions are already held, no dialog is shown. The callbacks are cleared
        // before `ready` runs, so a new request started inside it keeps its own callbacks.
        if (audioGranted && notificationGranted) {
            val ready = onPermissionReady
            onPermissionReady = null
            onPermissionDenied = null
            ready?.invoke()
        } else {
            permissionRequester.launch(requested)
        }
    }

    companion object {
        /**
         * Shared across instances and written only in `onStart` and `onStop`.
         */
        private var visibleActivity: MainActivity? = null
    }
}
