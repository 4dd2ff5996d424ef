/*
 * Starts the application on a random port against one in-process server that answers the auth,
 * chat and drive service calls, and drives it through /graphql with signed just-tokens. The
 * companion starts that server once and points the three service base URLs and the token secret at
 * it before the Spring context starts. Each test instance gets a fresh random tenant and a token
 * that manages it, so the tests share the server's maps without touching each other's entries.
 */
package de.braretix.admin

import InternalServicesStub
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import de.braretix.admin.connector.drive.DriveApiConnector
import de.braretix.admin.id.DocumentId
import de.braretix.admin.id.ProfileId
import de.braretix.admin.id.TenantId
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.RequestEntity
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import java.util.UUID

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdminApplicationTest(@Autowired val rest: TestRestTemplate, @Autowired val drive: DriveApiConnector) {
    val tenant = UUID.randomUUID().toString()
    val manager = token(tenant, listOf(tenant))

    companion object {
        val stub = InternalServicesStub().start()

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            listOf("auth", "chat-service", "drive").forEach {
                registry.add("just.$it.internal") { "http://localhost:${stub.port}/${it.removeSuffix("-service")}" }
            }
            registry.add("just.auth.token-secret") { "test-secret" }
        }

        // The token is signed with the test secret by default, so passing any other secret yields
        // a token that the application's verifier rejects.
        fun token(tenantId: String?, managedTenants: List<String>, secret: String = "test-secret"): String =
            JWT.create().withClaim("tenantId", tenantId).withClaim("managedTenants", managedTenants)
                .sign(Algorithm.HMAC256(secret))
    }

    /**
     * This returns the toString of the response map, so assertions compare against map text such
     * as {data={scimToken=null}}.
     */
    fun graphql(query: String, token: String = manager): String =
        rest.exchange(RequestEntity.post("/graphql").header("just-token", token).body(mapOf("query" to query)), Map::class.java)
            .body.toString()

    @Test
    fun `MFA mandatory is stored, and an update without it keeps it`() {
        graphql("mutation { updateAuthSettings(input: {mfaMandatory: true}) }")
        // The second update leaves out mfaMandatory. Reading true afterwards shows that an absent
        // field leaves the stored flag unchanged.
        graphql("mutation { updateAuthSettings(input: {}) }")
        assertEquals("{data={authSettings={tenantId=$tenant, mfaMandatory=true}}}", graphql("{ authSettings { tenantId mfaMandatory } }"))
    }

    @Test
    fun `SCIM token is generated, read back and deleted`() {
        val query = "{ scimToken { token } }"
        assertEquals("{data={scimToken=null}}", graphql(query))
        val generated = graphql("mutation { generateScimToken { token } }")
        assertTrue(generated.startsWith("{data={generateScimToken={token="))
        // Renaming the field in the generate response must reproduce the query response exactly,
        // which shows the same token text is read back.
        assertEquals(generated.replace("generateScimToken", "scimToken"), graphql(query))
        assertEquals("{data={deleteScimToken=true}}", graphql("mutation { deleteScimToken }"))
        assertEquals("{data={scimToken=null}}", graphql(query))
    }

    @Test
    fun `drive public links are off until set`() {
        val query = "{ driveSettings { publicLinksEnabled } }"
        // Nothing has been stored for this fresh tenant, yet the answer is false rather than null.
        assertEquals("{data={driveSettings={publicLinksEnabled=false}}}", graphql(query))
        graphql("mutation { setDrivePublicLinksEnabled(enabled: true) }")
        assertEquals("{data={driveSettings={publicLinksEnabled=true}}}", graphql(query))
    }

    @Test
    fun `chat core reindex forwards the caller's token`() {
        assertEquals("{data={reindexChatCore=true}}", graphql("mutation { reindexChatCore }"))
        // The server records the just-token header of every chat reindex call, so finding the
        // manager's token there shows it was passed on.
        assertTrue(manager in stub.chatReindexTokens)
    }

    @Test
    fun `drive metadata reindex reaches the drive`() {
        // The count is compared with its value before the call, so the check does not rely on the
        // counter starting at zero.
        val before = stub.driveReindexes.get()
        assertEquals("{data={reindexDriveMetadata=true}}", graphql("mutation { reindexDriveMetadata }"))
        assertEquals(before + 1, stub.driveReindexes.get())
    }

    @Test
    fun `file replacement adds the new document, then deletes the old one`() {
        val tenantId = TenantId.fromStringValue(tenant)
        val owner = ProfileId(UUID.randomUUID())
        val stored = "tenant:$tenant" to owner.value.toString()
        // addFile returns the id under which the server stored the document, and that id is the
        // key looked up in stub.documents.
        val old = drive.addFile(DocumentId(UUID.randomUUID()), tenantId, owner)
        // This call must throw, and the old document must still be stored afterwards.
        assertThrows(Exception::class.java) { drive.replaceFile(old, old, tenantId, owner) }
        assertEquals(stored, stub.documents[old.value.toString()])
        drive.replaceFile(old, DocumentId(UUID.randomUUID()), tenantId, owner)
        // Exactly one entry carries this tenant and owner after the replacement, so the new
        // document was added and no second copy remains.
        assertEquals(listOf(stored), stub.documents.values.filter { it == stored })
        assertNull(stub.documents[old.value.toString()])
        // The server never stored this id; the test only requires that the call does not throw.
        drive.deleteFile(DocumentId(UUID.randomUUID()), owner)
    }

    @Test
    fun `bad tokens and callers who do not manage the tenant get an error and no data`() {
        val query = "{ authSettings { mfaMandatory } }"
        // A token signed with another secret fails verification, which gives UNAUTHORIZED and null
        // data.
        assertTrue(graphql(query, token(tenant, listOf(tenant), "other-secret")).contains("classification=UNAUTHORIZED}}], data=null"))
        // The request log is cleared first, so the check below covers only the FORBIDDEN call and
        // shows that a caller who does not manage the tenant never reaches the auth service.
        stub.requests.clear()
        assertTrue(graphql(query, token(tenant, emptyList())).contains("classification=FORBIDDEN}}], data=null"))
        assertTrue(stub.requests.none { it.contains(" /auth/") })
        // A token with no tenant also yields an error and null data.
        assertTrue(graphql(query, token(null, listOf(tenant))).endsWith("data=null}"))
    }
}
