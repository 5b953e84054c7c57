/*
 * Wraps HostStorage so that callers read and write typed values, which are stored as JSON strings.
 */
package dev.obdezo.storage

import kotlinx.serialization.json.Json

/**
 * Serialization layer over [HostStorage].
 * Uses kotlinx.serialization for typed get/set. All operations suspend.
 */
class ObdezoStorage(
    public val provider: HostStorage,
    public val json: Json = Json { ignoreUnknownKeys = true }
) {
    public suspend inline fun <reified T> get(key: String): T? {
        // A missing key returns null without decoding. For example, a stored "5" read as Int gives
        // 5.
        return provider.get(key)?.let { json.decodeFromString<T?>(it) }
    }

    public suspend inline fun <reified T> set(key: String, value: T?) {
        // A null value is sent as null rather than as the text "null", so this behaves like
        // remove.
        provider.set(key, value?.let { json.encodeToString(it) })
    }

    public suspend fun remove(key: String) {
        provider.set(key, null)
    }

    public suspend fun keys(prefix: String = ""): List<String> = provider.keys(prefix)
}
