/*
 * A match that was not asked for (no expected value) passes: the first message is taken.
 */
package io.ralraro.async.internal.result

import io.ralraro.core.Result

fun Result?.orSuccess(): Result = this ?: Result.Success()
