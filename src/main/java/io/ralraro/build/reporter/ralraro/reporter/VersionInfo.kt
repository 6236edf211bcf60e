/*
 * Holds fixed build identity values for the ralraro-reporter module.
 */
package io.ralraro.build.reporter.ralraro.reporter

object VersionInfo {
    val version = "0.2.22"
    val gitCommit = "2ee0ed0359982c878f184a81adedd0028f8425e9"
    val gitShortCommit = "2ee0ed03"
    val group = "io.ralraro.build-reporter"
    val name = "ralraro-reporter"

    /**
     * Returns v0.2.22, without group, name or commit.
     */
    fun describe() = "v$version"
}
