/*
 * Converts HybridDynamicConfig to and from a JSON object with fifteen short keys, using Moshi.
 * fromJson matches each key against the options table by index and reads its value with one of
 * five shared value adapters. It clears one bit per key in an int mask. When every key was seen,
 * the primary constructor is called directly. Otherwise a reflected Kotlin defaults constructor is
 * used: it is looked up once, cached in constructorRef, and receives the mask so absent properties
 * take their declared defaults. toJson writes the same keys in the same order.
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

class HybridDynamicConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HybridDynamicConfig>() {

    /**
     * Key order matters: selectName returns the index of the matched key, and that index picks the
     * branch, the bit and the property in fromJson. A new key must be appended here, given the
     * next bit, and added to toJson, to both constructor calls and to the reflected parameter
     * list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("p",
        "eA", "a", "eF", "sFP", "fTS", "tFRs", "lR", "lRD", "pS", "oZT",
        "cMB", "mLT", "mP", "eNFT")

    /**
     * Each value adapter serves every property of its type; this one reads and writes the three
     * BigDecimal keys.
     */
    private val nullableBigDecimalAdapter: JsonAdapter<BigDecimal?> =
            moshi.adapter(BigDecimal::class.java, emptySet(), "price")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "emaAlpha")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "explorationFloors")

    /**
     * Builds the parameterised type List<Double> with boxed elements, so the whole list is read
     * and written by one adapter.
     */
    private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
            emptySet(), "targetFillRates")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "coldModeBehavior")

    /**
     * Holds the reflected defaults constructor. Volatile makes a stored reference visible to other
     * threads; two threads may both look it up on first use, which only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<HybridDynamicConfig>? = null

    override fun toString(): String = "GeneratedJsonAdapter(HybridDynamicConfig)"

    /**
     * Each local starts null and stays null unless its key appears. mask starts at -1, with all
     * bits set, and each recognised key clears its own bit. After the loop, a bit still set among
     * bits 0 to 14 means that key was absent.
     */
    override fun fromJson(reader: JsonReader): HybridDynamicConfig {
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
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Duplicate keys are not rejected: a later value overwrites the earlier one, and the
            // already cleared bit stays cleared.
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is skipped together with its value, so extra fields in the
                    // input are ignored rather than failing the read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // The bit is cleared whatever value was read, including a JSON null. An
                    // explicit null therefore counts as present and bypasses the declared default,
                    // while a missing key keeps it.
                    price = nullableBigDecimalAdapter.fromJson(reader)
                    // Example: an object holding only "p" and "eA" ends with mask = 0xFFFFFFFC,
                    // with bits 0 and 1 cleared.
                    mask = mask and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    emaAlpha = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    adjustment = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    explorationFloors = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    safeFloorPercent = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    fillsToSwitch = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    targetFillRates = nullableListOfDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    learningRate = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    learningRateDecay = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    priorStrength = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFDFF.toInt()
                }
                10 -> {
                    outlierZThreshold = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFBFF.toInt()
                }
                11 -> {
                    coldModeBehavior = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFF7FF.toInt()
                }
                12 -> {
                    minLearnThreshold = nullableBigDecimalAdapter.fromJson(reader)
                    mask = mask and 0xFFFFEFFF.toInt()
                }
                13 -> {
                    minPrice = nullableBigDecimalAdapter.fromJson(reader)
                    mask = mask and 0xFFFFDFFF.toInt()
                }
                14 -> {
                    emaNoFillTolerance = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0xFFFFBFFF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFF8000 is -1 with exactly bits 0 to 14 cleared, reached only when all fifteen keys
        // were read; no default is then needed, so the constructor is called without reflection.
        // For an empty object the mask stays -1, and every property takes its default through the
        // other branch.
        if (mask == 0xFFFF8000.toInt()) {
            return HybridDynamicConfig(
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
        emaNoFillTolerance = emaNoFillTolerance
      )
      } else {
        // Not every property was present: use the synthetic defaults constructor with the presence mask
        @Suppress("UNCHECKED_CAST")
        val localConstructor = this.constructorRef ?: HybridDynamicConfig::class.java.getDeclaredConstructor(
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
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // Set bits in mask tell the synthetic constructor which parameters take their declared
        // defaults. The trailing null fills the marker parameter.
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
            mask,
            null
        )
      }
    }

    /**
     * Writes all fifteen keys in options order on every call. A null HybridDynamicConfig is
     * rejected outright. A null property is passed to its value adapter, and whether its key then
     * appears in the output depends on how that adapter and the writer handle nulls.
     */
    override fun toJson(writer: JsonWriter, value: HybridDynamicConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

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

        // Because both methods use the same keys, a value written with every key present reads
        // back through the direct-constructor branch.
        writer.endObject()
    }
}
