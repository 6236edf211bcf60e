/*
 * Writes a CTRF (Common Test Report Format) JSON report of test records into a directory.
 */
package io.ralraro.core.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.RalraroConfig
import java.io.File

/**
 * One test of a CTRF report; status is "passed" or "failed".
 */
interface CtrfRecord {
    val name: String
    val status: String
    val duration: Long
    val message: String?
    val filePath: String
}

/**
 * The specifications that the records came from, one entry each; the config names only the
 * files, while the records carry the paths that ran.
 */
fun ctrfSpecConfigsFrom(config: RalraroConfig, records: List<CtrfRecord>): List<Map<String, Any?>> =
    records.map { it.filePath }.distinct().map { path -> mapOf("specification" to path, "specType" to "ASYNCAPI") }

object ReportGenerator {
    const val reportFileName = "ctrf-report.json"

    fun generateReport(
        records: List<CtrfRecord>,
        startTime: Long,
        endTime: Long,
        specConfigs: List<Map<String, Any?>>,
        reportDir: File,
        toolName: String,
        computeCoverageStatus: ((List<CtrfRecord>) -> Any?)? = null,
        reportCustomizer: (Map<String, Any?>) -> Map<String, Any?> = { it },
    ): File {
        val passed = records.count { it.status == "passed" }
        val summary = mapOf(
            "tests" to records.size, "passed" to passed, "failed" to records.size - passed,
            "pending" to 0, "skipped" to 0, "other" to 0, "start" to startTime, "stop" to endTime,
        )
        val tests = records.map { record ->
            mapOf("name" to record.name, "status" to record.status, "duration" to record.duration,
                "message" to record.message, "filePath" to record.filePath)
        }
        val extra = mapOf("specifications" to specConfigs, "coverage" to computeCoverageStatus?.invoke(records))
        val report = reportCustomizer(mapOf("results" to mapOf(
            "tool" to mapOf("name" to toolName), "summary" to summary, "tests" to tests, "extra" to extra,
        )))
        reportDir.mkdirs()
        return reportDir.resolve(reportFileName).apply {
            writeText(ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report))
        }
    }
}
