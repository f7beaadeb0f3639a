/*
 * Converts FixedHybridConfig to and from a JSON object whose sixteen properties sit under short
 * keys. fromJson reads the object once, storing each recognized value and clearing that key's bit
 * in a mask. It then builds the object with the primary constructor when every key appeared;
 * otherwise it uses Kotlin's synthetic defaults constructor, which substitutes declared defaults
 * for the absent keys. toJson writes the keys back in the same order through the same per-type
 * delegate adapters. The options list, the when branches, the bit values and the constructor
 * argument order must all stay aligned.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

internal class FixedHybridConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FixedHybridConfig>() {
    /**
     * Positions here are the indices selectName returns. Key i is handled by branch i and tracked
     * by mask bit 1 shl i, so inserting or reordering a key shifts every later branch, bit and
     * constructor argument.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "p",
        "eA",
        "a",
        "eF",
        "sFP",
        "fTS",
        "tFRs",
        "lR",
        "lRD",
        "pS",
        "oZT",
        "cMB",
        "mLT",
        "mP",
        "eNFT",
        "sP",
    )

    /**
     * Each value type gets one delegate that is shared by every property of that type. This one
     * serves p, mLT and mP.
     */
    private val nullableBigDecimalAdapter: JsonAdapter<BigDecimal?> =
        moshi.adapter<BigDecimal?>(BigDecimal::class.java, emptySet(), "price")

    /**
     * Shared by all nine Double properties, so a change to how Doubles parse affects every one of
     * them.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "emaAlpha")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "explorationFloors")

    /**
     * Built from a parameterized List<Double> type so that list elements are read and written as
     * boxed Doubles.
     */
    private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
        moshi.adapter<List<Double>?>(Types.newParameterizedType(List::class.java, Double::class.javaObjectType), emptySet(), "targetFillRates")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "coldModeBehavior")

    /**
     * Caches the reflective constructor lookup so that getDeclaredConstructor normally runs once
     * per adapter. Volatile makes a value cached by one thread visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<FixedHybridConfig>? = null

    /**
     * The capacity of 39 matches the exact length of "GeneratedJsonAdapter(FixedHybridConfig)": 21
     * + 17 + 1 characters.
     */
    override fun toString(): String =
        buildString(39) {
            append("GeneratedJsonAdapter(").append("FixedHybridConfig").append(')')
        }

    /**
     * A key that is absent and a key given as JSON null both leave its local null. Only the mask
     * records which keys were present, and that decides whether a declared default or the null is
     * used.
     */
    override fun fromJson(reader: JsonReader): FixedHybridConfig {
        var price: BigDecimal? = null
        var emaAlpha: Double? = null
        var adjustment: Double? = null
        var explorationFloors: Int? = null
        var safeFloorPercent: Double? = null
        var fillsToSwitch: Int? = null
        var targetFillRates: List<Double>? = null
        var learningRate: Double? = null
        var learningRateDecay: Double? = null
        var priorStrength: Double? = null
        var outlierZThreshold: Double? = null
        var coldModeBehavior: String? = null
        var minLearnThreshold: BigDecimal? = null
        var minPrice: BigDecimal? = null
        var emaNoFillTolerance: Double? = null
        var snapPercent: Double? = null
        // Starts with all 32 bits set. Bits 0 to 15 are cleared as keys arrive, and the upper 16
        // bits are never touched.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    price = nullableBigDecimalAdapter.fromJson(reader)
                    // A repeated key overwrites the earlier value, and clearing an already cleared
                    // bit changes nothing, so the last occurrence wins.
                    mask = mask and 0x01.inv()
                }
                1 -> {
                    emaAlpha = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    adjustment = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    explorationFloors = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    safeFloorPercent = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    fillsToSwitch = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    targetFillRates = nullableListOfDoubleAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    learningRate = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    learningRateDecay = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    priorStrength = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    outlierZThreshold = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    coldModeBehavior = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    minLearnThreshold = nullableBigDecimalAdapter.fromJson(reader)
                    mask = mask and 0x1000.inv()
                }
                13 -> {
                    minPrice = nullableBigDecimalAdapter.fromJson(reader)
                    mask = mask and 0x2000.inv()
                }
                14 -> {
                    emaNoFillTolerance = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x4000.inv()
                }
                15 -> {
                    snapPercent = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x8000.inv()
                }
                -1 -> {
                    // For an unrecognized key selectName returns -1 without consuming the name, so
                    // the name must be skipped before its value, whatever the value's shape.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all sixteen low bits from -1 leaves exactly 0xFFFF0000. That happens only when
        // every key was read at least once, so no defaults are needed.
        if (mask == 0xFFFF0000.toInt()) {
            return FixedHybridConfig(
                price = price,
                emaAlpha = emaAlpha,
                adjustment = adjustment,
                explorationFloors = explorationFloors,
                safeFloorPercent = safeFloorPercent,
                fillsToSwitch = fillsToSwitch,
                targetFillRates = targetFillRates,
                learningRate = learningRate,
                learningRateDecay = learningRateDecay,
                priorStrength = priorStrength,
                outlierZThreshold = outlierZThreshold,
                coldModeBehavior = coldModeBehavior,
                minLearnThreshold = minLearnThreshold,
                minPrice = minPrice,
                emaNoFillTolerance = emaNoFillTolerance,
                snapPercent = snapPercent,
            )
        } else {
            // Example: an object with only p and mP leaves mask 0xFFFFDFFE. Its set bits make the
            // synthetic constructor use declared defaults for the other fourteen parameters.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: FixedHybridConfig::class.java.getDeclaredConstructor(
                BigDecimal::class.java,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaObjectType,
                List::class.java,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                String::class.java,
                BigDecimal::class.java,
                BigDecimal::class.java,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
            // The mask fills the Int parameter from the lookup above, and the trailing null fills
            // the DefaultConstructorMarker slot. The argument order must match the parameter types
            // listed there.
            return localConstructor.newInstance(
                price,
                emaAlpha,
                adjustment,
                explorationFloors,
                safeFloorPercent,
                fillsToSwitch,
                targetFillRates,
                learningRate,
                learningRateDecay,
                priorStrength,
                outlierZThreshold,
                coldModeBehavior,
                minLearnThreshold,
                minPrice,
                emaNoFillTolerance,
                snapPercent,
                mask,
                null,
            )
        }
    }

    /**
     * A null value throws instead of writing JSON null, so callers needing nullable output must
     * wrap this adapter.
     */
    override fun toJson(writer: JsonWriter, value: FixedHybridConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All sixteen names are written in options order, each through the delegate that fromJson
        // uses for that key, so output written here parses back with the same keys.
        writer.beginObject()
        writer.name("p")
        nullableBigDecimalAdapter.toJson(writer, value.price)
        writer.name("eA")
        nullableDoubleAdapter.toJson(writer, value.emaAlpha)
        writer.name("a")
        nullableDoubleAdapter.toJson(writer, value.adjustment)
        writer.name("eF")
        nullableIntAdapter.toJson(writer, value.explorationFloors)
        writer.name("sFP")
        nullableDoubleAdapter.toJson(writer, value.safeFloorPercent)
        writer.name("fTS")
        nullableIntAdapter.toJson(writer, value.fillsToSwitch)
        writer.name("tFRs")
        nullableListOfDoubleAdapter.toJson(writer, value.targetFillRates)
        writer.name("lR")
        nullableDoubleAdapter.toJson(writer, value.learningRate)
        writer.name("lRD")
        nullableDoubleAdapter.toJson(writer, value.learningRateDecay)
        writer.name("pS")
        nullableDoubleAdapter.toJson(writer, value.priorStrength)
        writer.name("oZT")
        nullableDoubleAdapter.toJson(writer, value.outlierZThreshold)
        writer.name("cMB")
        nullableStringAdapter.toJson(writer, value.coldModeBehavior)
        writer.name("mLT")
        nullableBigDecimalAdapter.toJson(writer, value.minLearnThreshold)
        writer.name("mP")
        nullableBigDecimalAdapter.toJson(writer, value.minPrice)
        writer.name("eNFT")
        nullableDoubleAdapter.toJson(writer, value.emaNoFillTolerance)
        writer.name("sP")
        nullableDoubleAdapter.toJson(writer, value.snapPercent)
        writer.endObject()
    }
}
