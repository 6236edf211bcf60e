/*
 * A value that may be absent; withDefault maps it, or gives the default when there is none.
 */
package io.ralraro.core.value

data class ReturnValue<T>(val value: T?) {
    fun <U> withDefault(default: U, fn: (T) -> U): U = value?.let(fn) ?: default
}
