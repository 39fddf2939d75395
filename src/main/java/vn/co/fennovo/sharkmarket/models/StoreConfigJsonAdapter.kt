/*
 * Maps one JSON object to a StoreConfig and back with Moshi, using one reader option per key.
 * fromJson walks the keys, reads each value with a shared per-type adapter and clears one bit in a
 * mask per key it sees. It then calls the primary constructor when all 17 keys arrived, and
 * otherwise the Kotlin default-arguments constructor, found by reflection and cached. toJson
 * writes all 17 keys in a fixed order and never omits one.
 */
package vn.co.fennovo.sharkmarket.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class StoreConfigJsonAdapter(moshi: Moshi) : JsonAdapter<StoreConfig>() {
    /**
     * The position of each name here is the index selectName returns, so it must match both the
     * when branch and the mask bit in fromJson (index n clears bit 1 shl n); reordering this list
     * without those breaks decoding.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("secure_base_link_url",
        "code", "secure_base_static_url", "secure_base_media_url", "secure_base_url", "timezone",
        "base_static_url", "base_url", "base_media_url", "locale",
        "default_display_currency_code", "weight_unit", "id", "website_id", "base_currency_code",
        "base_link_url", "extension_attributes")

    /**
     * One adapter serves all 14 String fields; the field name passed is only the one Moshi uses
     * when it reports errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "secureBaseLinkUrl")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "id")

    private val extensionAttributesAdapter: JsonAdapter<StoreConfigExtensionAttributes> =
        moshi.adapter(StoreConfigExtensionAttributes::class.java,
            emptySet(), "extensionAttributes")

    /**
     * Holds the reflective default-arguments constructor once it has been looked up. Volatile lets
     * other threads see the cached value, and if two first calls race, each looks it up and the
     * last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<StoreConfig>? = null

    /**
     * Reads one object and builds a StoreConfig, throwing when a present key holds JSON null and
     * skipping keys it does not know. A key that repeats overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): StoreConfig {
        var secureBaseLinkUrl: String? = null
        var code: String? = null
        var secureBaseStaticUrl: String? = null
        var secureBaseMediaUrl: String? = null
        var secureBaseUrl: String? = null
        var timezone: String? = null
        var baseStaticUrl: String? = null
        var baseUrl: String? = null
        var baseMediaUrl: String? = null
        var locale: String? = null
        var defaultDisplayCurrencyCode: String? = null
        var weightUnit: String? = null
        // The two Int slots start at 0, not null, because they go to primitive int parameters in
        // the reflective call, and null cannot be passed there; when the key is absent, the
        // constructor ignores the 0 and uses the default.
        var id: Int? = 0
        var websiteId: Int? = 0
        var baseCurrencyCode: String? = null
        var baseLinkUrl: String? = null
        var extensionAttributes: StoreConfigExtensionAttributes? = null

        // Starts with every bit set; bits 0 to 16 mean "key not seen yet" for the 17 options in
        // order.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    secureBaseLinkUrl = stringAdapter.fromJson(reader)
                    // The value is tested only to reject JSON null; the same check guards every
                    // branch below.
                    secureBaseLinkUrl
                        ?: throw Util.unexpectedNull("secureBaseLinkUrl",
                            "secure_base_link_url", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    code = stringAdapter.fromJson(reader)
                    code ?: throw Util.unexpectedNull("code", "code", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    secureBaseStaticUrl = stringAdapter.fromJson(reader)
                    secureBaseStaticUrl
                        ?: throw Util.unexpectedNull("secureBaseStaticUrl",
                            "secure_base_static_url", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    secureBaseMediaUrl = stringAdapter.fromJson(reader)
                    secureBaseMediaUrl
                        ?: throw Util.unexpectedNull("secureBaseMediaUrl",
                            "secure_base_media_url", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    secureBaseUrl = stringAdapter.fromJson(reader)
                    secureBaseUrl
                        ?: throw Util.unexpectedNull("secureBaseUrl", "secure_base_url", reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    timezone = stringAdapter.fromJson(reader)
                    timezone ?: throw Util.unexpectedNull("timezone", "timezone", reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    baseStaticUrl = stringAdapter.fromJson(reader)
                    baseStaticUrl ?: throw Util.unexpectedNull("baseStaticUrl", "base_static_url",
                        reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    baseUrl = stringAdapter.fromJson(reader)
                    baseUrl ?: throw Util.unexpectedNull("baseUrl", "base_url", reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    baseMediaUrl = stringAdapter.fromJson(reader)
                    baseMediaUrl ?: throw Util.unexpectedNull("baseMediaUrl", "base_media_url",
                        reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    locale = stringAdapter.fromJson(reader)
                    locale ?: throw Util.unexpectedNull("locale", "locale", reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    defaultDisplayCurrencyCode = stringAdapter.fromJson(reader)
                    defaultDisplayCurrencyCode ?: throw Util.unexpectedNull(
                        "defaultDisplayCurrencyCode", "default_display_currency_code", reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    weightUnit = stringAdapter.fromJson(reader)
                    weightUnit ?: throw Util.unexpectedNull("weightUnit", "weight_unit", reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    id = intAdapter.fromJson(reader)
                    id ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    websiteId = intAdapter.fromJson(reader)
                    websiteId ?: throw Util.unexpectedNull("websiteId", "website_id", reader)
                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    baseCurrencyCode = stringAdapter.fromJson(reader)
                    baseCurrencyCode ?: throw Util.unexpectedNull("baseCurrencyCode",
                        "base_currency_code", reader)
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    baseLinkUrl = stringAdapter.fromJson(reader)
                    baseLinkUrl ?: throw Util.unexpectedNull("baseLinkUrl", "base_link_url", reader)
                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    extensionAttributes = extensionAttributesAdapter.fromJson(reader)
                    extensionAttributes ?: throw Util.unexpectedNull("extensionAttributes",
                        "extension_attributes", reader)
                    mask0 = mask0 and 65536.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When all 17 keys were present, their low bits are all cleared and the upper bits stay
        // set, giving 0xFFFE0000. Every local is then non-null, so the direct constructor runs
        // without reflection.
        return if (mask0 == 0xFFFE0000.toInt()) {
            StoreConfig(
                secureBaseLinkUrl = secureBaseLinkUrl!!,
                code = code!!,
                secureBaseStaticUrl = secureBaseStaticUrl!!,
                secureBaseMediaUrl = secureBaseMediaUrl!!,
                secureBaseUrl = secureBaseUrl!!,
                timezone = timezone!!,
                baseStaticUrl = baseStaticUrl!!,
                baseUrl = baseUrl!!,
                baseMediaUrl = baseMediaUrl!!,
                locale = locale!!,
                defaultDisplayCurrencyCode = defaultDisplayCurrencyCode!!,
                weightUnit = weightUnit!!,
                id = id!!,
                websiteId = websiteId!!,
                baseCurrencyCode = baseCurrencyCode!!,
                baseLinkUrl = baseLinkUrl!!,
                extensionAttributes = extensionAttributes!!
            )
        } else {
            // Takes the 17 field types, then an int mask and the marker type; this is the
            // signature Kotlin gives a constructor with default arguments. For example, if only
            // "locale" was missing, bit 9 (512) stays set, so mask0 is 0xFFFE0000 or 512 and the
            // constructor applies locale's default. A missing key whose parameter has no default
            // still gets null here.
            val localConstructor: Constructor<StoreConfig> = constructorRef ?:
                    StoreConfig::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        StoreConfigExtensionAttributes::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Passes mask0 as the bitmask and null for the marker slot; absent fields go in as
            // null or 0 and are replaced by their defaults.
            localConstructor.newInstance(
                secureBaseLinkUrl,
                code,
                secureBaseStaticUrl,
                secureBaseMediaUrl,
                secureBaseUrl,
                timezone,
                baseStaticUrl,
                baseUrl,
                baseMediaUrl,
                locale,
                defaultDisplayCurrencyCode,
                weightUnit,
                id,
                websiteId,
                baseCurrencyCode,
                baseLinkUrl,
                extensionAttributes,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property under its JSON key, in the same order as options. A null value is
     * rejected rather than written as JSON null, which is why callers wrap the adapter with
     * nullSafe for nullable values.
     */
    override fun toJson(writer: JsonWriter, value_: StoreConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("secure_base_link_url")
        stringAdapter.toJson(writer, value_.secureBaseLinkUrl)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("secure_base_static_url")
        stringAdapter.toJson(writer, value_.secureBaseStaticUrl)
        writer.name("secure_base_media_url")
        stringAdapter.toJson(writer, value_.secureBaseMediaUrl)
        writer.name("secure_base_url")
        stringAdapter.toJson(writer, value_.secureBaseUrl)
        writer.name("timezone")
        stringAdapter.toJson(writer, value_.timezone)
        writer.name("base_static_url")
        stringAdapter.toJson(writer, value_.baseStaticUrl)
        writer.name("base_url")
        stringAdapter.toJson(writer, value_.baseUrl)
        writer.name("base_media_url")
        stringAdapter.toJson(writer, value_.baseMediaUrl)
        writer.name("locale")
        stringAdapter.toJson(writer, value_.locale)
        writer.name("default_display_currency_code")
        stringAdapter.toJson(writer, value_.defaultDisplayCurrencyCode)
        writer.name("weight_unit")
        stringAdapter.toJson(writer, value_.weightUnit)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("website_id")
        intAdapter.toJson(writer, value_.websiteId)
        writer.name("base_currency_code")
        stringAdapter.toJson(writer, value_.baseCurrencyCode)
        writer.name("base_link_url")
        stringAdapter.toJson(writer, value_.baseLinkUrl)
        writer.name("extension_attributes")
        extensionAttributesAdapter.toJson(writer, value_.extensionAttributes)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(StoreConfig)"
}
