/*
 * A contract test as a CTRF record, tagged with the operation it covers; the calculator turns
 * results into records and records into the coverage status of each operation.
 */
package io.ralraro.async.report

import io.ralraro.async.results.AsyncTestResult
import io.ralraro.core.report.CtrfRecord

data class CtrfRecordCoverage(
    override val name: String,
    override val status: String,
    override val duration: Long,
    override val message: String?,
    override val filePath: String,
    val operationId: String,
) : CtrfRecord {
    object Calculator {
        fun toRecord(result: AsyncTestResult): CtrfRecordCoverage {
            val outcome = result.outcome()
            return CtrfRecordCoverage(
                result.scenarioName,
                if (outcome.isSuccess()) "passed" else "failed",
                result.timeSpan.duration,
                outcome.reportString().ifEmpty { null },
                result.context.specFile.path,
                result.context.firstRecord.operationId,
            )
        }

        /**
         * Per operation: "passed" when every test of it passed, else "failed".
         */
        fun coverageStatus(records: List<CtrfRecordCoverage>): Map<String, String> =
            records.groupBy { it.operationId }.mapValues { (_, tests) -> if (tests.all { it.status == "passed" }) "passed" else "failed" }
    }

    companion object {
        val calculator = Calculator
    }
}
