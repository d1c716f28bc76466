/*
 * The one HTTPS listener of the stand-ins, on port 443 of this machine (as the real services' fixed
 * URLs use that port). stubs/hosts, handed to the JVM as jdk.net.hosts.file, points the speech and
 * model hosts' names at this machine; the listener's certificate, made at start, names them and
 * localhost, and is written to the trust store that javax.net.ssl.trustStore names (or, when no such
 * setting is given, one this object sets before the first TLS connection). Requests go by path to the
 * speech service, the workbench or the chat-completions model stand-in.
 */
package com.daltelix.lingxi.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

object StandInServer {
    const val SPEECH_HOST = "iat-api.xfyun.cn"
    const val MODEL_HOST = "api.deepseek.com"
    private const val PORT = 443

    val speech = SpeechServiceStandIn()
    val model = ModelServiceStandIn()
    val workbench = WorkbenchStandIn()
    private var server: MockWebServer? = null

    /** https://localhost: where the relay URL and the workbench address setting point. */
    val origin = "https://localhost"

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName(SPEECH_HOST)
            .addSubjectAlternativeName(MODEL_HOST)
            .build()
        trust(certificate)
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl?.encodedPath.orEmpty()
                    return when {
                        path == "/v2/iat" -> speech.dispatch(request)
                        path.startsWith("/api/meetings/lingxi/") -> workbench.dispatch(request)
                        else -> model.dispatch(request)
                    }
                }
            }
            start(InetAddress.getByName("localhost"), PORT)
        }
    }

    private fun trust(certificate: HeldCertificate) {
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: File(System.getProperty("java.io.tmpdir"), "lingxi-standins-truststore.p12").path.also {
                System.setProperty("javax.net.ssl.trustStore", it)
            }
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
            ?: "standins".also { System.setProperty("javax.net.ssl.trustStorePassword", it) }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("lingxi-standins", certificate.certificate)
        }
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { store.store(it, password.toCharArray()) }
    }
}
