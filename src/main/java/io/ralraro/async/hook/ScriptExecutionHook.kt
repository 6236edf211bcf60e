/*
 * Runs a command through the shell of this machine's OS family; exit code 0 is success.
 */
package io.ralraro.async.hook

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class ScriptExecutionHook(val command: String) : ExecutionHook {
    override val hookType: HookKind = HookKind.SCRIPT

    override suspend fun execute(): Boolean = withContext(Dispatchers.IO) {
        val shell = if (detectOsFamily() == "windows") listOf("cmd", "/c", command) else listOf("sh", "-c", command)
        consoleLogWithTag("Executing script hook: $command", ExecutionMode.TEST)
        val process = ProcessBuilder(shell).inheritIO().start()
        process.waitFor() == 0
    }
}
