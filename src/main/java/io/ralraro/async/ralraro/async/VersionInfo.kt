/*
 * Holds fixed build identity values for this async module.
 */
package io.ralraro.async.ralraro.async

object VersionInfo {
    val version = "2.2.0"
    val gitCommit = "73ad384f4d2af6cb02cf8412a3ec7ee3c02a1666"
    val gitShortCommit = "73ad384f"
    val group = "io.ralraro.async"
    val name = "ralraro-async"

    /**
     * For version 2.2.0 this returns v2.2.0.
     */
    fun describe() = "v$version"
}
