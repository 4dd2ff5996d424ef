/*
 * Holds only an MFA flag, which may be null, with no tenant attached.
 */
package de.braretix.admin.connector.auth

data class AuthSettings(val mfaMandatory: Boolean?)
