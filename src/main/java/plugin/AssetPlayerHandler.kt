package plugin

import io.flutter.plugin.common.MethodChannel

/** Bridges an asset player to Dart through [channel]; [state] holds the player (codes 23, 24). */
class AssetPlayerHandler(@JvmField val channel: MethodChannel, @JvmField val state: State) {
    class State(@JvmField val player: Player)

    /** The player that the host hands in. */
    fun interface Player {
        fun status(): Any?
    }
}
