/*
 * A received message that no operation of the contract accepts.
 */
package io.ralraro.async.mock.validation

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag

class ValidationException(message: String) : Exception(message) {
    fun log(mode: ExecutionMode) = consoleLogWithTag("Validation failed: $message", mode)
}
