/*
 * An unchecked exception whose message names the document and the HTTP status the drive call
 * answered.
 */
package de.braretix.admin.connector.drive.exceptions

import de.braretix.admin.id.DocumentId
import org.springframework.http.HttpStatusCode

class DriveApiException(documentId: DocumentId, statusCode: HttpStatusCode) :
    RuntimeException("Drive API call for document ${documentId.value} answered $statusCode")
