/*
 * Exposes the contract tests inherited from AsyncContractTest to JUnit 5 as dynamic tests.
 */
package io.ralraro.async.test

import io.ralraro.async.report.AsyncContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

interface RalraroAsyncContractTest: AsyncContractTest {
    /**
     * JUnit Jupiter calls this factory and runs each returned DynamicTest separately.
     */
    @TestFactory
    fun asyncContractTests(): Stream<DynamicTest> {
        return createDynamicTests()
    }
}
