/*
 * Compose card for pairing the app with a remote workbench from an origin and a pairing code; it
 * also shows the saved binding with a polled status and can reopen the form or unpair. The store
 * is created once, and a failure there keeps the form locked and shows an error. Pairing runs on a
 * plain thread and posts its outcome to the main looper. A generation counter drops outcomes from
 * superseded attempts or a disposed card. Whether a binding exists decides which controls appear.
 */
package com.daltelix.lingxi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun WorkbenchConnectionCard() {
    val context = LocalContext.current
    // Wrapping construction keeps a store failure from breaking composition; later calls go
    // through getOrThrow inside runCatching, so they fail softly too.
    val storeResult = remember { runCatching { WorkbenchConnectionStore(context) } }
    // A load failure and a missing binding both yield null, which opens the form and shows the
    // unpaired label.
    val binding = remember { mutableStateOf(runCatching { storeResult.getOrThrow().load() }.getOrNull()) }
    // Falls back to a placeholder origin when no binding is saved.
    val origin = remember { mutableStateOf(binding.value?.origin ?: "https://workbench.example") }
    val code = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(binding.value == null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf(if (storeResult.isFailure) "安全配置不可用，现有连接未删除" else "") }
    val status = remember { mutableStateOf(RemoteWorkbench.status) }
    // Bumped on every pairing attempt and on dispose so that stale results are ignored.
    val generation = remember { mutableIntStateOf(0) }
    // Leaving composition advances the generation, so a pairing thread that finishes later sees a
    // mismatch and writes no state.
    DisposableEffect(Unit) { onDispose { generation.intValue += 1 } }
    // Re-reads RemoteWorkbench.status every two seconds; the loop ends when the effect's coroutine
    // is cancelled on dispose.
    LaunchedEffect(Unit) {
        while (true) {
            status.value = RemoteWorkbench.status
            delay(2_000)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("工作台连接", style = MaterialTheme.typography.titleMedium)
            Text(if (binding.value == null) "未配对" else status.value)
            binding.value?.let { Text(it.origin, style = MaterialTheme.typography.bodySmall) }
            if (expanded.value) {
                OutlinedTextField(
                    origin.value,
                    { origin.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("工作台地址") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { value ->
                        // A pasted JSON payload fills in both the origin and the code.
                        if (value.trim().startsWith("{")) {
                            runCatching {
                                val parsed = JSONObject(value)
                                origin.value = parsed.getString("origin")
                                code.value = parsed.getString("code")
                            }.onFailure { code.value = value }
                        } else {
                            code.value = value
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("配对码") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Submit stays disabled while a request is running, when the code is blank, or
                // when the store could not be created.
                val canSubmit = !busy.value && code.value.isNotBlank() && storeResult.isSuccess
                Button(
                    onClick = {
                        generation.intValue += 1
                        val current = generation.intValue
                        val submittedOrigin = origin.value
                        val submittedCode = code.value
                        busy.value = true
                        message.value = ""
                        Thread {
                            // Pairing and saving share one runCatching, so a save error is
                            // reported like a pairing error and the binding state is not updated.
                            val outcome = runCatching {
                                val paired = WorkbenchProtocol.pair(submittedOrigin, submittedCode)
                                storeResult.getOrThrow().save(paired)
                                paired
                            }
                            // Compose state is only written from the main thread, so the outcome
                            // is posted back to it.
                            Handler(Looper.getMainLooper()).post {
                                // For example, a tap raises the generation to 1 and disposing the
                                // card raises it to 2; the callback holds 1, so it returns without
                                // touching busy or the message.
                                if (current != generation.intValue) {
                                    return@post
                                }
                                busy.value = false
                                outcome.onSuccess {
                                    binding.value = it
                                    code.value = ""
                                    expanded.value = false
                                    message.value = "配对成功"
                                }
                                // A WorkbenchFailure shows its own message, and a null message
                                // becomes empty, which hides the text. Any other exception gets
                                // the generic retry text.
                                outcome.onFailure { failure ->
                                    message.value = if (failure is WorkbenchFailure) failure.message ?: "" else "连接失败，请核对地址、配对码和网络后重试"
                                }
                            }
                        }.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                ) { Text(if (busy.value) "正在连接…" else "建立连接") }
            }
            if (binding.value != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = { expanded.value = !expanded.value },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) { Text(if (expanded.value) "收起" else "重新配置") }
                    // The binding stays in place unless clear succeeds; on success the form
                    // reopens for a new pairing.
                    OutlinedButton(
                        onClick = {
                            runCatching { storeResult.getOrThrow().clear() }.onSuccess {
                                binding.value = null
                                expanded.value = true
                                message.value = "已取消配对，手机录音继续"
                            }.onFailure { message.value = "未能取消配对，请重试" }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) { Text("取消配对") }
                }
            }
            if (message.value.isNotBlank()) {
                val value = message.value
                // Chooses the error colour when the text contains either failure substring used by
                // the messages above, and the muted colour otherwise.
                Text(value, color = if (value.contains("失败") || value.contains("不可用")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
