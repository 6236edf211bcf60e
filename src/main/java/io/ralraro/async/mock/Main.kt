/*
 * Starts the mock: the specs given on the command line, else the config file's mock specs. It
 * stays up until the process is stopped; the shutdown hook that start registers then stops it and
 * writes the reports.
 */
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.mockSpecExecutionInfos
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.impl.AsyncMockServer
import io.ralraro.async.mock.spec.AsyncContract
import java.io.File

fun main(args: Array<String>) {
    val specFiles: List<File> = args.map(::File).ifEmpty { mockSpecExecutionInfos().map { it.specFile } }
    val contracts: List<AsyncContract> = specFiles.map { AsyncContract.load(it, ExecutionMode.MOCK) }
    AsyncMockServer(contracts, ExecutionMode.MOCK, ralraroConfig()).start()
    Thread.currentThread().join()
}
