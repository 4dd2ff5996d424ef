/*
 * Builds a RestClient whose outgoing requests carry the "just-token" header copied from the HTTP
 * request currently being served, so internal services see the caller's token. The interceptor is
 * request-scoped behind a class proxy, which lets clients built once resolve the current request's
 * interceptor on every call.
 */
package de.braretix.admin.config

import jakarta.servlet.http.HttpServletRequest
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.web.client.RestClient

@Configuration
class InternalRestClientConfig {
    @Bean
    fun internalRestClient(
        internalApiAuthInterceptor: ClientHttpRequestInterceptor,
        builder: RestClient.Builder
    ): RestClient =
        builder
            .requestInterceptor(internalApiAuthInterceptor)
            .build()

    /**
     * Because of request scope, the proxy needs an active incoming request when a client sends,
     * and the header is read at send time rather than at bean creation.
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    fun internalApiAuthInterceptor(request: HttpServletRequest): ClientHttpRequestInterceptor =
        ClientHttpRequestInterceptor { interceptedRequest, body, execution ->
            execution.execute(withAuthHeadersFrom(interceptedRequest, request), body)
        }

    companion object {
        // Passes the incoming request's "just-token" header on to the outgoing request.
        private fun withAuthHeadersFrom(request: HttpRequest, from: HttpServletRequest): HttpRequest {
            request.headers.add("just-token", from.getHeader("just-token"))
            return request
        }
    }
}
