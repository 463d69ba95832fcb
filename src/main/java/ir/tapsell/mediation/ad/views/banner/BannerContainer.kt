/*
 * Typed FrameLayout handed to BannerAdapter.showAd to hold a banner.
 */
package ir.tapsell.mediation.ad.views.banner

import android.content.Context
import android.widget.FrameLayout

class BannerContainer(context: Context) : FrameLayout(context)
