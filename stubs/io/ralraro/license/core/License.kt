/*
 * Stand-in for the maker's licence library, which cannot be had: it records the usage that it is
 * told of and nothing else. It makes no key and passes no check.
 */
package io.ralraro.license.core

enum class Executor { PROGRAMMATIC, CLI }

enum class LicensedProduct { ASYNCAPI }

enum class RalraroFeature { TEST, MOCK }

data class LicenseUsage(val product: LicensedProduct, val feature: RalraroFeature, val protocols: Set<String>)

object LicenseResolver {
    @Volatile var currentExecutor: Executor? = null
        private set
    val usages: MutableList<LicenseUsage> = java.util.Collections.synchronizedList(mutableListOf())

    fun setCurrentExecutorIfNotSet(executor: Executor) {
        if (currentExecutor == null) currentExecutor = executor
    }

    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: Set<String>) {
        usages.add(LicenseUsage(product, feature, protocols))
    }
}

object VersionInfo {
    fun describe(): String = "-stand-in"
}
