/*
 * Reads the config file named by the RALRARO_CONFIG property or variable, else ralraro.yaml in
 * the working directory; a missing file gives an empty config.
 */
package io.ralraro.async.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import java.io.File

data class SpecExecutionInfo(val filePathFromConfig: String) {
    val specFile: File
        get() = configFile().absoluteFile.parentFile.resolve(filePathFromConfig).let { if (it.exists()) it else File(filePathFromConfig) }
}

/**
 * Settings that a caller hands to a transport beside the spec; empty by default.
 */
data class AsyncExternalConfig(val properties: Map<String, String> = emptyMap())

fun configFile(): File = File(System.getProperty("RALRARO_CONFIG") ?: System.getenv("RALRARO_CONFIG") ?: "ralraro.yaml")

fun ralraroConfig(): RalraroConfig {
    val file = configFile()
    if (!file.exists()) return RalraroConfig()
    return ObjectMapper(YAMLFactory()).registerKotlinModule().readValue(file)
}

fun testSpecExecutionInfos(): List<SpecExecutionInfo> = ralraroConfig().test.map(::SpecExecutionInfo)

fun mockSpecExecutionInfos(): List<SpecExecutionInfo> = ralraroConfig().mock.map(::SpecExecutionInfo)
