/*
 * Runs one HTTP request as a hook check and reports pass or fail as a Boolean. execute waits the
 * initial delay, then builds a fresh CIO client with the configured timeout. It sends the request
 * with the headers and an optional body, then compares the status and, if an expected body is set,
 * the trimmed response text. Every outcome, including exceptions, is logged, and the client is
 * closed in the finally block whichever way the call ends.
 */
package io.ralraro.async.hook

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import kotlinx.coroutines.delay

/**
 * Timeout and delay are in seconds; headers may be null or may hold null values.
 */
data class HttpExecutionHook(
    val method: String,
    val url: String,
    val expectedStatus: Int,
    val expectedBody: Any?,
    val timeoutInSeconds: Int = 5,
    val httpHeaders: Map<String, Any?>? = null,
    val requestBody: Any? = null,
    val initialDelayInSeconds: Long = 1
) : ExecutionHook {

    override val hookType: HookKind = HookKind.HTTP

    override suspend fun execute(): Boolean {
        // Initial delay before sending the request
        delay(initialDelayInSeconds * 1000)

        // A new client is created for each execution, so no connection state carries over between
        // runs; requestTimeout is in milliseconds, so 5 seconds becomes 5000.
        val httpClient = HttpClient(CIO) {
            engine {
                requestTimeout = timeoutInSeconds * 1000L
            }
        }

        try {
            val methodValue = HttpMethod.parse(method)
            consoleLogWithTag(
                "Executing HTTP hook: method=$method, url=$url, expectedStatus=$expectedStatus, " + "expectedBody=$expectedBody, headers=$httpHeaders, body=$requestBody",
                ExecutionMode.TEST,
            )

            val statement = HttpRequestBuilder().apply {
                url(this@HttpExecutionHook.url)
                method = methodValue
                // Null header values are sent as empty strings; all other values are sent through
                // toString.
                httpHeaders?.forEach { (key, value) -> header(key, value?.toString() ?: "") }

                // A body is attached only for POST, PUT, PATCH or DELETE; for GET or any other
                // method, requestBody is ignored.
                if (requestBody != null && methodValue in listOf(HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete)) {
                    setBody(requestBody)
                }
            }.let { HttpStatement(it, httpClient) }

            val response = statement.execute()
            val responseRealStatus = response.status.value
            val responseRealBody = response.bodyAsText()
            consoleLogWithTag("HTTP response received: status=$responseRealStatus, body='${responseRealBody.trim()}'", ExecutionMode.TEST)
            // Status is checked first, so a mismatch fails without looking at the body; a null
            // expectedBody means the status alone decides.
            return when {
                responseRealStatus != expectedStatus -> {
                    consoleLogWithTag(
                        "HTTP hook failed: status mismatch (expected=$expectedStatus, actual=$responseRealStatus)",
                        ExecutionMode.TEST,
                    )
                    false
                }

                expectedBody == null -> {
                    consoleLogWithTag("HTTP hook execution succeeded.", ExecutionMode.TEST)
                    true
                }

                else -> {
                    val actualBody = responseRealBody.trim()
                    // Both sides are trimmed, so leading or trailing whitespace is ignored; an
                    // expected body that is not a string is compared through toString.
                    if (actualBody == expectedBody.toString().trim()) {
                        consoleLogWithTag("HTTP hook execution succeeded.", ExecutionMode.TEST)
                        true
                    } else {
                        consoleLogWithTag(
                            "HTTP hook failed: response body mismatch (expected='${expectedBody.toString().trim()}', actual='$actualBody')",
                            ExecutionMode.TEST,
                        )
                        false
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout or connection error, is logged and turned into a
            // false result instead of being propagated.
            consoleLogWithTag("Failed while executing the hook, reason/s:$newLine${e.message}", ExecutionMode.TEST)
            return false
        } finally {
            // Runs after every return path, so the client created for this call is always closed.
            httpClient.close()
        }
    }
}
