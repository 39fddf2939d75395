package vn.co.fennovo.sharkmarket.models

import com.squareup.moshi.JsonClass

/** One of the store's configurations (read and written by StoreConfigJsonAdapter). */
@JsonClass(generateAdapter = true)
data class StoreConfig(
    val secureBaseLinkUrl: String = "",
    val code: String = "",
    val secureBaseStaticUrl: String = "",
    val secureBaseMediaUrl: String = "",
    val secureBaseUrl: String = "",
    val timezone: String = "",
    val baseStaticUrl: String = "",
    val baseUrl: String = "",
    val baseMediaUrl: String = "",
    val locale: String = "",
    val defaultDisplayCurrencyCode: String = "",
    val weightUnit: String = "",
    val id: Int = -1,
    val websiteId: Int = -1,
    val baseCurrencyCode: String = "",
    val baseLinkUrl: String = "",
    val extensionAttributes: StoreConfigExtensionAttributes = StoreConfigExtensionAttributes()
)
