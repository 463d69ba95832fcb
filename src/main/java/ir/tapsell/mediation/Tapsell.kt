/*
 * Receives calls from the game, checks their arguments and queues each valid call on the CPU
 * executor as one of the mediator's task objects, so the caller returns before any ad work starts.
 * Requests need a non-null request id and a zone id made of 8-4-4-4-12 hex groups. Show and
 * destroy calls need only a non-null unit id, and consent is passed on unchecked.
 */
package ir.tapsell.mediation

import android.util.Log

import ir.tapsell.internal.cpuExecutor

// Static entry points; calls with invalid parameters are logged and ignored.
object Tapsell
{

    // Logs each rejected id itself. Callers test the request id first, so a null request id skips
    // this check and its log line.
    @JvmStatic
    fun isValidZoneId(zoneId: String?): Boolean {
        val isValid = zoneId != null &&
            zoneId.matches(Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$"))
        if (!isValid) Log.e("Tapsell", "Invalid Zone Id were received for $zoneId")
        return isValid
    }

    @JvmStatic
    fun logInvalidParams(api: String?) {
        Log.e("Tapsell", "Invalid parameters were received for $api api. The call will be ignored.")
    }

    @JvmStatic
    fun destroyBannerAd(unitId: String?) {
        if (unitId != null)
            cpuExecutor(DestroyBannerAdTask(unitId))
        else
            logInvalidParams("banner ad destroy")
    }

    @JvmStatic
    fun destroyNativeAd(unitId: String?) {
        if (unitId != null)
            cpuExecutor(DestroyNativeAdTask(unitId))
        else
            logInvalidParams("native ad destroy")
    }

    @JvmStatic
    fun requestBannerAd(requestId: String?, zoneId: String?, size: Int) {
        if (requestId != null && isValidZoneId(zoneId))
            // The !! cannot fail here, because isValidZoneId returns true only for a non-null id.
            cpuExecutor(RequestBannerAdTask(zoneId!!, size, requestId))
        else
            logInvalidParams("banner ad request")
    }

    @JvmStatic
    fun requestInterstitialAd(requestId: String?, zoneId: String?) {
        if (requestId != null && isValidZoneId(zoneId))
            cpuExecutor(RequestInterstitialAdTask(zoneId!!, requestId))
        else
            logInvalidParams("interstitial ad request")
    }

    @JvmStatic
    fun requestMultipleNativeAds(requestId: String?, zoneId: String?, count: Int) {
        // A count of 1 or less is rejected as invalid; a single ad goes through requestNativeAd.
        if (requestId != null && isValidZoneId(zoneId) && count > 1)
            cpuExecutor(RequestMultipleNativeAdsTask(zoneId!!, count, requestId))
        else
            logInvalidParams("multiple native ads request")
    }

    @JvmStatic
    fun requestNativeAd(requestId: String?, zoneId: String?) {
        if (requestId != null && isValidZoneId(zoneId))
            cpuExecutor(RequestNativeAdTask(zoneId!!, requestId))
        else
            logInvalidParams("native ad request")
    }

    @JvmStatic
    fun requestRewardedAd(requestId: String?, zoneId: String?) {
        if (requestId != null && isValidZoneId(zoneId))
            cpuExecutor(RequestRewardedAdTask(zoneId!!, requestId))
        else
            logInvalidParams("rewarded ad request")
    }

    @JvmStatic
    fun setUserConsent(consent: Boolean) {
        // Consent is queued without any check.
        cpuExecutor(SetUserConsentTask(consent))
    }

    @JvmStatic
    fun showBannerAd(unitId: String?, position: Int) {
        if (unitId != null)
            cpuExecutor(ShowBannerAdTask(position, unitId))
        else
            logInvalidParams("banner ad show")
    }

    @JvmStatic
    fun showInterstitialAd(unitId: String?) {
        if (unitId != null)
            cpuExecutor(ShowInterstitialAdTask(unitId))
        else
            logInvalidParams("interstitial ad show")
    }

    @JvmStatic
    fun showNativeAd(unitId: String?) {
        if (unitId != null)
            cpuExecutor(ShowNativeAdTask(unitId))
        else
            logInvalidParams("native ad show")
    }

    @JvmStatic
    fun showRewardedAd(unitId: String?) {
        if (unitId != null)
            cpuExecutor(ShowRewardedAdTask(unitId))
        else
            logInvalidParams("rewarded ad show")
    }
}
