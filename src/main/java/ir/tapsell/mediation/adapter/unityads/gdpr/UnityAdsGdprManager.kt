/*
 * Forwards the user's GDPR consent choice to the Unity Ads SDK as metadata.
 */
package ir.tapsell.mediation.adapter.unityads.gdpr

import android.app.Activity
import android.content.Context
import com.unity3d.ads.metadata.MetaData
import ir.tapsell.internal.log.Tlog
import ir.tapsell.mediation.adapter.unityads.UnityAdsAdapter
import ir.tapsell.mediation.gdpr.AdapterGdprManager

class UnityAdsGdprManager(private val context: Context) : AdapterGdprManager<UnityAdsAdapter>() {
    override fun setUserConsent(activity: Activity?, userConsent: Boolean) {
        Tlog.trace("UnityAds", "setUserConsent: $userConsent")
        // Uses the activity when one is given, otherwise the context kept from construction; the
        // set value takes effect only after commit.
        MetaData(activity ?: context).apply {
            set(META_DATA_GDPR, userConsent)
            commit()
        }
    }

    companion object {
        private const val META_DATA_GDPR = "gdpr.consent"
    }
}
