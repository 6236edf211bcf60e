/*
 * The outcome of a check: Success, or Failure carrying the report text.
 */
package io.ralraro.core

sealed class Result {
    class Success : Result()
    data class Failure(val message: String) : Result()

    fun isSuccess(): Boolean = this is Success

    fun reportString(): String = when (this) {
        is Success -> ""
        is Failure -> message
    }
}
