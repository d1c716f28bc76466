/*
 * Wraps a response in a Result and closes it; non-2xx codes fail with httpError's message,
 * otherwise the body, or empty text, goes to parse.
 */
package com.daltelix.lingxi

import okhttp3.Response

object ModelHttpResponse {
    fun <T> read(
        response: Response,
        httpError: (Int) -> String,
        parse: (String) -> T,
    ): Result<T> = runCatching {
        response.use {
            if (!it.isSuccessful) throw IllegalStateException(httpError(it.code))
            parse(it.body?.string().orEmpty())
        }
    }
}
