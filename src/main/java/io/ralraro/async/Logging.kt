/*
 * Console logging for the async module: every line is tagged with the execution mode, and debug
 * lines are printed only when the system property or environment variable RALRARO_DEBUG is true.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

enum class ExecutionMode { TEST, MOCK }

private val debugEnabled: Boolean
    get() = (System.getProperty("RALRARO_DEBUG") ?: System.getenv("RALRARO_DEBUG")).toBoolean()

fun withTag(message: String, mode: ExecutionMode? = null): String = "[Ralraro-async${mode?.let { " $it" } ?: ""}] $message"

fun consoleLog(message: String) = println(message)

fun consoleLogWithTag(message: String, mode: ExecutionMode? = null) = consoleLog(withTag(message, mode))

fun debugLogWithTag(message: String, mode: ExecutionMode? = null) {
    if (debugEnabled) consoleLogWithTag(message, mode)
}

private val jsonMapper = ObjectMapper().registerKotlinModule()

fun Map<String, Any?>.asString(): String = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
