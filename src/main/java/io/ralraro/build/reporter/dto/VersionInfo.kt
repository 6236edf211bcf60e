/*
 * Holds fixed build identity values for the dto module.
 */
package io.ralraro.build.reporter.dto

object VersionInfo {
    val version = "0.2.22"
    val gitCommit = "2ee0ed0359982c878f184a81adedd0028f8425e9"
    val gitShortCommit = "2ee0ed03"
    val group = "io.ralraro.build-reporter"
    val name = "dto"

    /**
     * Yields v0.2.22 and leaves the commit fields out.
     */
    fun describe() = "v$version"
}
