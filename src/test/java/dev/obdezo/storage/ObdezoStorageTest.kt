/*
 * Runs ObdezoStorage over a MapStorage joined by the example's bridge, and checks what reaches the
 * host map, removal, prefix filtering, a suspending host and close.
 */
package dev.obdezo.storage

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Each test runs ObdezoStorage over a HostStorage taken across the example's endpoint pair. */
class ObdezoStorageTest {
    @Test
    fun typedValuesCrossAsJson() = runBlocking<Unit> {
        val host = MapStorage()
        val storage = ObdezoStorage(bridge(this, host))

        storage.set("name", "Ada")
        storage.set("age", 36)
        storage.set("tags", listOf("admin", "editor"))
        // The host map holds JSON text: the string keeps its quotes, the Int is bare and the list
        // is a JSON array.
        assertEquals(mapOf("age" to "36", "name" to "\"Ada\"", "tags" to "[\"admin\",\"editor\"]"), host.map)
        assertEquals("Ada", storage.get<String>("name"))
        assertEquals(36, storage.get<Int>("age"))
        assertEquals(listOf("admin", "editor"), storage.get<List<String>>("tags"))
        assertNull(storage.get<String>("missing"))
        // A stored JSON null reads back as null, the same as a missing key.
        host.map["stored-null"] = "null"
        assertNull(storage.get<String>("stored-null"))
    }

    @Test
    fun removeAndSetNullDropTheKey() = runBlocking<Unit> {
        val host = MapStorage()
        val storage = ObdezoStorage(bridge(this, host))
        storage.set("a", 1)
        storage.set("b", 2)

        storage.remove("a")
        storage.set<Int>("b", null)
        // MapStorage.set removes the key on a null value, so the host map ends up empty.
        assertEquals(emptyMap(), host.map)
    }

    @Test
    fun keysFilterByPrefix() = runBlocking<Unit> {
        val host = MapStorage()
        val storage = ObdezoStorage(bridge(this, host))
        host.map.putAll(mapOf("user.name" to "1", "user.age" to "2", "theme" to "3"))

        // The expected lists are sorted because MapStorage keeps its keys in a TreeMap.
        assertEquals(listOf("user.age", "user.name"), storage.keys("user."))
        assertEquals(listOf("theme", "user.age", "user.name"), storage.keys())
    }

    @Test
    fun suspendingHostAnswersAndCloseCrosses() = runBlocking<Unit> {
        val host = object : MapStorage() {
            override suspend fun get(key: String): String? {
                // The delay makes the host's answer suspend, and withTimeout bounds the wait for
                // it to come back.
                delay(10)
                return super.get(key)
            }
        }
        host.map["name"] = "\"Ada\""
        val storage = ObdezoStorage(bridge(this, host))

        assertEquals("Ada", withTimeout(5_000) { storage.get<String>("name") })
        assertFalse(host.closed)
        storage.provider.close()
        assertTrue(host.closed)
        // After close, a further call is expected to fail with IllegalStateException.
        assertFailsWith<IllegalStateException> { storage.keys() }
    }
}
