/*
 * Exposes constant build metadata for the core library and a short version label.
 */
package io.ralraro.ralraro.core

object VersionInfo {

    val version: String = "2.37.0"
    val gitCommit: String = "883c3a7ccbb16b12060363e74c93ae45ad8aeb4d"
    val gitShortCommit: String = "883c3a7c"
    val group: String = "io.ralraro"
    val name: String = "ralraro-core"

    /**
     * Prefixes the version with "v", giving "v2.37.0" here.
     */
    fun describe(): String = "v$version"
}
