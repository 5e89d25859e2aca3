package replies

import io.flutter.plugin.common.MethodChannel

/** A Flutter call's [result], answered later (code 26). */
class PendingReply(@JvmField val result: MethodChannel.Result)
