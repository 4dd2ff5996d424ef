/*
 * Carries a tenant together with its MFA flag, which may be null.
 */
package de.braretix.admin.application.web.auth

import de.braretix.admin.id.TenantId

data class AuthSettings(val tenantId: TenantId, val mfaMandatory: Boolean?)
