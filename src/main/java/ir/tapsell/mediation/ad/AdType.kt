/*
 * The four ad formats that adapters and requests are tagged with.
 */
package ir.tapsell.mediation.ad

enum class AdType { REWARDED, INTERSTITIAL, BANNER, NATIVE }
