package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModelSelector(
    type: AdviceProviderType,
    apiUrl: String,
    apiKey: String,
    model: String,
    onModelChange: (String) -> Unit
) {
    val context = LocalContext.current
    val cache = remember { ModelCatalogCache(context) }
    // Type, URL and key together form the cache scope; changing any of them gives a new client and
    // resets the snapshot, loading, menu, query, feedback and the auto-fetch flag.
    val cacheScope = remember(type, apiUrl, apiKey) {
        ModelCatalogClient.cacheScope(type, apiUrl, apiKey)
    }
    val client = remember(cacheScope) { ModelCatalogClient() }
    // Set false on dispose so fetch callbacks that arrive afterwards never write state or the
    // cache; the client is closed at the same time.
    val mounted = remember(client) { AtomicBoolean(true) }
    // Seeded from the cache so a previously fetched list shows before any network call.
    val snapshot = remember(cacheScope) { mutableStateOf<ModelCatalogSnapshot?>(cache.load(cacheScope)) }
    var loading by remember(cacheScope) { mutableStateOf(false) }
    var expanded by remember(cacheScope) { mutableStateOf(false) }
    var query by remember(cacheScope) { mutableStateOf("") }
    var feedback by remember(cacheScope) { mutableStateOf("") }
    DisposableEffect(client) {
        onDispose {
            mounted.set(false)
            client.close()
        }
    }
    val models = snapshot.value?.models.orEmpty()
    var requested by remember(cacheScope) { mutableStateOf(false) }
    fun refresh() {
        // Marked before the early return, so even a press that starts no fetch stops the delayed
        // auto-fetch.
        requested = true
        if (!apiKey.isNotBlank() || loading) return
        loading = true
        feedback = ""
        // On success the list is cached and the query cleared. On failure the snapshot is reloaded
        // from the cache, so the last good list stays and only the error text changes.
        client.fetch(
            type = type,
            apiUrl = apiUrl,
            apiKey = apiKey,
            onSuccess = { fetched ->
                if (!mounted.get()) return@fetch
                cache.save(cacheScope, fetched)
                snapshot.value = ModelCatalogSnapshot(fetched, System.currentTimeMillis(), false)
                query = ""
                loading = false
            },
            onFailure = { error ->
                if (!mounted.get()) return@fetch
                snapshot.value = cache.load(cacheScope)
                loading = false
                feedback = error
            }
        )
    }
    // Fetch the catalog once after a short delay unless the user already asked for it.
    LaunchedEffect(client) {
        // Keyed to the client, so this reruns once per cache scope.
        delay(1_000)
        if (!requested && mounted.get() && apiKey.isNotBlank()) refresh()
    }
    val selected = models.firstOrNull { it.id == model }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter field appears only with more than 12 models; the query is cleared after each
        // successful fetch.
        if (models.size > 12) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("筛选模型") },
                placeholder = { Text("输入模型名称或ID") },
                singleLine = true
            )
        }
        ExposedDropdownMenuBox(expanded, { expanded = !expanded }) {
            OutlinedTextField(
                value = selected?.label ?: model.ifBlank { "等待获取模型列表" },
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                label = { Text("模型") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                singleLine = true
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.heightIn(max = 320.dp)
            ) {
                val filtered = models.filter {
                    // A blank query keeps every entry; otherwise label or ID must contain it,
                    // ignoring case.
                    query.isBlank() ||
                        it.label.contains(query, ignoreCase = true) ||
                        it.id.contains(query, ignoreCase = true)
                }
                filtered.forEach { entry ->
                    DropdownMenuItem(
                        text = { Text(entry.label) },
                        onClick = {
                            onModelChange(entry.id)
                            expanded = false
                        }
                    )
                }
            }
        }
        OutlinedButton(
            onClick = ::refresh,
            enabled = !loading && apiKey.isNotBlank()
        ) { Text(if (loading) "获取中…" else "刷新模型列表") }
        Text(
            if (type == AdviceProviderType.DEEPSEEK) "来源：DeepSeek 官方 /models 接口"
            else "来源：当前配置服务的 /models 接口（中转服务提供）",
            style = MaterialTheme.typography.bodySmall
        )
        snapshot.value?.let { value ->
            val updatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(Date(value.updatedAt))
            Text(
                "已缓存 ${models.size} 个模型 · 上次获取成功：$updatedAt",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (feedback.isNotBlank()) Text(feedback, style = MaterialTheme.typography.bodySmall)
        // The saved ID is kept as-is even when the catalog lacks it; only this notice flags it.
        if (model.isNotBlank() && selected == null) {
            Text("当前保存的模型ID尚未在目录中确认，请获取后从列表选择。", style = MaterialTheme.typography.bodySmall)
        }
        if (apiKey.isBlank()) {
            Text("配置当前服务的Key后自动获取模型，无需手动填写名称。", style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "按服务返回的完整名称显示；括号内为调用ID。服务未提供名称时显示ID。",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
