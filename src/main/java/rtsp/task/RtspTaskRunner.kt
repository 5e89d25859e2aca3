/*
 * Dispatches a single deferred action, chosen by an integer code, so that one Runnable type can
 * carry work for unrelated subsystems: task scheduling, credential and sign-in callbacks, a
 * captcha bridge, Flutter channels, logging and an RTSP client. Each code casts target and
 * argument to the types that branch expects, so a mismatched pair fails with ClassCastException
 * only when run() executes, not when the runner is built. The largest branch, code 6, takes one
 * received RTSP message as a list of lines. It matches status responses to outstanding requests by
 * CSeq and advances the client's session state, and it answers requests sent by the server with
 * 405. The runner keeps no state of its own; everything it changes lives in the target objects.
 */
package rtsp.task

import collect.HeaderWriter
import collect.ImmutableList
import collect.Lists
import collect.RawMessage

import work.TaskHolder

import strings.Strings

import android.app.Activity
import android.app.job.JobParameters
import android.content.Intent
import android.net.Uri

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.lifecycle.DispatchQueue

import rtsp.Headers
import rtsp.HeadersBuilder
import rtsp.KeepAliveTask
import rtsp.PlayRange
import rtsp.RtpInfoParser
import rtsp.RtspClient
import rtsp.RtspUtils
import rtsp.SdpParser
import rtsp.TransportUnsupportedException

import pending.PendingResult

import com.blackbox.plog.pLogs.PLog
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.stripe.hcaptcha.HCaptchaError
import com.stripe.hcaptcha.webview.HCaptchaJSInterface

import handlers.ResponseHandler

import im.zego.zpns_flutter.internal.utils.ZPNsMessagingBackgroundService

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin

import java.util.Locale
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import activity.BackDispatcher
import activity.HostActivity
import callbacks.Result
import callbacks.ResultCallback
import checks.Checks
import continuation.Resumable
import continuation.ResumableImpl
import continuation.TaskDispatcher
import credentials.CredentialCallbackHolder
import errors.CredentialError
import errors.ErrorResult
import failures.RtspFailure
import listeners.DescribeResponse
import listeners.ResponseListener
import messages.RtspMessage
import observers.DispatcherObserver
import parsing.MalformedMessageException
import payloads.ResponsePayload
import plugin.AssetPlayerHandler
import processing.ResponseProcessor
import replies.PendingReply
import requests.Request
import responses.Response
import signin.AuthCallbackHolder
import text.LineJoiner
import util.MediaUtil
import util.ValueConsumer

/**
 * Runs one of several deferred actions, chosen by [taskType], on [target] with [argument].
 */
class RtspTaskRunner(
    @JvmField val taskType: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // The else branch catches every taskType not listed, negative values included, so a new
        // code needs its own branch placed before else.
        when (taskType) {
            // Code 0 wraps another RtspTaskRunner. The controller is marked started first, then
            // the state update and the nested run happen together under state.lock, so code
            // synchronizing on the same lock cannot run between the update and the nested action.
            0 -> (target as TaskHolder).let {
                val runnable = argument as RtspTaskRunner
                (it.controller as TaskController).markStarted()
                (it.state as TaskState).let { state ->
                    synchronized(state.lock) {
                        state.update()
                        runnable.run()
                    }
                }
            }

            1 -> (target as RequestProcessor).let { processor ->
                val request = argument as Request
                // The request is passed to process together with the processor's own config and a
                // literal 0, and whatever process returns is stored in pendingResult.
                processor.pendingResult.set(processor.process(request, processor.config, 0))
            }

            2 -> (target as ResponseProcessor).process(
                argument as Response
            )

            // Code 3 appends the runnable to the queue and only then calls queue.drainQueue(), so
            // the new item is already queued when that call runs.
            3 -> (target as DispatchQueue).let { queue ->
                val runnable = argument as Runnable
                if (!queue.queue.offer(runnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
                queue.drainQueue()
            }

            // Codes 4 and 5 forward the callback, together with an exception or a holder object,
            // to static helpers on CredentialProviderPlayServicesImpl.
            4 -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(
                target as ResultCallback<Any?, Any?>,
                argument as Exception
            )

            5 -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(
                target as ResultCallback<Any?, Any?>,
                argument as Ref.ObjectRef<*>
            )

            // Code 6 handles one received RTSP message given as its lines in order, with an empty
            // line separating the headers from the body. The first line decides the path: a status
            // line is a reply to one of this client's requests, and anything else must be a
            // request line sent by the server.
            6 -> (target as ResponseListener).let { listener ->
                val messageLines = argument as ImmutableList<String>
                val rtspC = listener.client
                val sender = rtspC.messageSender
                val pendingRequests = rtspC.pendingRequests
                val statusLine = RtspUtils.STATUS_LINE

                if (statusLine.matcher(messageLines[0]).matches()) {
                    // Response to a request sent earlier, matched to it by CSeq.
                    val matcher = statusLine.matcher(messageLines[0])
                    Checks.checkArgument(matcher.matches())
                    // Group 1 of the status line is used as the status code; for "RTSP/1.0 200
                    // OK", statusCode becomes 200 and selects the 200 branch below.
                    val statusCode = matcher.group(1)!!.toInt()
                    val separatorIndex = messageLines.indexOf("")
                    Checks.checkArgument(separatorIndex > 0)
                    val headerLines = messageLines.subList(1, separatorIndex)
                    val builder = HeadersBuilder(3)
                    builder.addAll(headerLines)
                    val headers = Headers(builder)
                    // The body lines are rejoined with the protocol line separator; for a reply to
                    // method 2, this text is parsed as SDP.
                    val body = LineJoiner(RtspUtils.LINE_SEPARATOR, 1).join(messageLines.subList(separatorIndex + 1, messageLines.size))
                    // CSeq is mandatory here. A missing header fails the !! and a non-numeric one
                    // fails toInt, both outside the try below, so either propagates out of run()
                    // instead of reaching RtspClient.fail.
                    val cSeq = headers.get("CSeq")!!.toInt()
                    val sessionListener = rtspC.sessionListener
                    val pendingReq = pendingRequests.get(cSeq)

                    if (pendingReq != null) {
                        // A response whose CSeq has no pending entry is dropped. A matched entry
                        // is removed before handling, so a repeated response with the same CSeq is
                        // dropped too.
                        pendingRequests.remove(cSeq)
                        val method = pendingReq.method
                        // Only MalformedMessageException and IllegalArgumentException raised while
                        // handling the response become a client failure; an IllegalStateException
                        // from the checks or from the else branch escapes run().
                        try {
                            when (statusCode) {
                                200 -> when (method) {
                                    // For these method codes a 200 needs no further action, and
                                    // because let is inline, return leaves run() itself.
                                    1, 3, 7, 8, 9, 11, 12 -> return
                                    2 -> listener.onDescribeResponse(DescribeResponse(headers, SdpParser.parse(body)))
                                    4 -> {
                                        // Code 4 reads the Public header into method codes; if a
                                        // keep-alive task already exists, nothing more is sent.
                                        val publicMethods = ImmutableList.copyOf(RtspUtils.parsePublicHeader(headers.get("Public")))
                                        if (rtspC.keepAliveTask != null) {
                                            return
                                        }
                                        // An empty Public list counts as no restriction, so only a
                                        // non-empty list without code 2 stops with a session
                                        // error. Otherwise a method-2 request accepting
                                        // application/sdp goes to the current URI with the current
                                        // session id.
                                        if (publicMethods.isNotEmpty() && !publicMethods.contains(2)) {
                                            sessionListener.onSessionError("DESCRIBE not supported.", null)
                                            return
                                        }
                                        sender.send(
                                            sender.buildRequest(2, rtspC.sessionId, Lists.create(1,
                                                arrayOf<Any>("Accept", "application/sdp"), null), rtspC.uri)
                                        )
                                        return
                                    }
                                    5 -> listener.onPauseResponse()
                                    6 -> {
                                        // Without a Range header, PlayRange.DEFAULT is used; its
                                        // start time, converted by MediaUtil.toMillis, is what
                                        // onPlaybackStarted receives.
                                        val rangeHeader = headers.get("Range")
                                        val range = if (rangeHeader == null)
                                            PlayRange.DEFAULT
                                        else
                                            PlayRange.parse(rangeHeader)
                                        // A missing RTP-Info header and one that fails to parse
                                        // both give an empty list, so a bad header does not fail
                                        // the play response.
                                        val parsedRtpInfos = try {
                                            val rtpInfoHeader = headers.get("RTP-Info")
                                            if (rtpInfoHeader == null) RawMessage.EMPTY else RtpInfoParser.parse(rtspC.uri, rtpInfoHeader)
                                        } catch (ignored: MalformedMessageException) {
                                            RawMessage.EMPTY
                                        }
                                        val rtpInfos = ImmutableList.copyOf(parsedRtpInfos)

                                        val state = rtspC.sessionState
                                        // This response is accepted only in session state 1 or 2
                                        // and always leaves the state at 2, so a second one in
                                        // state 2 still passes the check.
                                        Checks.checkState((state == 1 || state == 2))
                                        rtspC.sessionState = 2
                                        if (rtspC.keepAliveTask == null) {
                                            // The keep-alive is created once, on the first such
                                            // response, and fires at half the session timeout:
                                            // with sessionTimeoutMs 60000 it is posted after 30000
                                            // ms. The started flag prevents posting it twice.
                                            val keepAliveIntervalMs = rtspC.sessionTimeoutMs / 2L
                                            val keepAlive = KeepAliveTask(rtspC, keepAliveIntervalMs)
                                            rtspC.keepAliveTask = keepAlive
                                            if (!keepAlive.started) {
                                                keepAlive.started = true
                                                keepAlive.handler.postDelayed(keepAlive, keepAliveIntervalMs)
                                            }
                                        }
                                        rtspC.pendingSeekPosition = -9223372036854775807L
                                        rtspC.playbackListener.onPlaybackStarted(MediaUtil.toMillis(range.startTimeUs), rtpInfos)
                                    }
                                    10 -> {
                                        // Code 10 needs both the Session and Transport headers.
                                        // The parsed session header supplies the id, and the
                                        // timeout that is later halved for the keep-alive;
                                        // continueSetup() runs only after state 1 is set.
                                        val sessionHeader = headers.get("Session")
                                        val transportHeader = headers.get("Transport")
                                        if (sessionHeader == null || transportHeader == null)
                                            throw MalformedMessageException.malformed("Missing mandatory session or transport header", null)
                                        val parsedSession = RtspUtils.parseSessionHeader(sessionHeader)
                                        Checks.checkState((rtspC.sessionState != -1))
                                        rtspC.sessionState = 1
                                        rtspC.sessionId = parsedSession.id
                                        rtspC.sessionTimeoutMs = parsedSession.timeoutMs
                                        rtspC.continueSetup()
                                    }
                                    else -> {
                                        // Any other method code answered with 200 throws
                                        // IllegalStateException, which the catches below do not
                                        // handle.
                                        throw IllegalStateException()
                                    }
                                }
                                401 -> {
                                    // Authentication is retried once. A retry needs user info and
                                    // authRetried still false, and the flag is set after the last
                                    // request is resent, so a second 401 fails the client.
                                    if (rtspC.userInfo != null && !rtspC.authRetried) {
                                        val authHeader = headers.values.getAll(Headers.normalize("WWW-Authenticate"))
                                        if (authHeader.isEmpty()) {
                                            throw MalformedMessageException.malformed("Missing WWW-Authenticate header in a 401 response.", null)
                                        }
                                        // Each WWW-Authenticate value is parsed and stored in
                                        // turn. The loop stops at the first value with scheme 2;
                                        // if none has it, the last one parsed stays. For [scheme
                                        // 1, scheme 2, scheme 1], the second is kept.
                                        for (i in authHeader.indices) {
                                            val auth = RtspUtils.parseAuthentication(authHeader[i])
                                            rtspC.authentication = auth
                                            if (auth.scheme == 2) {
                                                break
                                            }
                                        }
                                        sender.retryLast()
                                        rtspC.authRetried = true
                                    } else {
                                        RtspClient.fail(rtspC, RtspFailure(RtspUtils.methodName(method) + " " + statusCode))
                                    }
                                }
                                461 -> {
                                    // The failure message is the method name plus the status code.
                                    // Only a method-10 request whose own Transport header lacks
                                    // "TCP" yields TransportUnsupportedException; any other 461
                                    // becomes a plain failure. The !! requires the pending request
                                    // to carry a Transport header.
                                    val message = RtspUtils.methodName(method) + " " + statusCode
                                    val transportHeader = pendingReq.headers.get("Transport")!!
                                    RtspClient.fail(
                                        rtspC,
                                        if (method == 10 && !transportHeader.contains("TCP"))
                                            TransportUnsupportedException(message)
                                        else
                                            RtspFailure(message)
                                    )
                                }
                                301, 302 -> {
                                    // A redirect returns the session to state 0 unless it is -1.
                                    // The Location URI replaces the client URI, its user info
                                    // replaces the stored one only when present, and a method-2
                                    // request for SDP is sent to the new URI.
                                    if (rtspC.sessionState != -1)
                                        rtspC.sessionState = 0
                                    val location = headers.get("Location")
                                    if (location == null) {
                                        sessionListener.onSessionError("Redirection without new location.", null)
                                    } else {
                                        val uri = Uri.parse(location)
                                        rtspC.uri = uri
                                        val userInfo = RtspUtils.parseUserInfo(uri)
                                        if (userInfo != null) {
                                            rtspC.userInfo = userInfo
                                        }
                                        sender.send(
                                            sender.buildRequest(2, rtspC.sessionId, Lists.create(1,
                                                arrayOf<Any>("Accept", "application/sdp"), null), rtspC.uri)
                                        )
                                    }
                                }
                                else -> {
                                    // Any other status, such as 404, fails the client with the
                                    // method name followed by " 404".
                                    RtspClient.fail(rtspC, RtspFailure(RtspUtils.methodName(method) + " " + statusCode))
                                }
                            }
                        } catch (e: MalformedMessageException) {
                            RtspClient.fail(rtspC, RtspFailure(e))
                        } catch (e: IllegalArgumentException) {
                            RtspClient.fail(rtspC, RtspFailure(e))
                        }
                    }
                } else {
                    // Request from the server: answered with 405 Method Not Allowed.
                    val requestMatcher = RtspUtils.REQUEST_LINE.matcher(messageLines[0])
                    Checks.checkArgument(requestMatcher.matches())
                    RtspUtils.parseMethod(requestMatcher.group(1)!!)
                    Uri.parse(requestMatcher.group(2)!!)
                    val separatorIndex = messageLines.indexOf("")
                    Checks.checkArgument(separatorIndex > 0)
                    val headerLines = messageLines.subList(1, separatorIndex)
                    val builder = HeadersBuilder(3)
                    builder.addAll(headerLines)
                    val requestHeaders = Headers(builder)
                    LineJoiner(RtspUtils.LINE_SEPARATOR, 1).join(messageLines.subList(separatorIndex + 1, messageLines.size))
                    // The reply must echo the server's CSeq; a missing or non-numeric value
                    // escapes run().
                    val cSeq = requestHeaders.get("CSeq")!!.toInt()
                    val client = sender.client
                    // The reply carries status 405 and an empty body, with headers created from
                    // the client's user agent, its session id and that CSeq.
                    val reply = RtspMessage(
                        405,
                        Headers(HeadersBuilder(client.userAgent, client.sessionId, cSeq)),
                        ""
                    )
                    val replyHeaders = reply.headers
                    val status = reply.status
                    Checks.checkArgument(replyHeaders.get("CSeq") != null)
                    val lines = HeaderWriter(4)
                    // Maps the status to its reason phrase. A code outside this table throws
                    // IllegalArgumentException, which is not caught here. For 405 the first line
                    // reads "RTSP/1.0 405 Method Not Allowed".
                    val reason = when (status) {
                        200 -> "OK"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        else -> throw IllegalArgumentException()
                    }
                    lines.add("RTSP/1.0 " + status + " " + reason)
                    val headerMap = replyHeaders.values
                    // Every value of every header name becomes its own "name: value" line;
                    // Locale.US keeps this formatting independent of the device locale.
                    val iterator = headerMap.map.keys.readOnlyIterator()
                    while (iterator.hasNext()) {
                        val name = iterator.next()
                        val values = headerMap.getAll(name)
                        for (index in 0 until values.size) {
                            lines.add(String.format(Locale.US, "%s: %s", name, values[index]))
                        }
                    }
                    // An empty line ends the headers, and the payload (empty for this reply)
                    // follows before the lines are built into one message.
                    lines.add("")
                    lines.add(reply.payload)
                    val message = lines.build()
                    client.messageChannel.send(message)

                    // The sender's next CSeq is raised to at least cSeq + 1 and never lowered: 5
                    // with server CSeq 7 becomes 8, while 9 stays 9.
                    sender.nextCSeq = maxOf(sender.nextCSeq, cSeq + 1)
                }
            }

            // Codes 7 and 8 deliver the argument to the callback as an error or as a result,
            // respectively.
            7 -> (target as ResultCallback<Any?, Any?>).onError(argument)
            8 -> (target as ResultCallback<Any?, Any?>).onResult((argument as Result))
            // Code 9 finishes the held activity only when one is present, and marks the pending
            // result finished only in that case.
            9 -> (target as Ref.ObjectRef<*>).let { holder ->
                val pending = argument as PendingResult
                (holder.element as Activity?)?.let {
                    it.finish()
                    pending.finished = true
                }
            }

            // Codes 10 and 11 pass an error or a string, along with the instance, to static
            // helpers of HCaptchaJSInterface.
            10 -> HCaptchaJSInterface.a(
                target as HCaptchaJSInterface,
                argument as HCaptchaError
            )

            11 -> HCaptchaJSInterface.d(
                target as HCaptchaJSInterface,
                argument as String
            )

            // Codes 12 to 14 report through the auth holder's callback: an error result, a
            // successful result, or the element of the holder passed as argument.
            12 -> (target as AuthCallbackHolder).callback()
                .onError(argument as ErrorResult)

            13 -> (target as AuthCallbackHolder).callback()
                .onResult(argument as Result)

            14 -> (target as AuthCallbackHolder).callback()
                .onError((argument as Ref.ObjectRef<*>).element)

            // Code 15 reports the job done through jobFinished with false, so the scheduler does
            // not reschedule it.
            15 -> (target as JobInfoSchedulerService).let {
                val param = argument as JobParameters
                it.jobFinished(param, false)
            }

            // Code 16 adds a DispatcherObserver, built from 2, the dispatcher and the activity, to
            // the activity's lifecycle.
            16 -> (target as HostActivity).let {
                val dispatcher = argument as BackDispatcher
                it.lifecycle.addObserver(
                    DispatcherObserver(2, dispatcher, it)
                )
            }

            // Codes 17 to 20 mirror codes 12 to 14 on the credential holder, with code 20 passing
            // a CredentialError as the error.
            17 -> (target as CredentialCallbackHolder).callback()
                .onError((argument as ErrorResult))

            18 -> (target as CredentialCallbackHolder).callback()
                .onError((argument as Ref.ObjectRef<*>).element)

            19 -> (target as CredentialCallbackHolder).callback()
                .onResult((argument as Result))

            20 -> (target as CredentialCallbackHolder)
                .callback()
                .onError((argument as CredentialError))

            // Code 21 hands the argument to the consumer unchanged, null included.
            21 -> (target as ValueConsumer<Any?>).accept(argument)

            22 -> (target as ResponseHandler).handle(
                argument as ResponsePayload
            )

            // Code 23 answers the Flutter call with the current status of the handler's player.
            23 -> (target as MethodChannel.Result).let {
                val state = (argument as AssetPlayerHandler).state
                it.success(state.player.status())
            }

            // Code 24 notifies the Dart side through the "onFailed" method, with errorType -1 and
            // the load error's message appended to a fixed prefix.
            24 -> (target as AssetPlayerHandler).let {
                val error = argument as Exception
                it.channel.invokeMethod(
                    "onFailed",
                    mapOf(
                        "errorType" to -1,
                        "errorMsg" to Strings.concat("Failed to load asset: ", error.message)
                    )
                )
            }

            // Code 25 logs through PLog.e, passing target as the first argument and argument as
            // the second.
            25 -> PLog.e(target as String, argument as String)

            // Code 26 completes the reply's result successfully, with the argument as its value.
            26 -> (target as PendingReply).let {
                it.result.success(argument)
            }

            // Code 27 resumes the continuation with Unit on the given dispatcher; the cast
            // requires the ResumableImpl implementation.
            27 -> (target as Resumable).let {
                val dispatcher = argument as TaskDispatcher
                (it as ResumableImpl).resumeIn(dispatcher, Unit)
            }

            // Code 28 passes the intent and the latch to a static helper of
            // ZPNsMessagingBackgroundService.
            28 -> ZPNsMessagingBackgroundService.a(
                target as Intent,
                argument as CountDownLatch
            )

            else -> {
                // Any code not matched above reaches this call with the plugin and the task
                // completion source.
                FlutterFirebaseAuthPlugin.K(
                    target as FlutterFirebaseAuthPlugin,
                    argument as TaskCompletionSource<*>
                )
            }
        }
    }
}
