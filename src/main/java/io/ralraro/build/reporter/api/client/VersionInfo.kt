/*
 * Holds fixed build identity values for the build-reporter api-client module.
 */
package io.ralraro.build.reporter.api.client

object VersionInfo {
    val version = "0.2.22"
    val gitCommit = "2ee0ed0359982c878f184a81adedd0028f8425e9"
    val gitShortCommit = "2ee0ed03"
    val group = "io.ralraro.build-reporter"
    val name = "api-client"

    /**
     * Prefixes only the version with v, giving v0.2.22.
     */
    fun describe() = "v$version"
}
