/*
 * Requests handed to ad network adapters, each carrying a zone and mediation request ids.
 */
package ir.tapsell.mediation.ad.request

sealed class AdapterRequest(val zoneId: String, val mediationRequestIds: List<String>) {
    class Rewarded(zoneId: String, ids: List<String>) : AdapterRequest(zoneId, ids)
    /**
     * The size is an index into BannerSize, so 0 gives 320x50; an index outside 0..2 throws.
     */
    class Banner(zoneId: String, ids: List<String>, size: Int) : AdapterRequest(zoneId, ids) { val size = BannerSize.entries[size] }
}

enum class BannerSize(val width: Int, val height: Int) { BANNER_320_50(320, 50), BANNER_320_100(320, 100), BANNER_300_250(300, 250) }

interface AdNetworkRequestListener {
    fun onSuccess(id: String)
    fun onFailure(id: String, message: String, errors: List<String>)
}
