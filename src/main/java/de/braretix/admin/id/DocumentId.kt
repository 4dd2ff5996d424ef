/*
 * Wraps a document's UUID; fromStringValue throws IllegalArgumentException on text that is not a
 * UUID.
 */
package de.braretix.admin.id

import java.util.UUID

data class DocumentId(val value: UUID) {
    companion object {
        fun fromStringValue(value: String) = DocumentId(UUID.fromString(value))
    }
}
