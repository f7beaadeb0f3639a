/*
 * Converts LifecycleEventDataPayload to and from JSON objects keyed by the short names the data
 * class declares. Reading walks the object once. Each key is matched against a fixed option table,
 * its value is decoded with one of three shared nullable adapters, and that key's bit is cleared
 * in an int mask. The final mask picks how the object is built: the primary constructor when every
 * key appeared, otherwise a reflected defaults constructor that is cached on the adapter. Writing
 * emits all fifteen keys in the same order as the option table.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Uses the Moshi instance only while it is being built, to resolve its three value adapters; after
 * that, its only mutable state is the cached constructor.
 */
class LifecycleEventDataPayloadJsonAdapter(moshi: Moshi) :
    JsonAdapter<LifecycleEventDataPayload>() {
    /**
     * A key's position in this list is the index that selectName returns, and fromJson uses that
     * index both as its when branch and as the mask bit to clear (index n clears 1 shl n), so
     * inserting a key means renumbering both.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("aSI", "aSeI", "cI", "fP", "aI", "wB", "eM", "dS", "flR", "fnR",
            "sC", "aII", "c", "eFP", "eEP")

    /**
     * The boxed java.lang.Long type lets a JSON null decode to null; this one instance serves both
     * aSI and aII, and the trailing name is the first property it serves.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType, emptySet(),
        "adSelectionId")

    /**
     * Shared by all ten String properties.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(),
        "adSelectorId")

    /**
     * Shared by fP, eFP and eEP.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType, emptySet(),
        "floorPrice")

    /**
     * Filled on the first read that lacks some key and reused afterwards; volatile makes a
     * reference stored by one thread visible to the others, and two racing first lookups just
     * store equal constructors.
     */
    @Volatile
    private var constructorRef: Constructor<LifecycleEventDataPayload>? = null

    /**
     * The capacity matches exactly the 47 characters of
     * GeneratedJsonAdapter(LifecycleEventDataPayload).
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("LifecycleEventDataPayload").append(')')
    }

    /**
     * beginObject requires the next token to open an object, so a JSON null here fails instead of
     * producing null; the method itself never returns null.
     */
    override fun fromJson(reader: JsonReader): LifecycleEventDataPayload? {
        var adSelectionId: Long? = null
        var adSelectorId: String? = null
        var cacherId: String? = null
        var floorPrice: Double? = null
        var auctionId: String? = null
        var winningBidder: String? = null
        var errorMessage: String? = null
        var displayStrategy: String? = null
        var filterReason: String? = null
        var finishReason: String? = null
        var stopCondition: String? = null
        var adapterInstanceId: Long? = null
        var context: String? = null
        var externalFloorPrice: Double? = null
        var externalPrice: Double? = null
        // Starts with all 32 bits set, where a set bit means its key was not seen; reading only
        // aSI and cI leaves 0xfffffffa.
        var mask = -1
        reader.beginObject()

        while (reader.hasNext()) {
            // Yields the matching option index, or -1 for any name not in the table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, so extra fields do
                    // not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    adSelectionId = nullableLongAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, which gives the same
                    // object as the default because every default is null; a repeated key
                    // overwrites the earlier value.
                    mask = mask and 0x00000001.inv()
                }

                1 -> {
                    adSelectorId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000002.inv()
                }

                2 -> {
                    cacherId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000004.inv()
                }

                3 -> {
                    floorPrice = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x00000008.inv()
                }

                4 -> {
                    auctionId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }

                5 -> {
                    winningBidder = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000020.inv()
                }

                6 -> {
                    errorMessage = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000040.inv()
                }

                7 -> {
                    displayStrategy = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000080.inv()
                }

                8 -> {
                    filterReason = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000100.inv()
                }

                9 -> {
                    finishReason = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000200.inv()
                }

                10 -> {
                    stopCondition = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000400.inv()
                }

                11 -> {
                    adapterInstanceId = nullableLongAdapter.fromJson(reader)
                    mask = mask and 0x00000800.inv()
                }

                12 -> {
                    context = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00001000.inv()
                }

                13 -> {
                    externalFloorPrice = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x00002000.inv()
                }

                14 -> {
                    externalPrice = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x00004000.inv()
                }
            }
        }
        // Consumes the closing brace, leaving the reader just past this object.
        reader.endObject()
        // 0xffff8000 has exactly the low 15 bits clear, which happens only when all fifteen keys
        // were read, so every argument is supplied and no default is needed.
        return if (mask == 0xffff8000.toInt()) {
            LifecycleEventDataPayload(
                adSelectionId,
                adSelectorId,
                cacherId,
                floorPrice,
                auctionId,
                winningBidder,
                errorMessage,
                displayStrategy,
                filterReason,
                finishReason,
                stopCondition,
                adapterInstanceId,
                context,
                externalFloorPrice,
                externalPrice
            )
        } else {
            // Otherwise the synthetic defaults constructor receives the mask, where a set bit
            // means that parameter takes its default. With only aSI and fP read, mask is
            // 0xfffffff6. Its parameter list must match the data class exactly.
            val localConstructorRef = this.constructorRef
                ?: LifecycleEventDataPayload::class.java.getDeclaredConstructor(
                    Long::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Double::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Passes the fifteen values plus the mask and a null marker; an argument whose mask
            // bit is set is replaced by the class default, so the null passed for it is ignored.
            localConstructorRef.newInstance(
                adSelectionId,
                adSelectorId,
                cacherId,
                floorPrice,
                auctionId,
                winningBidder,
                errorMessage,
                displayStrategy,
                filterReason,
                finishReason,
                stopCondition,
                adapterInstanceId,
                context,
                externalFloorPrice,
                externalPrice,
                mask,
                null
            )
        }
    }


    /**
     * Writes a name for every property whatever its value; whether a null value is emitted or
     * dropped with its name depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: LifecycleEventDataPayload?) {
        // A null payload is rejected instead of being written as JSON null.
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // When nulls are serialized, all fifteen keys appear, so reading this output back takes
        // the primary-constructor path.
        writer.beginObject()
        writer.name("aSI")
        nullableLongAdapter.toJson(writer, value.adSelectionId)

        writer.name("aSeI")
        nullableStringAdapter.toJson(writer, value.adSelectorId)

        writer.name("cI")
        nullableStringAdapter.toJson(writer, value.cacherId)

        writer.name("fP")
        nullableDoubleAdapter.toJson(writer, value.floorPrice)

        writer.name("aI")
        nullableStringAdapter.toJson(writer, value.auctionId)

        writer.name("wB")
        nullableStringAdapter.toJson(writer, value.winningBidder)

        writer.name("eM")
        nullableStringAdapter.toJson(writer, value.errorMessage)

        writer.name("dS")
        nullableStringAdapter.toJson(writer, value.displayStrategy)

        writer.name("flR")
        nullableStringAdapter.toJson(writer, value.filterReason)

        writer.name("fnR")
        nullableStringAdapter.toJson(writer, value.finishReason)

        writer.name("sC")
        nullableStringAdapter.toJson(writer, value.stopCondition)

        writer.name("aII")
        nullableLongAdapter.toJson(writer, value.adapterInstanceId)

        writer.name("c")
        nullableStringAdapter.toJson(writer, value.context)

        writer.name("eFP")
        nullableDoubleAdapter.toJson(writer, value.externalFloorPrice)

        writer.name("eEP")
        nullableDoubleAdapter.toJson(writer, value.externalPrice)

        writer.endObject()
    }
}
