/*
 * Boots the Spring application and defines three shared beans: an HTTP client from Spring's
 * builder, a JWT verifier keyed by the configured HMAC-256 secret, and a GraphQL exception
 * resolver. The controller uses the verifier on each request's token. The resolver then turns the
 * exceptions raised by that check and by the tenant checks into typed GraphQL errors.
 */
package de.braretix.admin

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException
import graphql.GraphqlErrorBuilder
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.graphql.execution.DataFetcherExceptionResolver
import org.springframework.graphql.execution.ErrorType

@SpringBootApplication
class AdminApplication {
    @Bean
    fun restTemplate(builder: RestTemplateBuilder) = builder.build()

    /**
     * The secret comes from just.auth.token-secret. A token signed with any other secret fails
     * verify with a JWTVerificationException, which the resolver below reports as UNAUTHORIZED.
     */
    @Bean
    fun tokenVerifier(@Value("\${just.auth.token-secret}") tokenSecret: String) =
        JWT.require(Algorithm.HMAC256(tokenSecret)).build()

    // A missing or bad token answers UNAUTHORIZED, a failed check FORBIDDEN, each with its message.
    @Bean
    fun authorizationExceptionResolver(): DataFetcherExceptionResolver =
        DataFetcherExceptionResolver.forSingleError { ex, env ->
            when (ex) {
                is JWTVerificationException -> ErrorType.UNAUTHORIZED
                is SecurityException -> ErrorType.FORBIDDEN
                else -> null
            }?.let { GraphqlErrorBuilder.newError(env).errorType(it).message(ex.message).build() }
        }
}

fun main(args: Array<String>) {
    runApplication<AdminApplication>(*args)
}
