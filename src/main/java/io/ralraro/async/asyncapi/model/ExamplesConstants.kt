/*
 * Holds a single shared constant naming an examples directory.
 */
package io.ralraro.async.asyncapi.model

object ExamplesConstants {
    const val EXAMPLES_DIR: String = "_examples"
}
