/*
 * Build settings: a compile-time debug switch and a store server base URL that the repositories
 * read at each request.
 */
package appconfig

object AppBuildConfig {
    /** This is the debug build: ZaloPay's sandbox, debug logging. */
    const val IS_BUILD_DEBUG = true

    /** The store server that the repositories call; a run or a test may point it elsewhere. */
    @JvmField
    var storeUrl: String = System.getProperty("storeUrl") ?: "https://www.storeapp.example"
}
