/*
 * Checks the Moshi adapter for StoreConfig. JSON keys are snake_case forms of the property names.
 * A full object fills every field and writes back identically, in declaration order. Absent keys
 * keep the constructor defaults, and unknown keys of any shape are skipped. An explicit null for a
 * String property fails with a JsonDataException that names both the property and its key.
 */
package vn.co.fennovo.sharkmarket

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.co.fennovo.sharkmarket.models.StoreConfig

class StoreConfigJsonAdapterTest {
    private val adapter = Moshi.Builder().build().adapter(StoreConfig::class.java)

    @Test
    fun fullObjectReadsAndWritesBackTheSameKeys() {
        val json = """{"secure_base_link_url":"a","code":"b","secure_base_static_url":"c","secure_base_media_url":"d",""" +
            """"secure_base_url":"e","timezone":"f","base_static_url":"g","base_url":"h","base_media_url":"i","locale":"j",""" +
            """"default_display_currency_code":"k","weight_unit":"l","id":1,"website_id":2,"base_currency_code":"m",""" +
            """"base_link_url":"n","extension_attributes":{}}"""
        val config = adapter.fromJson(json)!!
        // Spot-checks the String fields, by key: a, b, f, j, l, m and n.
        assertEquals(listOf("a", "b", "f", "j", "l", "m", "n"), with(config) { listOf(secureBaseLinkUrl, code, timezone, locale, weightUnit, baseCurrencyCode, baseLinkUrl) })
        assertEquals(1 to 2, config.id to config.websiteId)
        // Equal strings prove the key names and their order, and that the empty
        // extension_attributes object writes back as {}.
        assertEquals(json, adapter.toJson(config))
    }

    @Test
    fun missingKeysTakeDefaultsAndUnknownKeysAreSkipped() {
        // extra holds nested objects and arrays, to show that the reader skips a whole unknown
        // value.
        val config = adapter.fromJson("""{"code":"b","extra":{"x":[1]},"website_id":2}""")!!
        // extensionAttributes is taken from the parsed value because
        // StoreConfigExtensionAttributes has no equals of its own, so a fresh instance would not
        // compare equal.
        assertEquals(StoreConfig(code = "b", websiteId = 2, extensionAttributes = config.extensionAttributes), config)
    }

    @Test
    fun keyHoldingNullFailsNamingBothNames() {
        // base_url holds null, which the non-null baseUrl cannot take.
        val e = assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"base_url":null}""") }
        assertTrue(e.message, e.message!!.contains("baseUrl") && e.message!!.contains("base_url"))
    }
}
