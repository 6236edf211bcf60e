/*
 * Writes, for each operation of the tested specs, whether a test ran it and how it ended:
 * "tested and passed", "tested and failed" or "not tested".
 */
package io.ralraro.async.impl.reports.contract

import io.ralraro.async.asString
import io.ralraro.async.results.AsyncTestResult
import io.ralraro.core.RalraroConfig
import java.io.File

/**
 * The report is built from the given results only, so a spec file that none of them used is absent
 * from it.
 */
class CoverageReportGenerator(
    private val results: List<AsyncTestResult>,
    private val specType: String,
    private val outputPath: String,
    private val ralraroConfig: RalraroConfig,
) {
    fun generate() {
        // Results are grouped by the canonical path of their spec file, so one file reached
        // through two different relative paths gives a single entry.
        val specifications = results.groupBy { it.spec().specification.file.canonicalPath }.map { (path, tested) ->
            val operations = tested.first().spec().exchanges.map { exchange ->
                val runs = tested.filter { it.context.firstRecord.operationId == exchange.firstRecord.operationId }
                val status = when {
                    runs.isEmpty() -> "not tested"
                    // One failed run is enough to mark the operation failed; count is the number
                    // of matching runs.
                    runs.all { it.outcome().isSuccess() } -> "tested and passed"
                    else -> "tested and failed"
                }
                mapOf("operationId" to exchange.firstRecord.operationId, "channel" to exchange.firstRecord.topic,
                    "action" to exchange.firstRecord.action.name.lowercase(), "coverageStatus" to status, "count" to runs.size)
            }
            mapOf("specification" to path, "operations" to operations)
        }
        File(outputPath).apply { parentFile.mkdirs() }
            .writeText(mapOf("specType" to specType, "responseValueValidation" to ralraroConfig.responseValueValidation, "specifications" to specifications).asString())
    }
}
