package io.ralraro.async

import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.impl.AsyncMockServer
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.report.AsyncContractTest
import io.ralraro.async.test.RalraroAsyncContractTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.io.File

class WebSocketJobsTest {
    @Test
    fun `a contract test exchanges a request and its correlated reply with the mock through the relay`() {
        System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro-ws.yaml")
        AsyncContractTest.state
        val mock = AsyncMockServer(listOf(AsyncContract.load(File("src/test/resources/orders-ws.yaml"), ExecutionMode.MOCK)), ExecutionMode.MOCK, ralraroConfig())
        try {
            mock.start()
            val outcomes = object : RalraroAsyncContractTest {}.createDynamicTests().toList().associate { test ->
                test.displayName to try { test.executable.execute(); null } catch (e: AssertionError) { e.message }
            }
            assertThat(outcomes).isEqualTo(mapOf("Place an order" to null))
        } finally {
            mock.stop(false)
            System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro.yaml")
        }
    }
}
