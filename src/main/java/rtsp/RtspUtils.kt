/*
 * Converts between RTSP method names and codes, and parses the Public, Session and
 * WWW-Authenticate headers and a URI's user info. Code n names METHODS[n - 1], so the list order
 * fixes every code. An Authentication parsed from a challenge later builds each Authorization
 * value, as Basic or as an MD5 Digest.
 */
package rtsp

import android.net.Uri
import java.security.MessageDigest
import java.util.Base64
import java.util.regex.Pattern
import parsing.MalformedMessageException

/** RTSP 1.0 (RFC 2326) message rules. Method codes are 1 to 12, in the order of [METHODS]. */
object RtspUtils {
    /**
     * Group 1 is the status code and group 2 the reason, e.g. 401 and Unauthorized.
     */
    @JvmField val STATUS_LINE: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)")
    @JvmField val REQUEST_LINE: Pattern = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"

    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY",
        "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"
    )
    private val PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"")

    /**
     * Code 4 gives OPTIONS; codes outside 1 to 12 throw IndexOutOfBoundsException.
     */
    @JvmStatic
    fun methodName(method: Int) = METHODS[method - 1]

    /** The code of [name]; an unknown name throws IllegalArgumentException. */
    @JvmStatic
    fun parseMethod(name: String): Int {
        // The match is exact and case-sensitive, so "options" is unknown.
        val index = METHODS.indexOf(name)
        require(index >= 0) { "Unknown method $name" }
        return index + 1
    }

    /** The method codes that a Public header lists; none when it is missing. */
    @JvmStatic
    fun parsePublicHeader(header: String?): List<Int> =
        if (header.isNullOrBlank()) emptyList() else header.split(",").map { parseMethod(it.trim()) }

    /** The user name and password in [uri], or null when it has none. */
    @JvmStatic
    fun parseUserInfo(uri: Uri): UserInfo? {
        val info = uri.userInfo ?: return null
        return UserInfo(info.substringBefore(':'), info.substringAfter(':', ""))
    }

    /** A Session header: the id, then an optional timeout in seconds. */
    @JvmStatic
    fun parseSessionHeader(value: String): SessionHeader {
        val parts = value.split(";")
        val timeout = parts.drop(1).map { it.trim() }.firstOrNull { it.startsWith("timeout=") }
        // The first timeout= after the id counts: "s1;timeout=20" gives s1 and 20000 ms, and no
        // timeout gives 60000 ms.
        return SessionHeader(parts[0].trim(), timeout?.substringAfter('=')?.toLong()?.times(1000) ?: 60000L)
    }

    /** A WWW-Authenticate value, Basic (scheme 1) or Digest (scheme 2). */
    @JvmStatic
    fun parseAuthentication(value: String): Authentication {
        // The scheme is the text before the first space, matched with case.
        val scheme = when (value.substringBefore(' ')) {
            "Basic" -> 1
            "Digest" -> 2
            else -> throw MalformedMessageException.malformed("Invalid WWW-Authenticate header $value", null)
        }
        val parameters = HashMap<String, String>()
        val matcher = PARAMETER.matcher(value)
        // Every name="value" pair in the value is kept; a repeated name keeps its last value.
        while (matcher.find()) parameters[matcher.group(1)!!] = matcher.group(2)!!
        val realm = parameters["realm"]
        val nonce = parameters["nonce"]
        // Basic needs only a realm, while Digest also needs a nonce; a missing nonce or opaque
        // becomes empty.
        if (realm == null || (scheme == 2 && nonce == null))
            throw MalformedMessageException.malformed("Invalid WWW-Authenticate header $value", null)
        return Authentication(scheme, realm, nonce.orEmpty(), parameters["opaque"].orEmpty())
    }

    class UserInfo(@JvmField val username: String, @JvmField val password: String)

    class SessionHeader(@JvmField val id: String, @JvmField val timeoutMs: Long)

    class Authentication(
        @JvmField val scheme: Int,
        @JvmField val realm: String,
        @JvmField val nonce: String,
        @JvmField val opaque: String
    ) {
        /** The Authorization header value for [method] on [uri] (RFC 2617). */
        fun authorization(userInfo: UserInfo, method: Int, uri: Uri): String {
            if (scheme == 1) {
                val token = userInfo.username + ":" + userInfo.password
                // user:password as UTF-8 bytes, Base64-encoded.
                return "Basic " + Base64.getEncoder().encodeToString(token.toByteArray())
            }
            // The response is MD5 of HA1:nonce:HA2, where HA1 hashes user:realm:password and HA2
            // hashes method:uri, with no qop.
            val ha1 = md5(userInfo.username + ":" + realm + ":" + userInfo.password)
            val ha2 = md5(methodName(method) + ":" + uri)
            val response = md5("$ha1:$nonce:$ha2")
            val header = "Digest username=\"${userInfo.username}\", realm=\"$realm\", nonce=\"$nonce\", " +
                "uri=\"$uri\", response=\"$response\""
            // opaque is echoed only when the challenge had one.
            return if (opaque.isEmpty()) header else "$header, opaque=\"$opaque\""
        }

        /**
         * Lower-case hex, two digits per byte.
         */
        private fun md5(text: String) =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
