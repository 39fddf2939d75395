/*
 * Fetches the store's configuration list from the store server and hands out its first entry as an
 * RxJava Single.
 */
package data

import appconfig.AppBuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Single
import vn.co.fennovo.sharkmarket.models.StoreConfig
import java.net.URL

class StoreRepository {
    private val storeConfigsAdapter = Moshi.Builder().build()
        .adapter<List<StoreConfig>>(Types.newParameterizedType(List::class.java, StoreConfig::class.java))

    /** The store's first configuration; an HTTP error or an empty list fails the Single. */
    fun fetchStoreConfig(): Single<StoreConfig> = Single.fromCallable {
        // Runs at each subscription, on the subscriber's scheduler, and reads storeUrl at that
        // moment; a JSON null body fails at the !!.
        storeConfigsAdapter.fromJson(URL(AppBuildConfig.storeUrl + "/rest/V1/store/storeConfigs").readText())!!.first()
    }
}
