/*
 * The mock's HTTP API on the configured port: POST /_ralraro/expectations takes a JSON list of
 * {topic, count}; GET /_ralraro/verifications answers the expectation check, 200 when met and 400
 * otherwise.
 */
package io.ralraro.async.mock.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.model.Expectation

/**
 * When no port is passed, the port is read from the config at construction time.
 */
class APIServer(private val mock: AsyncMock, private val port: Int = ralraroConfig().mockApiPort) {
    private val mapper = ObjectMapper().registerKotlinModule()
    /**
     * Stays null until start is called, so calling stop before start does nothing.
     */
    private var server: EmbeddedServer<*, *>? = null

    fun start() {
        // Because of start(wait = false), start returns at once and the CIO engine keeps serving
        // on its own threads.
        server = embeddedServer(CIO, port = port) {
            routing {
                post("/_ralraro/expectations") {
                    // The body must be a JSON array of objects with topic and count. If it does
                    // not parse, readValue throws before setExpectations runs, and the mock keeps
                    // the expectations it had.
                    mock.setExpectations(mapper.readValue<List<Expectation>>(call.receiveText()))
                    call.respondText("Expectations set", status = HttpStatusCode.OK)
                }
                get("/_ralraro/verifications") {
                    val result = mock.expectationVerificationResult()
                    // The body is the serialized result, for example
                    // {"success":false,"errors":[...]}, sent with status 400 when success is
                    // false.
                    call.respondText(mapper.writeValueAsString(result), ContentType.Application.Json,
                        if (result.success) HttpStatusCode.OK else HttpStatusCode.BadRequest)
                }
            }
        }.start(wait = false)
    }

    fun stop() {
        // Allows a 500 ms grace period for calls in flight and at most 1000 ms overall.
        server?.stop(500, 1000)
    }
}
