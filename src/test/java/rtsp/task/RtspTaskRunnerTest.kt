/*
 * Checks how RtspTaskRunner acts on its target with its argument for each integer code, from 0 to
 * 28 plus an unhandled one. Each test builds a target and an argument, calls run once or more on
 * the test thread, then checks either the ordered events in seen or the state left on the target.
 * JUnit makes a fresh class instance for each test, so seen, callback and result start out new
 * every time. Robolectric supplies the Activity, Log, JobParameters and service behaviour that
 * several codes touch.
 */
package rtsp.task

import activity.BackDispatcher
import activity.HostActivity
import android.app.Activity
import android.app.job.JobParameters
import android.content.Intent
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.lifecycle.DispatchQueue
import callbacks.Result
import callbacks.ResultCallback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.stripe.hcaptcha.HCaptchaError
import com.stripe.hcaptcha.webview.HCaptchaJSInterface
import continuation.ResumableImpl
import credentials.CredentialCallbackHolder
import errors.CredentialError
import errors.ErrorResult
import im.zego.zpns_flutter.internal.utils.ZPNsMessagingBackgroundService
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import pending.PendingResult
import plugin.AssetPlayerHandler
import replies.PendingReply
import requests.Request
import signin.AuthCallbackHolder

@RunWith(RobolectricTestRunner::class)
class RtspTaskRunnerTest {
    /**
     * Records calls in the order they happen, so assertEquals on the whole list checks both
     * content and order.
     */
    private val seen = ArrayList<Any?>()
    /**
     * Tags each call as "result" or "error", so a test can tell which path a code took and not
     * only what value it passed.
     */
    private val callback = object : ResultCallback<Any?, Any?> {
        override fun onResult(result: Any?) { seen.add("result" to result) }
        override fun onError(error: Any?) { seen.add("error" to error) }
    }
    /**
     * An empty Result whose identity is compared, to show that the same object reaches onResult
     * unchanged.
     */
    private val result = object : Result {}

    /**
     * Builds a new runner and runs it at once, so every effect except the deferred binding of code
     * 16 is visible when run returns.
     */
    private fun run(code: Int, target: Any?, argument: Any?) = RtspTaskRunner(code, target, argument).run()

    @Test
    fun code0RunsNestedRunnerUnderLockAfterMarkStarted() {
        val controller = TaskController()
        val state = TaskState()
        // The nested code 21 runner records three facts while it runs: whether the controller was
        // already started, the state's update count, and whether this thread holds state.lock.
        run(0, work.TaskHolder(controller, state), RtspTaskRunner(21, util.ValueConsumer<Any?> {
            seen.add(listOf(controller.started, state.updates, Thread.holdsLock(state.lock)))
        }, null))
        // [true, 1, true] means markStarted ran before the nested runner, the state was updated
        // exactly once, and the nested work ran inside synchronized(state.lock).
        assertEquals(listOf(listOf(true, 1, true)), seen)
    }

    @Test
    fun code1StoresWhatProcessReturns() {
        val processor = object : RequestProcessor("config") {
            // Returns config and flags joined by a slash, so the stored value shows both what was
            // passed in and the flags, as in "config/0".
            override fun process(request: Request, config: Any?, flags: Int) = "$config/$flags"
        }
        run(1, processor, object : Request {})
        assertEquals("config/0", processor.pendingResult.get())
    }

    @Test
    fun codes2And22HandOnTheArgument() {
        val response = object : responses.Response {}
        val payload = object : payloads.ResponsePayload {}
        run(2, processing.ResponseProcessor { seen.add(it) }, response)
        run(22, handlers.ResponseHandler { seen.add(it) }, payload)
        assertEquals(listOf(response, payload), seen)
    }

    @Test
    fun code3QueuesThenDrains() {
        val queue = DispatchQueue()
        run(3, queue, Runnable { seen.add("ran") })
        assertEquals(listOf("ran"), seen)
        assertTrue(queue.queue.isEmpty())
        // offer always refuses, so code 3 cannot enqueue and must throw before anything is
        // drained.
        val full = DispatchQueue(object : ArrayDeque<Runnable>() {
            override fun offer(e: Runnable) = false
        })
        val error = runCatching { run(3, full, Runnable { seen.add("late") }) }.exceptionOrNull()
        assertEquals("cannot enqueue any more runnables", error!!.message)
        // "late" is missing, which shows the refused runnable never ran.
        assertEquals(listOf("ran"), seen)
    }

    @Test
    fun credentialCodesReportToTheCallback() {
        val holder = Ref.ObjectRef<Any?>().apply { element = "held" }
        val error = ErrorResult("e")
        val credentialError = CredentialError("c")
        // Code 4 wraps the exception in a new CredentialError, so only its message can be
        // compared, apart from the list check below.
        run(4, callback, IllegalStateException("boom"))
        // Codes 5, 14 and 18 pass the ObjectRef's element, "held", to onError, not the ref itself.
        run(5, callback, holder)
        run(17, CredentialCallbackHolder(callback), error)
        run(18, CredentialCallbackHolder(callback), holder)
        run(19, CredentialCallbackHolder(callback), result)
        run(20, CredentialCallbackHolder(callback), credentialError)
        assertEquals("boom", ((seen[0] as Pair<*, *>).second as CredentialError).message)
        assertEquals(listOf("error" to "held", "error" to error, "error" to "held", "result" to result,
            "error" to credentialError), seen.drop(1))
    }

    @Test
    fun callbackAndSignInCodesReportToTheCallback() {
        val error = ErrorResult("e")
        run(7, callback, "failed")
        run(8, callback, result)
        run(12, AuthCallbackHolder(callback), error)
        run(13, AuthCallbackHolder(callback), result)
        run(14, AuthCallbackHolder(callback), Ref.ObjectRef<Any?>().apply { element = "held" })
        assertEquals(listOf("error" to "failed", "result" to result, "error" to error, "result" to result,
            "error" to "held"), seen)
    }

    @Test
    fun code9FinishesOnlyAHeldActivity() {
        val pending = PendingResult()
        // With a null element nothing is finished, and pending must stay unfinished too.
        run(9, Ref.ObjectRef<Activity?>(), pending)
        assertFalse(pending.finished)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        run(9, Ref.ObjectRef<Activity?>().apply { element = activity }, pending)
        assertTrue(activity.isFinishing && pending.finished)
    }

    @Test
    fun codes10And11ReportToTheCaptchaListener() {
        val bridge = HCaptchaJSInterface(object : HCaptchaJSInterface.Listener {
            override fun onSuccess(token: String) { seen.add(token) }
            override fun onFailure(error: HCaptchaError) { seen.add(error) }
        })
        val error = HCaptchaError("expired")
        run(10, bridge, error)
        run(11, bridge, "token")
        assertEquals(listOf(error, "token"), seen)
    }

    @Test
    fun code15FinishesTheJobWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Shadow.newInstanceOf makes JobParameters without calling its constructor, and the
        // service shadow records jobFinished and its reschedule flag.
        run(15, service, Shadow.newInstanceOf(JobParameters::class.java))
        assertTrue(shadowOf(service).getIsJobFinished())
        assertFalse(shadowOf(service).getIsRescheduleNeeded())
    }

    @Test
    fun code16BindsTheBackDispatcherOnlyOnCreate() {
        ShadowApplication.setEnableOnBackInvokedCallback(true) // as the manifest asks
        val controller = Robolectric.buildActivity(HostActivity::class.java)
        val activity = controller.get()
        val dispatcher = BackDispatcher { seen.add("back") }
        // The activity is not created yet, so the dispatcher stays unbound until create runs.
        run(16, activity, dispatcher)
        assertNull(dispatcher.dispatcher)
        controller.create()
        assertSame(activity.onBackInvokedDispatcher, dispatcher.dispatcher)
        // Invoking the view root's top back callback acts as a system back press, which must reach
        // the BackDispatcher's lambda.
        controller.visible().get().window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
        assertEquals(listOf("back"), seen)
    }

    @Test
    fun code21HandsOnNullToo() {
        run(21, util.ValueConsumer<Any?> { seen.add(it) }, null)
        assertEquals(listOf(null), seen)
    }

    @Test
    fun flutterCodesAnswerDart() {
        // The channel lambda records each call to Dart as a method-and-arguments pair, and State
        // always answers "paused".
        val handler = AssetPlayerHandler(MethodChannel { method, arguments -> seen.add(method to arguments) },
            AssetPlayerHandler.State { "paused" })
        // Code 23 answers the Dart result with the handler's state, code 24 sends onFailed with
        // errorType -1 and the exception message after "Failed to load asset: ", and code 26
        // replies with 42.
        run(23, MethodChannel.Result { seen.add(it) }, handler)
        run(24, handler, Exception("no file"))
        run(26, PendingReply { seen.add(it) }, 42)
        assertEquals(listOf("paused", "onFailed" to mapOf("errorType" to -1,
            "errorMsg" to "Failed to load asset: no file"), 42), seen)
    }

    @Test
    fun code25LogsAnError() {
        // The target is the tag and the argument is the message, logged at ERROR level.
        run(25, "tag", "message")
        val item = ShadowLog.getLogsForTag("tag").single()
        assertEquals(Log.ERROR to "message", item.type to item.msg)
    }

    @Test
    fun code27ResumesTheCoroutine() {
        var resumable: ResumableImpl? = null
        // Unconfined starts the coroutine eagerly, so it has suspended and set resumable before
        // launch returns.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            suspendCancellableCoroutine<Unit> { resumable = ResumableImpl(it) }
        }
        assertFalse(job.isCompleted)
        // Resuming on Unconfined runs the rest of the coroutine at once, so the job is complete
        // when run returns.
        run(27, resumable, Dispatchers.Unconfined)
        assertTrue(job.isCompleted)
    }

    @Test
    fun code28HandsOnTheIntentThenCountsDown() {
        val intent = Intent("push")
        val latch = CountDownLatch(1)
        // Captures latch.count when Dart is called; 1 proves that the intent is handed on before
        // the latch counts down.
        ZPNsMessagingBackgroundService.dart = { seen.add(it to latch.count) }
        run(28, intent, latch)
        assertEquals(listOf(intent to 1L), seen)
        assertEquals(0L, latch.count)
    }

    @Test
    fun otherCodesCompleteTheAuthTask() {
        val source = TaskCompletionSource<Any?>()
        // -1 matches no listed code, so it falls through to completing the auth task with a null
        // result.
        run(-1, FlutterFirebaseAuthPlugin(), source)
        assertTrue(source.task.isSuccessful)
        assertNull(source.task.result)
    }
}
