/*
 * Raised when a contract cannot be met; the optional breadcrumb names where (a topic, a field).
 */
package io.ralraro.core.pattern

class ContractException(message: String, val breadcrumb: String? = null) : Exception(message)
