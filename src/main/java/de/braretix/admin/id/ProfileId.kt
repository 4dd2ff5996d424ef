/*
 * Wraps a profile's UUID in its own type.
 */
package de.braretix.admin.id

import java.util.UUID

data class ProfileId(val value: UUID)
