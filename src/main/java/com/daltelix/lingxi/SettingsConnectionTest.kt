/*
 * Runs one connection test at a time against a provider built from the given credentials. Each
 * start closes any pending client and bumps a generation counter. Results come back through
 * dispatch and are dropped unless the generation and client still match and close has not been
 * called. The client is closed before onResult runs.
 */
package com.daltelix.lingxi

class SettingsConnectionTest(
    private val dispatch: (() -> Unit) -> Unit,
    private val create: (XfyunCredentials) -> AdviceProvider? = AdviceProviderFactory::createForTest
) {
    private var client: AdviceProvider? = null
    private var disposed = false
    private var generation = 0L

    fun start(settings: XfyunCredentials, onResult: (Result<String>) -> Unit) {
        if (disposed) return
        cancelCurrent()
        // Captured before the asynchronous call, so a later start or close makes this result
        // stale.
        val requestGeneration = generation
        val nextClient = runCatching {
            create(settings)
        }.getOrNull()
        // A creation failure, whether null or thrown, is reported at once and not through
        // dispatch.
        if (nextClient == null) {
            onResult(Result.failure(IllegalStateException("请检查当前模型的地址、名称和 Key 配置")))
            return
        }
        client = nextClient
        try {
            nextClient.testConnection { result ->
                finish(requestGeneration, nextClient, onResult, result)
            }
        } catch (e: Throwable) {
            // A synchronous throw goes through finish, so it is filtered and reported the same way
            // as a callback failure.
            finish(requestGeneration, nextClient, onResult, Result.failure(e))
        }
    }

    private fun finish(
        requestGeneration: Long,
        requestClient: AdviceProvider,
        onResult: (Result<String>) -> Unit,
        result: Result<String>
    ) {
        dispatch {
            if (!disposed && generation == requestGeneration && client === requestClient) {
                client = null
                runCatching { requestClient.close() }
                onResult(result)
            }
        }
    }

    private fun cancelCurrent() {
        generation += 1
        val pending = client
        client = null
        runCatching { pending?.close() }
    }

    fun close() {
        disposed = true
        cancelCurrent()
    }
}
