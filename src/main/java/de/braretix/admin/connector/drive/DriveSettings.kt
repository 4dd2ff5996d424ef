/*
 * Pairs a tenant with whether its drive allows public links.
 */
package de.braretix.admin.connector.drive

import de.braretix.admin.id.TenantId

data class DriveSettings(val tenantId: TenantId, val publicLinksEnabled: Boolean)
