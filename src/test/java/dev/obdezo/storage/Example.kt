@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.obdezo.storage

import app.cash.zipline.internal.bridge.CallChannel
import app.cash.zipline.internal.bridge.Endpoint
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.modules.EmptySerializersModule

/*
 * The host application's part, in one short example. Two Zipline endpoints are joined in this JVM:
 * the second stands in for the QuickJS side, whose Kotlin/JS build can't be made here, so every
 * call still crosses as JSON through HostStorage's Adapter.
 */

/** The host's [HostStorage]: a sorted map kept in memory. */
open class MapStorage : HostStorage {
    val map = TreeMap<String, String>()
    var closed = false

    override suspend fun get(key: String): String? = map[key]

    override suspend fun set(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    override suspend fun keys(prefix: String): List<String> = map.keys.filter { it.startsWith(prefix) }

    override fun close() {
        closed = true
    }
}

/** Binds [host] on the host's endpoint and takes it on the stand-in JS endpoint. */
fun bridge(scope: CoroutineScope, host: HostStorage): HostStorage {
    lateinit var hostEndpoint: Endpoint
    lateinit var jsEndpoint: Endpoint
    hostEndpoint = Endpoint(scope, EmptySerializersModule(), Endpoint.EventListener(), channelTo { jsEndpoint }) { jsEndpoint }
    jsEndpoint = Endpoint(scope, EmptySerializersModule(), Endpoint.EventListener(), channelTo { hostEndpoint }) { hostEndpoint }
    val adapter = HostStorage.Companion.Adapter(listOf(), "dev.obdezo.storage.HostStorage")
    hostEndpoint.bind("storage", host, adapter)
    return jsEndpoint.take("storage", adapter = adapter)
}

/** Forwards calls to the opposite endpoint's inbound channel. */
private fun channelTo(opposite: () -> Endpoint) = object : CallChannel {
    override fun call(callJson: String) = opposite().inboundChannel.call(callJson)
    override fun disconnect(instanceName: String) = opposite().inboundChannel.disconnect(instanceName)
}

fun main() = runBlocking<Unit> {
    val host = MapStorage()
    val storage = ObdezoStorage(bridge(this, host))

    storage.set("user.name", "Ada")
    storage.set("user.age", 36)
    storage.set("user.tags", listOf("admin", "editor"))
    storage.set("theme", "dark")
    println("user.name: ${storage.get<String>("user.name")}")
    println("user.age: ${storage.get<Int>("user.age")}")
    println("user.tags: ${storage.get<List<String>>("user.tags")}")
    println("missing: ${storage.get<String>("missing")}")
    println("keys(\"user.\"): ${storage.keys("user.")}")
    println("keys(): ${storage.keys()}")
    storage.remove("user.age")
    storage.set<String>("theme", null)
    println("keys() after remove(\"user.age\") and set(\"theme\", null): ${storage.keys()}")
    storage.provider.close()
    println("host closed: ${host.closed}")
}
