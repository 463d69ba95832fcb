// Stand-in for the Unity engine's player: holds the activity, keeps the messages sent to the game.
package com.unity3d.player

class UnityPlayer {
    companion object {
        @JvmField var currentActivity: android.app.Activity? = null
        val messages = java.util.concurrent.CopyOnWriteArrayList<String>()

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) = messages.add("$gameObject.$method $message")
    }
}
