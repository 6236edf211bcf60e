/*
 * The project's config file: the specs to test and to mock, the broker host per protocol (which
 * takes the place of the hosts that the specs name), and the mock's API port.
 */
package io.ralraro.core

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RalraroConfig(
    val test: List<String> = emptyList(),
    val mock: List<String> = emptyList(),
    val brokers: Map<String, String> = emptyMap(),
    val mockApiPort: Int = 9000,
    val responseValueValidation: Boolean = true,
) {
    fun isResponseValueValidationEnabled(): Boolean = responseValueValidation
}
