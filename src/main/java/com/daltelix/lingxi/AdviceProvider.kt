/*
 * Defines the contract for advice backends. startAdvice and requestChat default to calling
 * requestAdvice and returning LiveRequest.NONE, so an implementer must supply the remaining
 * members.
 */
package com.daltelix.lingxi

import kotlin.Result
import org.json.JSONException

interface AdviceProvider {
    @Throws(JSONException::class)
    fun testConnection(callback: (Result<String>) -> Unit)
    /**
     * The default ignores onText, so callers get no partial text, only one final result as
     * contentText().
     */
    fun requestChat(request: AdviceRequest, onText: (String) -> Unit, callback: (Result<String>) -> Unit): LiveRequest {
        requestAdvice(request) { result -> callback(result.map { it.contentText() }) }
        return LiveRequest.NONE
    }
    fun startAdvice(request: AdviceRequest, callback: (Result<AdviceResponse>) -> Unit): LiveRequest {
        requestAdvice(request, callback)
        return LiveRequest.NONE
    }
    fun requestAdvice(request: AdviceRequest, callback: (Result<AdviceResponse>) -> Unit)
    fun formatMeeting(scene: String, transcript: String, callback: (Result<String>) -> Unit)
    fun formatRecording(request: RecordingSummaryRequest, callback: (Result<String>) -> Unit)
    fun close()
    val displayName: String
}
