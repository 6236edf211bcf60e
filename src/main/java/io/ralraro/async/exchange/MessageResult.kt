/*
 * Pairs a possibly null Message with the Result of checking it and its protocol, and exposes that
 * Result's success flag and report text; create and withMessageFilter both pass the message
 * through applyFilter, and a null message stays null.
 */
package io.ralraro.async.exchange

import io.ralraro.async.websocket.AsyncMessage as Message
import io.ralraro.async.mock.message.MessagePattern as MessageFilter
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.core.Result

data class MessageResult(
    val message: Message?,
    val result: Result,
    val protocol: AsyncProtocol,
) {
    companion object {
        fun create(
            message: Message?,
            result: Result,
            protocol: AsyncProtocol,
            filter: MessageFilter? = null,
        ): MessageResult {
            // A null filter leaves the message as given.
            val updatedMessage = if (filter == null) message else message?.filteredBy(filter)
            return MessageResult(updatedMessage, result, protocol)
        }
    }

    val isSuccess: Boolean
        get() = result.isSuccess()

    val reportString: String
        get() = result.reportString()

    fun withMessageFilter(filter: MessageFilter): MessageResult {
        val filteredMessage = message?.filteredBy(filter)
        return copy(message = filteredMessage)
    }
}
