/*
 * Passes a consent flag to a network; the activity may be null.
 */
package ir.tapsell.mediation.gdpr

import android.app.Activity

abstract class AdapterGdprManager<T> {
    abstract fun setUserConsent(activity: Activity?, userConsent: Boolean)
}
