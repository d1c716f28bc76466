package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// App entry: shows the storage error screen, the admin login or the unlocked app.
@Composable
fun LingXiApp(onStartRequested: (Boolean, () -> Unit, () -> Unit) -> Unit) {
    val context = LocalContext.current
    // Built once and kept across recompositions. Any exception while opening the store or reading
    // its flags makes the whole result null, so a partly read state never reaches the login
    // screen.
    val authState = remember {
        runCatching {
            val store = AppLockStore(context)
            Triple(store, store.needsPasswordSetup(), store.isUnlocked())
        }.getOrNull()
    }
    val store = authState?.first
    // Seeded once from the stored flag; after that only onUnlock changes it, and the store is not
    // read again.
    var unlocked by remember { mutableStateOf(authState?.third == true) }
    // A null store means storage failed; the error screen writes nothing.
    if (store == null) {
        AuthStorageErrorScreen()
    } else if (unlocked) {
        AuthenticatedLingXiApp(onStartRequested)
    } else {
        AdminLoginScreen(
            store = store,
            setup = authState?.second == true,
            onUnlock = { unlocked = true }
        )
    }
}

@Composable
private fun AuthStorageErrorScreen() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("无法读取本地安全设置", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Text("管理员登录和已有配置暂时不可用。请重启设备后重试；应用不会用空配置覆盖已有数据。")
    }
}
