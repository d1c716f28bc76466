package com.daltelix.lingxi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import java.util.concurrent.atomic.AtomicBoolean

// Fetches the model catalog of the current service and applies the result on the main thread,
// keeping the existing list and selection when the fetch fails.
private fun modelSelectorRefresh(
    baseUrl: String,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    client: ModelCatalogClient,
    type: AdviceProviderType,
    token: String,
    mounted: AtomicBoolean,
    cache: ModelCatalogCache,
    scope: String,
    snapshot: MutableState<ModelCatalogSnapshot>,
    query: MutableState<String>,
) {
        // Only one fetch runs at a time; a blank base URL returns without any feedback.
        if (loading.value || baseUrl.isBlank()) return
        busy.value = true
        loading.value = true
        feedback.value = "正在向当前服务获取模型目录…"
        runCatching {
            client.fetch(type, token, baseUrl) { result ->
                Handler(Looper.getMainLooper()).post {
                    // The callback can arrive after the screen has left composition, so state
                    // writes are skipped once mounted is cleared.
                    if (!mounted.get()) return@post
                    loading.value = false
                    result.onSuccess { models ->
                        val save = runCatching { cache.save(scope, models) }
                        // A failed cache save still shows the fetched list, stamped with the
                        // current time instead of the saved snapshot.
                        snapshot.value = save.getOrElse {
                            ModelCatalogSnapshot(models, System.currentTimeMillis())
                        }
                        // Clearing the filter keeps the old query from hiding entries in the new
                        // list.
                        query.value = ""
                        feedback.value = "本次接口获取成功：${models.size} 个模型，请选择后保存配置" +
                            if (save.isFailure) "（本机缓存保存失败）" else ""
                    }.onFailure { error ->
                        feedback.value = "本次获取失败：${error.message ?: ""}；已有列表和选择保留"
                    }
                }
            }
        }.onFailure {
            // This branch runs only when fetch throws before its callback is set up, so loading
            // must be reset here or later refreshes stay blocked.
            loading.value = false
            feedback.value = "本次获取失败，请检查配置后刷新；已有列表和选择保留"
        }
}

@Composable
private fun CredentialField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Visibility is local, so the field starts masked each time it enters composition.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) { CredentialVisibilityIcon(visible) }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
