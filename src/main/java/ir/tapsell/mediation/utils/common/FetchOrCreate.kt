/*
 * Gets, or adds under the map's lock, a replaying Unit relay for a key.
 */
package ir.tapsell.mediation.utils.common

import ir.tapsell.utils.common.rx.Relay

@Suppress("UNCHECKED_CAST")
internal fun MutableMap<String, Any>.fetchOrCreate(key: String) = synchronized(this) { getOrPut(key) { Relay<Unit>(true) } } as Relay<Unit>
