/*
 * Reads the tenant claim and the managed-tenants claim from an already verified token and checks
 * them. Callers take the tenant first and then check that it is managed, as
 * AdminController.managedTenantId does.
 */
package de.braretix.admin.authorization

import com.auth0.jwt.interfaces.DecodedJWT
import de.braretix.admin.id.TenantId

// The caller, from the verified "just-token". A failed check throws a SecurityException (FORBIDDEN).
class AuthorizationContext(private val token: DecodedJWT) {
    fun getNonNullTenantId(): TenantId =
        token.getClaim("tenantId").asString()?.let(TenantId::fromStringValue)
            ?: throw SecurityException("The token names no tenant")

    fun checkTenantManager(tenantId: TenantId) {
        // A missing claim yields an empty list here, so such a caller manages nothing and every
        // check fails. An entry that is not a UUID throws IllegalArgumentException from
        // fromStringValue.
        val managedTenants = token.getClaim("managedTenants").asList(String::class.java).orEmpty()
        if (tenantId !in managedTenants.map(TenantId::fromStringValue)) {
            throw SecurityException("The caller does not manage tenant $tenantId")
        }
    }
}
