// Stand-in for the push plugin's background service: a() hands the intent to dart, which stands
// for the Dart side, then counts the latch down.
package im.zego.zpns_flutter.internal.utils

import android.content.Intent
import java.util.concurrent.CountDownLatch

object ZPNsMessagingBackgroundService {
    @JvmField var dart: (Intent) -> Unit = {}

    @JvmStatic
    fun a(intent: Intent, latch: CountDownLatch) {
        dart(intent)
        latch.countDown()
    }
}
