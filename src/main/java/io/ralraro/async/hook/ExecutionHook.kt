/*
 * A hook that the spec names (x-ralraro-trigger, x-ralraro-side-effect): executing it answers
 * whether it succeeded.
 */
package io.ralraro.async.hook

interface ExecutionHook {
    val hookType: HookKind

    suspend fun execute(): Boolean
}
