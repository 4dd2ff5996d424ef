/*
 * Reads and updates a tenant's MFA-mandatory setting: each method resolves the caller's tenant,
 * checks tenant-manager rights for it, then delegates to AuthConnector.
 */
package de.braretix.admin.application.web.auth

import de.braretix.admin.authorization.AuthorizationContext
import de.braretix.admin.connector.auth.AuthConnector
import de.braretix.admin.graphql.generated.types.AuthSettingsInput
import de.braretix.admin.id.TenantId
import org.springframework.stereotype.Service

@Service
class AuthSettingsApplicationService(private val authConnector: AuthConnector) {
    fun getAuthSettings(authContext: AuthorizationContext): AuthSettings {
        val tenantId = authContext.getNonNullTenantId()
        authContext.checkTenantManager(tenantId)
        return AuthSettings(
            tenantId,
            authConnector.getMfaMandatory(tenantId)
        )
    }

    fun updateAuthSettings(authContext: AuthorizationContext, authSettingsInput: AuthSettingsInput) {
        val tenantId = authContext.getNonNullTenantId()
        authContext.checkTenantManager(tenantId)
        // A null mfaMandatory in the input means no change, so no call is made; only a given true
        // or false is sent.
        authSettingsInput.mfaMandatory?.let {
            authConnector.setMfaMandatory(tenantId, it)
        }
    }
}
