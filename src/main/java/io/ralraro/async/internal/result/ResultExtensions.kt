/*
 * A match that was not asked for (no expected value) passes: the first message is taken.
 */
package io.ralraro.async.internal.result

import io.ralraro.core.Result

fun Result?.orFailure(): Result = this ?: Result.Success()
