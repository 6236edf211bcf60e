/*
 * Runs a mock for AsyncAPI contracts: start makes sure each bound broker is reachable and has its
 * topics, then subscribes to every topic the contracts publish on. Each incoming message is
 * validated against the contract's exchanges and, when the matched exchange has a reply operation,
 * a reply is generated and published. Received, validated, unmatched and invalid messages and
 * tracked exchanges are kept in shared lists, each guarded by synchronized blocks because broker
 * callbacks fill them. stop shuts the clients and returns an expectation check that compares
 * message counts per topic; dumpReports writes CTRF, message-count and usage reports from the same
 * state.
 */
package io.ralraro.async.mock.impl

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.async.mock.onEach
import io.ralraro.async.websocket.AsyncRalraroRunner as BrokerClient
import io.ralraro.async.mock.broker.BrokerServer
import io.ralraro.async.mock.broker.ServerTopics
import io.ralraro.async.mock.broker.admin.BrokerAdminClient
import io.ralraro.async.mock.broker.endpoint.BrokerEndpoint
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageResult as MessageDetails
import io.ralraro.async.exchange.model.ExchangeRecord as AsyncOperation
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.websocket.AsyncMessage
import io.ralraro.async.mock.message.MessagePattern
import io.ralraro.async.mock.model.Expectation
import io.ralraro.async.mock.model.ExpectationVerificationResult
import io.ralraro.async.mock.report.MessageCountReport
import io.ralraro.async.mock.report.usage.MockUsageReport
import io.ralraro.async.mock.server.APIServer
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.mock.spec.AsyncSpecification
import io.ralraro.async.mock.spec.ServerBindings
import io.ralraro.async.asyncapi.model.Server as ServerEndpoint
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.async.mock.tracking.TrackedExchange
import io.ralraro.async.mock.validation.ValidationException
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.report.ReportGenerator
import io.ralraro.core.report.ctrfSpecConfigsFrom
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.VersionInfo

import java.io.File

/**
 * trackedMessagesDir is the root under which recordMessage writes one JSON file per received
 * message, split by topic and by validity.
 */
class AsyncMockServer(private val contracts: List<AsyncContract>,
                      private val executionMode: ExecutionMode,
                      private val ralraroConfig: RalraroConfig,
                      private val listeners: List<AsyncMockListener> = emptyList(),
                      private val reportPrefix: String? = null,
                      private val trackedMessagesDir: String = "build/reports/ralraro/async/tracked-messages"): AsyncMock {
    /**
     * Keyed by "protocol:hostname", so one client serves every contract and topic bound to the
     * same broker; all of them are shut down in stop.
     */
    private val subscribers: MutableMap<String, BrokerClient> = mutableMapOf()
    /**
     * Keyed the same way as subscribers; used to create topics at start and later to read
     * per-topic message counts for the expectation report.
     */
    private val adminClients: MutableMap<String, BrokerAdminClient> = mutableMapOf()
    private val expectations: MutableList<Expectation> = mutableListOf()
    /**
     * Filled from two places: the subscribe callback adds a message when its topic is also a
     * subscribe topic, and processReceivedMessage adds it after it validates when it was not added
     * there. Expectation checks count entries from this list by topic.
     */
    private val receivedMessages: MutableList<AsyncMessage> = mutableListOf()
    /**
     * These three lists start with one empty placeholder message per topic from recordTopics;
     * removeMatching swaps a placeholder for the first real message on that topic. The usage
     * report reads them.
     */
    private val validatedMessages: MutableList<AsyncMessage> = mutableListOf()
    private val unmatchedMessages: MutableList<AsyncMessage> = mutableListOf()
    private val invalidMessages: MutableList<AsyncMessage> = mutableListOf()
    /**
     * One entry per handled message, valid or invalid, consumed by the CTRF report.
     */
    private val trackedMessages: MutableList<TrackedExchange> = mutableListOf()
    private val apiServer: APIServer = APIServer(this)
    /**
     * No-op until withShutdownHook replaces it; runs near the end of stop.
     */
    private var shutdownHook: () -> Unit = { }
    /**
     * Volatile so the JVM shutdown-hook thread sees that stop already ran and does not run it
     * again.
     */
    @Volatile private var running = true
    /**
     * Called for every received message with all of the contract's publish and subscribe bindings.
     */
    private fun utilizeLicense(specs: Set<ServerTopics>) {
        LicenseResolver.utilize(
            LicensedProduct.ASYNCAPI,
            RalraroFeature.MOCK,
            ServerBindings.licenseUsageOf(specs))
    }

    /**
     * Order matters: the JVM hook is registered first, createTopics throws if a broker is down
     * (aborting before any subscription), and subscriptions exist before the API server starts.
     * The fixed three-second sleep delays the started message.
     */
    override fun start() {
        registerShutdownHook()
        createTopics()
        contracts.forEach(::processContract)
        apiServer.start()
        Thread.sleep(3000)
        consoleLogWithTag("AsyncMock has started..", executionMode)
    }

    /**
     * Appends rather than replaces; each expectation is later checked on its own, so two
     * expectations on one topic with different counts cannot both be met.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        synchronized(this.expectations) { this.expectations.addAll(expectations) }
    }

    /**
     * Example: an expectation of 2 on "orders" with 1 received message on that topic yields one
     * failure text; met expectations produce blank strings, which are filtered out.
     */
    override fun expectationVerificationResult(): ExpectationVerificationResult {
        val receivedMessagesTopicWise: Map<String, List<AsyncMessage>> = receivedMessages.groupBy { it.topic }
        val unmetExpectations: List<String> = unmetExpectations(receivedMessagesTopicWise).filter { it.isNotBlank() }
        return if (unmetExpectations.isEmpty()) ExpectationVerificationResult(true)
        else ExpectationVerificationResult(false, unmetExpectations)
    }

    /**
     * running is cleared first so the shutdown hook becomes a no-op, and reports are dumped while
     * admin clients are still open to supply message counts. Any error during shutdown is
     * swallowed so the verification result is still returned.
     */
    override fun stop(dumpReportsOnShutdown: Boolean): ExpectationVerificationResult {
        running = false
        if (dumpReportsOnShutdown) dumpReports()
        try {
            consoleLogWithTag("Shutting down the subscribers..", executionMode)
            subscribers.values.forEach { runCatching { it.shutdown() }.onFailure { e -> consoleLogWithTag("Error shutting down a subscriber: ${e.message}", executionMode) } }
            debugLogWithTag("Subscribers are shut down.")
            adminClients.values.forEach { it.close() }
            debugLogWithTag("Admin clients are closed.")
            apiServer.stop()
            debugLogWithTag("API server is shut down.")
            shutdownHook()
            debugLogWithTag("onShutdown is executed.")
        } catch (e: Throwable) { /* Ignored */ }
        debugLogWithTag("Usage report is generated.")
        // Computed after the subscribers are shut down, so no further messages change the counts.
        val result: ExpectationVerificationResult = expectationVerificationResult()
        consoleLogWithTag("AsyncMock server is stopped.")
        return result
    }

    /**
     * Replaces any hook set earlier and returns this for chaining.
     */
    override fun withShutdownHook(onShutdown: () -> Unit): AsyncMock {
        shutdownHook = onShutdown
        return this
    }

    /**
     * CTRF first, then the message-count report, then the usage report.
     */
    override fun dumpReports() {
        writeCtrfReport()
        writeExpectationReport()
        writeUsageReport()
    }

    /**
     * Runs stop only if running is still true, so an explicit stop beforehand makes the hook do
     * nothing.
     */
    private fun registerShutdownHook() { Runtime.getRuntime().addShutdownHook(Thread { if (running) stop() }) }

    /**
     * Uses the channel bindings of all exchanges, both directions, and creates each server's set
     * of topics through that server's admin client.
     */
    private fun createTopics() {
        contracts.forEach { contract ->
            val topics: Set<String> = ExchangeContext.channelBindingsOf(contract.exchanges)
            val contractSpec: AsyncSpecification = contract.specification
            contractBindings(topics, contractSpec).forEach { topicsOnServer: ServerTopics ->
                createTopicsOf(broker = topicsOnServer.server, topics = topicsOnServer.topics)
            }
        }
    }

    /**
     * Checks that the server answers before creating topics; any failure is logged with protocol
     * and host and rethrown, which aborts start.
     */
    private fun createTopicsOf(broker: BrokerServer, topics: Set<String>) {
        val protocol: String = broker.serverProtocol
        val host: String = broker.serverHost
        val contract: AsyncContract = broker.contract
        try {
            val adminClient: BrokerAdminClient = getAdminClient(protocol, host, contract.specification)
            consoleLogWithTag("Checking if the $protocol server is running at $host..", executionMode)
            if (!adminClient.isServerRunning()) throw Exception("$protocol server is not running at: $host")
            consoleLogWithTag("Creating topics that do not exist on $protocol server at $host..", executionMode)
            adminClient.createTopics(topics.toList())
        } catch (exception: Throwable) {
            consoleLogWithTag("Some error occurred while creating topics:${newLine}${exception.message}",executionMode)
            consoleLogWithTag("Ensure that $protocol server is running at: $host",executionMode)
            throw exception
        }
    }

    /**
     * Placeholders are seeded first, then the mock subscribes only to the contract's publish
     * topics. Processing errors inside the callback are printed and not rethrown, so the
     * subscriber keeps receiving.
     */
    private fun processContract(contract: AsyncContract) {
        val resolver: Resolver = contract.resolver
        val contractSpec: AsyncSpecification = contract.resolvedSpecification
        val channels: List<ExchangeContext> = contract.exchanges
        val publishTopics: Set<String> = ExchangeContext.publishTopics(channels)
        val subscribeTopics: Set<String> = ExchangeContext.subscribeTopics(channels)
        // Publish topics get placeholders in both the unmatched and invalid lists; subscribe
        // topics get them in the validated list.
        recordTopics(publishTopics = publishTopics, subscribeTopics = subscribeTopics, contractSpec = contractSpec)
        val subscriptions: Set<ServerTopics> = contractBindings(subscribeTopics, contractSpec)
        val publications: Set<ServerTopics> = contractBindings(publishTopics, contractSpec)
        publications.forEach { publication ->
            val broker: BrokerServer = publication.server
            val topics: Set<String> = publication.topics
            // Uses the broker of the publication binding, so one client is shared by every topic
            // on that broker.
            val subscriber: BrokerClient = getSubscriber(broker.serverProtocol, broker.serverHost, resolver, contractSpec)
            topics.forEach { topic: String ->
                val countedOnReceipt: Boolean = topic in subscribeTopics
                subscriber.subscribe(broker.serverHost, executionMode, topic) { message: AsyncMessage ->
                    if (countedOnReceipt) synchronized(receivedMessages) { receivedMessages.add(message) }
                    utilizeLicense(publications + subscriptions)
                    try {
                        processReceivedMessage(receivedMessage = message, channels = channels, resolver = resolver, contractSpec = contractSpec, protocol = subscriber.protocol, countedOnReceipt = countedOnReceipt)
                    } catch (exception: Throwable) {
                        println("an error occurred while handling the received message: ${exception.message}")
                    }
                }
            }
        }
    }

    /**
     * matchContract returning null selects the invalid path; otherwise the matched operation's
     * pattern is used as a filter both for the logged payload and the dumped file.
     */
    private fun processReceivedMessage(receivedMessage: AsyncMessage,
                                       channels: List<ExchangeContext>,
                                       resolver: Resolver,
                                       contractSpec: AsyncSpecification,
                                       protocol: AsyncProtocol,
                                       countedOnReceipt: Boolean) {
        val matchingOperation: ExchangeContext? = matchContract(message = receivedMessage, channels = channels, resolver = resolver)
        val replyFilter: MessagePattern? = matchingOperation?.operation?.messagePattern
        val payloadForLog: String = replyFilter?.let { receivedMessage.filteredBy(it).displayString() } ?: receivedMessage.displayString()
        // Invalid path: the message is tracked as a failure with specification path "Unknown",
        // dumped under the invalid folder, and replaces the invalid placeholder for its topic with
        // no operation attached.
        if (replyFilter == null) {
            val message = "[INVALID] Received message on topic '${receivedMessage.topic}' does not match the schema defined in the specification."
            consoleLogWithTag(message, executionMode)
            consoleLogWithTag("The message received on '${receivedMessage.topic}' is : $payloadForLog",executionMode)

            val trackedMessage = TrackedExchange(
                exchange = null,
                result = AsyncResult(
                    actualMessageResult = MessageDetails.create(message = receivedMessage,
                        result = Result.Failure(message),
                        protocol = protocol),
                    operationExchange = null,
                    duration = 0L),
                0L,
                specificationPath = "Unknown",
                "Mock")
            synchronized(trackedMessages) { trackedMessages.add(trackedMessage)}
            // recordMessage throws ContractException when the file cannot be written; the
            // subscribe callback catches it.
            recordMessage(message = receivedMessage, replyFilter, isValid = false)
            removeMatching(invalidMessages, receivedMessage, contractSpec, null)
            return
        }
        // Valid path: record, count the message, then look up the exchange again to decide whether
        // a reply is needed.
        consoleLogWithTag("[VALID] Received message on topic '${receivedMessage.topic}' is as per the schema defined in the specification",executionMode)
        consoleLogWithTag("The message received on '${receivedMessage.topic}' is : $payloadForLog",executionMode)
        recordMessage(message = receivedMessage, replyFilter, isValid = true)
        // On a topic that is also a subscribe topic the subscribe callback has already added it.
        if (!countedOnReceipt) synchronized(receivedMessages) { receivedMessages.add(receivedMessage) }
        processMatchedMessage(receivedMessage = receivedMessage, channels = channels, resolver = resolver, contractSpec = contractSpec, replyFilter = replyFilter, protocol = protocol)
    }

    private fun recordTopics(publishTopics: Set<String>, subscribeTopics: Set<String>, contractSpec: AsyncSpecification) {
        addEmptyMessages(unmatchedMessages, publishTopics, contractSpec)
        addEmptyMessages(invalidMessages, publishTopics, contractSpec)
        addEmptyMessages(validatedMessages, subscribeTopics, contractSpec)
    }

    private fun contractBindings(topics: Set<String>, contractSpec: AsyncSpecification): Set<ServerTopics> = ServerBindings.bindingsFor(contractSpec, topics, ralraroConfig, executionMode)

    /**
     * The key keeps the protocol as given, while the client itself is created with the lowercased
     * protocol.
     */
    private fun getSubscriber(protocol: String, hostname: String, resolver: Resolver, contractSpec: AsyncSpecification): BrokerClient {
        val key = "$protocol:$hostname"
        val subscriber: BrokerClient = synchronized(subscribers) { subscribers.getOrPut(key) { BrokerClient.ServerClientFactory.create(protocol.lowercase(), hostname, executionMode, resolver, true, TimeoutConfig(), AsyncExternalConfig(), ralraroConfig, contractSpec) } }
        return subscriber
    }

    private fun getAdminClient(protocol: String, hostname: String, contractSpec: AsyncSpecification): BrokerAdminClient {
        val key = "$protocol:$hostname"
        return adminClients.getOrPut(key) { BrokerClient.ServerClientFactory.createAdminClient(protocol, hostname, executionMode, contractSpec, ralraroConfig) }
    }

    /**
     * Keeps only the first context for each operationId, so exchanges sharing an operation are
     * tried once. A ValidationException goes to listeners as a validation error, any other error
     * as a mock exception; both return null.
     */
    private fun matchContract(message: AsyncMessage, channels: List<ExchangeContext>, resolver: Resolver): ExchangeContext? {
        return try {
            val seen = HashSet<String>()
            val uniqueChannels = channels.filter { ctx -> seen.add(ctx.operation.operationId) }
            message.matchingExchange(uniqueChannels, resolver) { ctx -> ctx.operation }
        } catch (exception: ValidationException) {
            val event = AsyncMockEvent.fromException(message.eventName, exception)
            listeners.onEach { it.validationError(event) }
            exception.log(executionMode)
            null
        } catch (exception: Throwable) {
            val event = AsyncMockEvent.fromException(message.eventName, exception)
            listeners.onEach { it.exceptionFromMock(event) }
            consoleLogWithTag("Some error occurred while validating the received message: ${exception.message}", executionMode)
            exception.printStackTrace()
            null
        }
    }

    /**
     * Matches again against the full channels list to get the exchange with both its receive and
     * reply operations; the matched message replaces the unmatched placeholder of its topic.
     */
    private fun processMatchedMessage(receivedMessage: AsyncMessage, channels: List<ExchangeContext>, resolver: Resolver, contractSpec: AsyncSpecification, replyFilter: MessagePattern, protocol: AsyncProtocol) {
        val matchedExchange: ExchangeContext = receivedMessage.matchingExchange(channels, resolver) { ctx -> ctx.operation }
        val receivedOperation: AsyncOperation = matchedExchange.receiveOperation
        val sentOperation: AsyncOperation? = matchedExchange.replyOperation
        removeMatching(unmatchedMessages, receivedMessage, contractSpec, receivedOperation)
        // Without a reply operation the message is tracked as a success and listeners get an event
        // with no reply.
        if (sentOperation == null) {
            val trackedExchange = TrackedExchange(
                exchange = matchedExchange,
                result = AsyncResult(
                    actualMessageResult = MessageDetails.create(
                        message = receivedMessage,
                        result = Result.Success(),
                        protocol = protocol,
                        filter = replyFilter
                    ),
                    operationExchange = matchedExchange,
                    duration = 0L
                ),
                0L,
                specificationPath = matchedExchange.specFile.canonicalPath,
                "Mock"
            )
            synchronized(trackedMessages) { trackedMessages.add(trackedExchange) }
            val event = AsyncMockEvent.from(receivedMessage.filteredBy(replyFilter), null, matchedExchange, resolver)
            listeners.onEach { it.replyPublished(event) }
            return
        }
        // Build the endpoint for the reply message
        val eligibleServers: List<ServerEndpoint> = contractSpec.serversFor(sentOperation.topic)
        // Uses the first server bound to the reply topic, taking its host from the configured
        // endpoint for that protocol and falling back to the server's own hostname if that lookup
        // throws. With no bound server, the default endpoint is used under the broker name
        // "default".
        val replyEndpoint: ServerEndpoint = if (eligibleServers.isNotEmpty()) eligibleServers.first().let {
            ServerEndpoint(name = it.name, host = try { BrokerEndpoint.forProtocol(ralraroConfig, contractSpec, it.protocol, executionMode).host } catch (e: Exception) { it.host }, protocol = it.protocol)
        } else BrokerEndpoint.defaultFor(ralraroConfig, contractSpec, executionMode).let {
            ServerEndpoint(name = "default", host = it.host, protocol = it.protocol)
        }
        // The reply is generated from the reply operation with input derived from the received
        // message through the receive pattern's extractFrom.
        val generatedForPublish = receivedOperation.messagePattern.extractFrom(receivedMessage, resolver)
        val correlationValue = generatedForPublish?.withDefault(null) { it }
        val sendMessage: AsyncMessage = sentOperation.messagePattern.generateMessage(sentOperation.topic, correlationValue)
        val filteredForLog = sendMessage.filteredBy(sentOperation.messagePattern).displayString()
        consoleLogWithTag("Publishing reply message on '${sentOperation.topic}': $filteredForLog", executionMode)
        // The reply may go to a different broker than the one the request came from; its client is
        // cached under that broker's key.
        val subscriber: BrokerClient = getSubscriber(replyEndpoint.protocol, replyEndpoint.host, resolver, contractSpec)
        val replyExchange = ExchangeContext(
            sentOperation, null, executionMode = executionMode, specFile = matchedExchange.specFile)
        subscriber.send(sentOperation, replyExchange, sendMessage)
        // Tracks the received message as actual and the generated reply as expected, both marked
        // successful.
        val trackedExchange = TrackedExchange(
            exchange = matchedExchange,
            result = AsyncResult(
                actualMessageResult = MessageDetails.create(
                    receivedMessage, Result.Success(), protocol, replyFilter),
                actualReplyMessageResult = MessageDetails.create(sendMessage, Result.Success(), protocol, sentOperation.messagePattern),
                operationExchange = matchedExchange,
                duration = 0L
            ), 0L, specificationPath = matchedExchange.specFile.canonicalPath, "Mock")
        synchronized(trackedMessages) { trackedMessages.add(trackedExchange) }
        // The generated reply replaces the validated placeholder of the reply topic, tagged with
        // the reply operation.
        removeMatching(validatedMessages, sendMessage, contractSpec, sentOperation)
        val event = AsyncMockEvent.from(receivedMessage.filteredBy(replyFilter), sendMessage.filteredBy(sentOperation.messagePattern), matchedExchange, resolver)
        listeners.onEach { it.replyPublished(event) }

    }

    /**
     * Returns one entry per expectation, empty when the count on its topic matches exactly; topics
     * never seen count as 0.
     */
    private fun unmetExpectations(receivedMessages: Map<String, List<AsyncMessage>>): List<String> {
        return expectations.map { expectation ->
            val numberOfMessages: Int = receivedMessages.getOrDefault(expectation.topic, listOf()).size
            if (numberOfMessages != expectation.count)
                "Expected ${expectation.count} on topic ${expectation.topic} but received $numberOfMessages.${newLine}Refer to Message Count Report to verify the message counts on different topics."
            else ""
        }
    }

    // Replaces the empty placeholder message of the topic with the given message
    private fun removeMatching(collection: MutableList<AsyncMessage>, message: AsyncMessage, contractSpec: AsyncSpecification, operation: AsyncOperation?) {
        // Only placeholders are removed, so the first real message on a topic replaces the
        // placeholder and later ones are simply appended; e.g. three valid replies on one topic
        // leave three entries and no placeholder.
        synchronized(collection) {
            collection.removeIf { it.topic == message.topic && it.isEmptyMessage }
            collection.add(message.withSpecification(contractSpec).withOperation(operation))
        }
    }

    /**
     * Adds the contract specification under the metadata key "specification", keeping the other
     * metadata entries.
     */
    private fun AsyncMessage.withSpecification(contractSpec: AsyncSpecification): AsyncMessage = copy(metadata = metadata + mapOf<String, Any>("specification" to contractSpec))
    /**
     * A null operation returns the message unchanged.
     */
    private fun AsyncMessage.withOperation(operation: AsyncOperation?): AsyncMessage = operation?.let { copy(metadata = metadata + mapOf<String, Any>("operation" to operation)) } ?: this
    /**
     * A placeholder has no headers, an empty string payload and the metadata flag emptyMessage set
     * to true.
     */
    private fun addEmptyMessages(collection: MutableList<AsyncMessage>, topics: Set<String>, contractSpec: AsyncSpecification): Unit = synchronized(collection) {
        topics.forEach { topic -> collection.add(AsyncMessage.create(topic, mapOf(), StringValue(""), mapOf("emptyMessage" to true, "specification" to contractSpec))) }
    }
    /**
     * A copy taken under the list's own lock, which the broker callbacks hold while they add.
     */
    private fun <T> MutableList<T>.snapshot(): List<T> = synchronized(this) { toList() }
    /**
     * Written to a fixed path; a null reportPrefix becomes an empty string.
     */
    private fun writeUsageReport() {
        MockUsageReport(
            ralraroConfig = ralraroConfig, validatedMessages = validatedMessages.snapshot(), unmatchedMessages = unmatchedMessages.snapshot(), invalidMessages = invalidMessages.snapshot(), reportPrefix = reportPrefix.orEmpty(), destinationPath = "build/reports/ralraro/async/mock-usage-report.json").generate()
    }

    /**
     * Counts from all admin clients are summed, so a topic present on two brokers adds both
     * counts. associate keeps the last expectation when topics repeat, and the report name always
     * uses the MOCK mode.
     */
    private fun writeExpectationReport() {
        val actualMessageCountForTopics: MutableMap<String, Int> = mutableMapOf()
        adminClients.values.forEach { adminClient ->
            adminClient.messageCountPerTopic().forEach { (topic, count) -> actualMessageCountForTopics[topic] = actualMessageCountForTopics.getOrDefault(topic, 0) + count }
        }
        val expectedMessageCountForTopics: Map<String, Int> = expectations.associate { it.topic to it.count }
        val reportName: String = MessageCountReport.reportNameFor(ExecutionMode.MOCK)
        val expectationReportGenerator = MessageCountReport(actualMessageCountForTopics, expectedMessageCountForTopics, executionMode, reportName)
        expectationReportGenerator.printSummary()
        expectationReportGenerator.writeReport()
    }

    /**
     * Output directory is fixed; both time values are passed as 0 and the customizer returns the
     * report unchanged.
     */
    private fun writeCtrfReport() {
        val outputDir: String = "build/reports/ralraro/async/stub"
        // A copy, since subscriber callbacks may still be adding to the list.
        val trackedMessages = this.trackedMessages.snapshot()

        consoleLogWithTag("Generating async CTRF stub report for ${trackedMessages.size} tests")
        ReportGenerator.generateReport(
            trackedMessages,
            0L,
            0L,
            ctrfSpecConfigsFrom(ralraroConfig, trackedMessages),
            reportDir = File(outputDir),
            toolName = "Ralraro-async${VersionInfo.describe()}",
            reportCustomizer = { it })

        consoleLogWithTag("The ctrf report is saved at $outputDir", executionMode)
    }

    /**
     * Writes to trackedMessagesDir/topic/valid or invalid/current-millis-(unique suffix).json. If filtering the
     * payload throws, the unfiltered payload is written; any write failure is logged and rethrown
     * as ContractException.
     */
    private fun recordMessage(message: AsyncMessage, filter: MessagePattern?, isValid: Boolean) {
        debugLogWithTag("Dumping the received message into $trackedMessagesDir...")
        try {
            val directory: File = File(trackedMessagesDir + "/${message.topic}")
            directory.mkdirs()
            val validityDirectory: File = File(directory, if (isValid) "valid" else "invalid") .apply { mkdirs() }
            val file: File = File.createTempFile("${System.currentTimeMillis()}-", ".json", validityDirectory)

            val payloadForTracking: Any = try { (filter?.let { message.filteredBy(it) } ?: message).payloadAsString } catch (e: Throwable) { message.payloadAsString }
            val serializedMessage: Map<String, Any> = mapOf("topic" to message.topic, "headers" to message.headers, "payload" to payloadForTracking)
            file.writer().use {
                it.write(serializedMessage.asString())
            }
            debugLogWithTag("Successfully dumped the received message into $trackedMessagesDir")
        } catch (e: Throwable) {
            val message = "Failed to dump the tracked message into the $trackedMessagesDir, reason/s: ${e.message}"
            consoleLogWithTag(message, executionMode)
            throw ContractException(message)
        }
    }
}
