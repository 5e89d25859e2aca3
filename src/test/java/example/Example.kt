/*
 * Runs RtspTaskRunner codes 0, 21 and 6 by hand and prints what they did instead of asserting it.
 */
package example

import android.net.Uri
import collect.ImmutableList
import listeners.ResponseListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rtsp.RtspClient
import rtsp.task.RtspTaskRunner
import rtsp.task.TaskController
import rtsp.task.TaskState
import util.ValueConsumer
import work.TaskHolder
import java.io.ByteArrayOutputStream

/** The host's part, under Robolectric: builds runners and prints what a few codes did. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val state = TaskState()
        val consumer = ValueConsumer<Any?> { println("code 21 got: $it") }
        // Code 0 gets a TaskHolder over state, and a code 21 runner holding the consumer and
        // "hello".
        RtspTaskRunner(0, TaskHolder(TaskController(), state), RtspTaskRunner(21, consumer, "hello")).run()
        println("code 0: state updated ${state.updates} time(s)")

        val channel = ByteArrayOutputStream()
        val client = RtspClient(Uri.parse("rtsp://cam.test/live"), "example", channel,
            { message, _ -> println("session error: $message") }, { startMs, _ -> println("playing from $startMs ms") })
        // OPTIONS goes out as CSeq 0, so the reply below carries CSeq: 0 to match it.
        client.messageSender.let { it.send(it.buildRequest(4, null, emptyMap(), client.uri)) }
        val reply = listOf("RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, SETUP, PLAY", "")
        println("client wrote:\n$channel\nserver replied:\n${reply.joinToString("\n")}\n")
        // Cleared so the last print shows only what the reply made the client write.
        channel.reset()
        RtspTaskRunner(6, ResponseListener(client), ImmutableList.copyOf(reply)).run()
        println("code 6: client wrote:\n$channel")
    }
}
