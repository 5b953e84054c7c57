/*
 * Declares a key-value storage service and the adapter that carries its calls across the Zipline
 * bridge. On the outbound side, the proxy from outboundService turns each method into a numbered
 * call on the OutboundCallHandler. On the inbound side, each ZiplineFunction class takes an
 * already decoded argument list and calls the real HostStorage. The three suspending functions get
 * an extra callback serializer, built by reflection through suspendCallbackAdapter. The call
 * numbers in the proxy follow the order of the list returned by ziplineFunctions, so the two must
 * change together.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.obdezo.storage

import app.cash.zipline.ZiplineFunction
import app.cash.zipline.ZiplineService
import app.cash.zipline.internal.bridge.OutboundCallHandler
import app.cash.zipline.internal.bridge.OutboundService
import app.cash.zipline.internal.bridge.ReturningZiplineFunction
import app.cash.zipline.internal.bridge.SuspendingZiplineFunction
import app.cash.zipline.internal.bridge.ZiplineServiceAdapter
import app.cash.zipline.internal.bridge.serialName

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.UnitSerializer
import kotlinx.serialization.modules.SerializersModule

/**
 * Builds Zipline's `SuspendCallback.Companion.Adapter`, which only its compiler plugin generates, so
 * Kotlin source cannot name it.
 */
private fun suspendCallbackAdapter(serializers: List<KSerializer<*>>, serialName: String): KSerializer<*> =
    Class.forName("app.cash.zipline.internal.bridge.SuspendCallback\$Companion\$Adapter")
        .getConstructor(List::class.java, String::class.java)
        .newInstance(serializers, serialName) as KSerializer<*>

/**
 * JS-exposed Zipline service for flat key-value storage.
 * The JS side calls these methods over the Zipline bridge.
 * The host application provides a concrete implementation.
 */
@Suppress("CANNOT_OVERRIDE_INVISIBLE_MEMBER")
interface HostStorage : ZiplineService {
    // The nullable result is encoded with StringSerializer.nullable in ZiplineFunction0, so both
    // must stay nullable together.
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String?)
    // Across the bridge the prefix always travels as one String argument, so the default is filled
    // in before the proxy is called.
    suspend fun keys(prefix: String = ""): List<String>

    companion object {
        /** Bridges [HostStorage] calls across Zipline. */
        @Suppress(
            "CONFLICTING_INHERITED_MEMBERS",
            "CANNOT_OVERRIDE_INVISIBLE_MEMBER",
            "EXPOSED_SUPER_INTERFACE",
            "EXPOSED_SUPER_CLASS",
            "EXPOSED_PARAMETER_TYPE",
            "EXPOSED_FUNCTION_RETURN_TYPE",
            "INVISIBLE_MEMBER",
            "INVISIBLE_REFERENCE",
        )
        // Serves both as the service adapter and as a KSerializer for HostStorage, and takes its
        // serializers and serial name from the caller rather than computing them.
        class Adapter(
            override val serializers: List<KSerializer<*>>,
            override val serialName: String
        ) : ZiplineServiceAdapter<HostStorage>(), KSerializer<HostStorage> {
            override val simpleName = "HostStorage"

            /**
             * Returns one function per method in the order get, set, keys, close. Each call builds
             * a new list with new serializer instances, and serializersModule is not read.
             */
            override fun ziplineFunctions(serializersModule: SerializersModule): List<ZiplineFunction<HostStorage>> = listOf(
                ZiplineFunction0(
                    listOf(StringSerializer),
                    StringSerializer.nullable,
                    suspendCallbackAdapter(
                        listOf(StringSerializer.nullable),
                        serialName("app.cash.zipline.internal.bridge.SuspendCallback", listOf(StringSerializer.nullable))
                    ),
                ),
                ZiplineFunction1(
                    listOf(StringSerializer, StringSerializer.nullable),
                    UnitSerializer,
                    suspendCallbackAdapter(
                        listOf(UnitSerializer),
                        serialName("app.cash.zipline.internal.bridge.SuspendCallback", listOf(UnitSerializer))
                    ),
                ),
                ZiplineFunction2(
                    listOf(StringSerializer),
                    ArrayListSerializer(StringSerializer),
                    suspendCallbackAdapter(
                        listOf(ArrayListSerializer(StringSerializer)),
                        serialName("app.cash.zipline.internal.bridge.SuspendCallback", listOf(ArrayListSerializer(StringSerializer)))
                    ),
                ),
                ZiplineFunction3(
                    listOf(),
                    UnitSerializer,
                ),
            )

            /**
             * Each method passes its position in the ziplineFunctions list: get is 0, set is 1,
             * keys is 2, close is 3. The cast of the returned Any? restores the declared return
             * type.
             */
            override fun outboundService(callHandler: OutboundCallHandler): HostStorage = object : HostStorage, OutboundService {
                override val callHandler = callHandler
                override suspend fun get(key: String) = callHandler.callSuspending(this, 0, key) as String?
                override suspend fun set(key: String, value: String?) = callHandler.callSuspending(this, 1, key, value) as Unit
                override suspend fun keys(prefix: String) = callHandler.callSuspending(this, 2, prefix) as List<String>
                // close is the only method that does not suspend, so it goes through call rather
                // than callSuspending, matching the ReturningZiplineFunction at index 3.
                override fun close() = callHandler.call(this, 3) as Unit
            }

            /**
             * Handles get on the receiving side; its callback serializer carries the nullable
             * string back to the suspended caller.
             */
            private class ZiplineFunction0(
                argSerializers: List<KSerializer<*>>,
                resultSerializer: KSerializer<*>,
                suspendCallbackSerializer: KSerializer<*>,
            ) : SuspendingZiplineFunction<HostStorage>(
                "N9EtjqOm",
                "suspend fun get(kotlin.String): kotlin.String?",
                argSerializers,
                resultSerializer,
                suspendCallbackSerializer,
            ) {
                /**
                 * args has already been decoded by argSerializers, so args[0] is the key as a
                 * String.
                 */
                override suspend fun callSuspending(service: HostStorage, args: List<*>): Any? =
                    service.get(args[0] as String)
            }

            /**
             * Handles set; the callback carries only Unit back, which signals that the call has
             * finished.
             */
            private class ZiplineFunction1(
                argSerializers: List<KSerializer<*>>,
                resultSerializer: KSerializer<*>,
                suspendCallbackSerializer: KSerializer<*>,
            ) : SuspendingZiplineFunction<HostStorage>(
                "6UgyY13Z",
                "suspend fun set(kotlin.String, kotlin.String?): kotlin.Unit",
                argSerializers,
                resultSerializer,
                suspendCallbackSerializer,
            ) {
                /**
                 * args[1] may be null and is passed to set unchanged.
                 */
                override suspend fun callSuspending(service: HostStorage, args: List<*>): Any? =
                    service.set(args[0] as String, args[1] as String?)
            }

            /**
             * Handles keys; both the result and the callback use
             * ArrayListSerializer(StringSerializer) for the returned list.
             */
            private class ZiplineFunction2(
                argSerializers: List<KSerializer<*>>,
                resultSerializer: KSerializer<*>,
                suspendCallbackSerializer: KSerializer<*>,
            ) : SuspendingZiplineFunction<HostStorage>(
                "gaEpoXLt",
                "suspend fun keys(kotlin.String): kotlin.collections.List<kotlin.String>",
                argSerializers,
                resultSerializer,
                suspendCallbackSerializer,
            ) {
                override suspend fun callSuspending(service: HostStorage, args: List<*>): Any? =
                    service.keys(args[0] as String)
            }

            /**
             * Takes no callback serializer because close does not suspend, and its empty argument
             * list matches close taking no parameters.
             */
            private class ZiplineFunction3(
                argSerializers: List<KSerializer<*>>,
                resultSerializer: KSerializer<*>,
            ) : ReturningZiplineFunction<HostStorage>(
                "moYx+T3e",
                "fun close(): kotlin.Unit",
                argSerializers,
                resultSerializer,
            ) {
                override fun call(service: HostStorage, args: List<*>): Any? =
                    service.close()
            }
        }
    }
}
