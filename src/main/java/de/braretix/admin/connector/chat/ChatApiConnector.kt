/*
 * Asks the chat service to rebuild its chat-core search index, sending through the interceptor
 * that forwards the caller's "just-token" header.
 */
package de.braretix.admin.connector.chat

import org.springframework.beans.factory.annotation.Value
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class ChatApiConnector(
    @Value("\${just.chat-service.internal}") chatServiceInternalUrl: String,
    restClientBuilder: RestClient.Builder,
    internalApiAuthInterceptor: ClientHttpRequestInterceptor
) {
    private val authorizedRestClient = restClientBuilder
        .baseUrl(chatServiceInternalUrl)
        .requestInterceptor(internalApiAuthInterceptor)
        .build()

    /**
     * True for any 2xx status; error statuses are thrown by retrieve() rather than returned as
     * false.
     */
    fun reindexChatCore(): Boolean =
        authorizedRestClient.post()
            .uri("/search/reindexChatCore")
            .retrieve()
            .toBodilessEntity().statusCode.is2xxSuccessful
}
