/*
 * Wraps a tenant's UUID. toString gives the bare UUID, toTypedString prefixes it with "tenant:",
 * and Jackson builds a TenantId from a plain JSON string through fromStringValue.
 */
package de.braretix.admin.id

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

data class TenantId(val value: UUID) {
    override fun toString() = value.toString()

    fun toTypedString() = "tenant:$value"

    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromStringValue(value: String) = TenantId(UUID.fromString(value))
    }
}
