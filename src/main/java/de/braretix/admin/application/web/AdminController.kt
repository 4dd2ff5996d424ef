/*
 * Serves the admin GraphQL queries and mutations, and each one first rebuilds the caller's
 * authorization from the just-token header of the current request. Auth settings go to
 * AuthSettingsApplicationService together with that context. SCIM-token and drive-settings
 * operations first pass through managedTenantId, which yields the token's tenant only when the
 * token also lists it as managed, and then call the matching connector with it. A failure in these
 * steps throws before any connector is reached, and the resolver in AdminApplication reports it as
 * UNAUTHORIZED or FORBIDDEN with no data.
 */
package de.braretix.admin.application.web

import com.auth0.jwt.JWTVerifier
import de.braretix.admin.application.web.auth.AuthSettingsApplicationService
import de.braretix.admin.authorization.AuthorizationContext
import de.braretix.admin.connector.auth.AuthConnector
import de.braretix.admin.connector.chat.ChatApiConnector
import de.braretix.admin.connector.drive.DriveApiConnector
import de.braretix.admin.graphql.generated.types.AuthSettingsInput
import de.braretix.admin.id.TenantId
import jakarta.servlet.http.HttpServletRequest
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

@Controller
class AdminController(
    private val authSettingsApplicationService: AuthSettingsApplicationService,
    private val authConnector: AuthConnector,
    private val chatApiConnector: ChatApiConnector,
    private val driveApiConnector: DriveApiConnector,
    private val tokenVerifier: JWTVerifier,
    private val request: HttpServletRequest
) {
    /**
     * verify checks the signature against the configured secret and throws
     * JWTVerificationException when it does not match, so every caller of this method fails before
     * doing any work. A fresh context is built on each call, and nothing is kept between requests.
     */
    private fun authContext() = AuthorizationContext(tokenVerifier.verify(request.getHeader("just-token")))

    // The same two steps as AuthSettingsApplicationService, before any connector call.
    private fun managedTenantId(): TenantId {
        // The tenant is read first, so a token with no tenant claim throws SecurityException
        // before the managed list is looked at.
        val authContext = authContext()
        val tenantId = authContext.getNonNullTenantId()
        // This throws unless the tenant is among the token's managedTenants, so the connectors
        // below only receive a tenant the caller manages.
        authContext.checkTenantManager(tenantId)
        return tenantId
    }

    @QueryMapping
    fun authSettings() = authSettingsApplicationService.getAuthSettings(authContext())

    @MutationMapping
    fun updateAuthSettings(@Argument input: AuthSettingsInput): Boolean {
        // true is returned only after the service call comes back, and an exception from it
        // becomes a GraphQL error instead of a result.
        authSettingsApplicationService.updateAuthSettings(authContext(), input)
        return true
    }

    @QueryMapping
    fun scimToken() = authConnector.getScimToken(managedTenantId())

    @MutationMapping
    fun generateScimToken() = authConnector.generateScimToken(managedTenantId())

    @MutationMapping
    fun deleteScimToken() = authConnector.deleteScimToken(managedTenantId())

    @QueryMapping
    fun driveSettings() = driveApiConnector.getDriveSettings(managedTenantId())

    @MutationMapping
    fun setDrivePublicLinksEnabled(@Argument enabled: Boolean): Boolean {
        // The answer is true whenever the connector call returns without throwing; no result is
        // read from it.
        driveApiConnector.setDrivePublicLinksEnabled(managedTenantId(), enabled)
        return true
    }

    // The reindex operations need a verified token and no tenant.
    @MutationMapping
    fun reindexChatCore() = authContext().let { chatApiConnector.reindexChatCore() }

    /**
     * let discards the context. The context is built only so that a bad token throws before the
     * drive is called.
     */
    @MutationMapping
    fun reindexDriveMetadata() = authContext().let { driveApiConnector.reindexDriveMetadata() }
}
