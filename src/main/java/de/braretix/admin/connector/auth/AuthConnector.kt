/*
 * Wraps the auth service's internal HTTP API: SCIM token read, creation and deletion keyed by a
 * tenantId query parameter, and the tenant's MFA-mandatory flag addressed by path. All calls share
 * one RestClient based at the just.auth.internal URL, built without the token-forwarding
 * interceptor.
 */
package de.braretix.admin.connector.auth

import de.braretix.admin.graphql.generated.types.ApiToken
import de.braretix.admin.id.TenantId
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

@Service
class AuthConnector {
    val restClient: RestClient

    constructor(
        @Value("\${just.auth.internal}") authInternalUrl: String,
        restClientBuilder: RestClient.Builder
    ) {
        restClient = restClientBuilder.baseUrl(authInternalUrl).build()
    }

    fun getScimToken(tenantId: TenantId): ApiToken? {
        // Returns null when the response has no body.
        return restClient.get().uri { it.path("/scim/token").queryParam("tenantId", tenantId.toTypedString()).build() }
            .retrieve()
            .toEntity(ApiToken::class.java)
            .body
    }

    fun generateScimToken(tenantId: TenantId): ApiToken {
        // Unlike getScimToken, a missing body is not allowed here: the !! throws a
        // NullPointerException.
        return restClient.post()
            .uri { it.path("/scim/token").queryParam("tenantId", tenantId.toTypedString()).build() }
            .retrieve()
            .toEntity(ApiToken::class.java)
            .body!!
    }

    fun deleteScimToken(tenantId: TenantId): Boolean {
        restClient.delete()
            .uri { it.path("/scim/token").queryParam("tenantId", tenantId.toTypedString()).build() }
            .retrieve()
            .toBodilessEntity()
        // Reaching this line means retrieve() raised no error status, so the result is always true
        // and failures surface as exceptions.
        return true
    }

    fun setMfaMandatory(tenantId: TenantId, mfaMandatory: Boolean) {
        // The flag travels in the path, e.g. /settings/{tenantId}/mfaMandatory/true, and no body
        // is sent.
        restClient.post()
            .uri("/settings/$tenantId/mfaMandatory/$mfaMandatory")
            .contentType(MediaType.APPLICATION_JSON)
            .retrieve()
            .toBodilessEntity()
    }

    fun getMfaMandatory(tenantId: TenantId): Boolean? {
        // Null when the body is empty or its mfaMandatory is null.
        return restClient.get()
            .uri("/settings/$tenantId")
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .body<AuthSettings>()
            ?.mfaMandatory
    }
}
