/*
 * The core library's console logger.
 */
package io.ralraro.core.log

object logger {
    fun log(message: String) = println(message)
    fun newLine() = println()
}
