/*
 * Calls the drive service's internal API to move temporary uploads into a tenant, delete files,
 * read and change per-tenant settings, and trigger metadata reindexing. File operations use the
 * injected RestTemplate with absolute URLs built from driveInternalUrl. Settings and reindex calls
 * use a RestClient created directly with that URL as its base. Neither forwards a caller token.
 */
package de.braretix.admin.connector.drive

import de.braretix.admin.connector.drive.exceptions.DriveApiException
import de.braretix.admin.id.DocumentId
import de.braretix.admin.id.ProfileId
import de.braretix.admin.id.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestTemplate
import org.springframework.stereotype.Service

@Service
class DriveApiConnector(
    @Value("\${just.drive.internal}") private val driveInternalUrl: String,
    private val restTemplate: RestTemplate
) {
    private val restClient = RestClient.create(driveInternalUrl)

    companion object {
        private val log = LoggerFactory.getLogger(DriveApiConnector::class.java)
    }

    fun replaceFile(
        oldFile: DocumentId?,
        newFile: DocumentId,
        tenantId: TenantId,
        profileId: ProfileId
    ) {
        // The new file is added first, so a failed add keeps the old one. A null oldFile skips
        // deletion, and a 4xx on delete is only logged.
        addFile(newFile, tenantId, profileId)
        deleteFile(oldFile, profileId)
    }

    fun deleteFile(documentId: DocumentId?, user: ProfileId) {
        documentId ?: return
        try {
            // The deleting user goes in the query string. Only HttpClientErrorException is caught,
            // so server errors and I/O failures still propagate to the caller.
            restTemplate.delete("${driveInternalUrl}/file/${documentId.value}/delete?deletingUser=${user.value}")
        } catch (ex: HttpClientErrorException) {
            log.warn("deleteFile failed: '${ex.responseBodyAsString}'!")
        }
    }

    fun addFile(documentId: DocumentId, tenantId: TenantId, userId: ProfileId): DocumentId {
        // Moves the temp file into the tenant's drive with the user as owner; the response map is
        // read untyped.
        val response: ResponseEntity<MutableMap<*, *>?> = restTemplate.postForEntity(
            "$driveInternalUrl/tmp/move",
            mapOf(
                "targetItemId" to tenantId.toTypedString(),
                "tempFileIds" to setOf(documentId.value),
                "ownerId" to userId.value
            ), MutableMap::class.java
        )
        // Only exactly 200 counts as success: a 201 or 204 also throws DriveApiException, while
        // 4xx and 5xx are already thrown by RestTemplate.
        if (response.statusCode != HttpStatus.OK) {
            throw DriveApiException(documentId, response.statusCode)
        }

        // The new document id is taken from the first entry of the response map
        val driveDocument = response.body
            ?.values
            ?.iterator()
            ?.next() as LinkedHashMap<*, *>

        return DocumentId.fromStringValue(driveDocument["id"].toString())
    }

    fun getDriveSettings(tenantId: TenantId): DriveSettings {
        // Used when the service returns an empty body, so public links are treated as disabled.
        val defaultSettings = DriveSettings(tenantId, publicLinksEnabled = false)
        return restClient.get()
            .uri("/settings/$tenantId")
            .retrieve()
            .body(DriveSettings::class.java)
            ?: defaultSettings
    }

    fun setDrivePublicLinksEnabled(tenantId: TenantId, enabled: Boolean) {
        // PATCH with the flag in the path, e.g. /settings/{tenantId}/publicLinks/false; no body is
        // sent.
        restClient.patch()
            .uri("/settings/$tenantId/publicLinks/$enabled")
            .retrieve()
            .toBodilessEntity()
    }

    /**
     * True for any 2xx; error statuses raise exceptions from retrieve() instead of yielding false.
     */
    fun reindexDriveMetadata(): Boolean =
        restClient.post()
            .uri("/reindexMetadata")
            .retrieve()
            .toBodilessEntity().statusCode.is2xxSuccessful
}
