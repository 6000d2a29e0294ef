/*
 * Converts between plain Kotlin values and kotlinx JSON trees. toJsonElement walks maps,
 * iterables, arrays and primitives into a JsonElement. AnySerializer writes any such value through
 * that tree, and on reading turns the tree back into maps, lists, strings, Booleans, Longs or
 * Doubles. Both directions cast to the Json encoder or decoder, so the serializer works only with
 * the Json format.
 */
package io.refiner.shared.ext

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * JSON-like values: maps, lists, strings, numbers, booleans, null and JsonElement. They are
 * written as JSON and read back as maps, lists and plain values.
 */
object AnySerializer : KSerializer<Any> {

    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any) {
        (encoder as JsonEncoder).encodeJsonElement(value.toJsonElement())
    }

    /**
     * A JSON null at the top level comes back as the JsonNull object, because Any is non-null.
     * Nulls nested in objects or arrays stay Kotlin null.
     */
    override fun deserialize(decoder: Decoder): Any =
        (decoder as JsonDecoder).decodeJsonElement().toAny() ?: JsonNull

    /**
     * Unquoted primitives try Boolean first, then Long, then Double: true gives true, 5 gives 5L,
     * and 2.5 gives 2.5, because longOrNull fails on it.
     */
    private fun JsonElement.toAny(): Any? = when (this) {
        is JsonNull -> null
        is JsonObject -> mapValues { it.value.toAny() }
        is JsonArray -> map { it.toAny() }
        is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
    }
}

/**
 * The JsonElement branch comes before Map and Iterable, so an existing JsonObject or JsonArray
 * passes through unchanged. Map keys become strings by toString, so {1: "a"} gives {"1":"a"}; if
 * two keys print alike, the last one wins. Any other type throws IllegalArgumentException.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is Array<*> -> JsonArray(map { it.toJsonElement() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    else -> throw IllegalArgumentException("Not a JSON value: ${this::class.simpleName}")
}

fun toJsonString(value: Any?): String = value.toJsonElement().toString()

/**
 * Without the JvmName, this extension and toJsonString(Any?) would compile to the same static JVM
 * signature taking one Object.
 */
@JvmName("toJsonStringOf")
fun Any?.toJsonString(): String = toJsonString(this)

/**
 * The receiver's entries with other's added; other's value wins where both hold a key.
 */
fun JsonObject.addUpdateJsoObject(other: JsonObject): JsonObject = JsonObject(this + other)
