/*
 * Base initializer for an ad network. A subclass calls register to store its consent manager and
 * adapters and to enter itself in the mediator's network map.
 */
package ir.tapsell.mediation.adnetwork

import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.mediation.adnetwork.adapter.AdTypeAdapter
import ir.tapsell.mediation.gdpr.AdapterGdprManager
import ir.tapsell.mediation.graph

abstract class AdNetwork(val name: Name) : TapsellComponentInitializer() {
    enum class Name { UnityAds }

    lateinit var gdprManager: AdapterGdprManager<*>
    lateinit var adapters: List<AdTypeAdapter<*>>
    abstract fun initialize(config: Map<String, Any>)

    fun register(gdprManager: AdapterGdprManager<*>, vararg adapters: AdTypeAdapter<*>) {
        this.gdprManager = gdprManager
        this.adapters = adapters.toList()
        // A second network with the same name replaces the first in the map.
        graph.mediatorComponent.adNetworks[name] = this
    }
}

class AdOptions {
    class Rewarded
    class Banner
}
