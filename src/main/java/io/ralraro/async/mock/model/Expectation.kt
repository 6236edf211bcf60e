/*
 * How many messages the mock is to receive on a topic, and the outcome of checking that.
 */
package io.ralraro.async.mock.model

data class Expectation(val topic: String, val count: Int)

data class ExpectationVerificationResult(val success: Boolean, val errors: List<String> = emptyList())
