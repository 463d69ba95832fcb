// Stand-in for Unity Ads' MetaData: keeps the committed values.
package com.unity3d.ads.metadata

class MetaData(context: android.content.Context) : HashMap<String, Any>() {
    fun set(key: String, value: Any) = put(key, value)
    fun commit() = committed.putAll(this)

    companion object {
        val committed = HashMap<String, Any>()
    }
}
