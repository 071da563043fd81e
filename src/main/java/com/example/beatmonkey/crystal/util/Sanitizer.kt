/*
 * Redacts credential-like substrings from text bound for logs by running a fixed sequence of regex
 * replacements, then caps the length. sanitizeException runs a throwable's message through
 * sanitize and prefixes the simple class name. sanitizeStreamPath cuts a URL down to its path so
 * the query and fragment drop out. The object holds no state beyond regexes compiled once, and
 * every entry point returns a fixed marker instead of throwing.
 */
package com.example.beatmonkey.crystal.util

/**
 * Defensive sanitizer for sensitive fields that may appear in logs or error strings.
 * Redacts Subsonic query-auth (p/t/s), Basic auth, Bearer/JWT tokens, common query/key-value
 * credentials, URL-embedded credentials, JSON credential fields, header lines, cookies and
 * common auth headers; truncates long outputs.
 *
 * Performs a "best-effort" redaction pipeline with multiple regexes applied in sequence.
 */
object Sanitizer {
    private const val DEFAULT_MAX_LENGTH = 500
    /**
     * Longer names come before their prefixes (password, pass, p). The single letters p, t and s
     * match only as whole keys, because every pattern anchors them on both sides.
     */
    private const val SENSITIVE_KEYS =
        "password|subsonic_pass|pass|p|" +
            "subsonic_user|" +
            "access_token|id_token|jwtToken|token|" +
            "authorization|set-cookie|cookie|" +
            "secret|api_key|apikey|auth|" +
            "t|s"

    private val BASIC_AUTH_REGEX =
        Regex("(?i)\\bBasic\\s+[A-Za-z0-9+/=]+")
    private val BEARER_AUTH_REGEX =
        Regex("(?i)\\bBearer\\s+[A-Za-z0-9\\-_\\.=]+")
    private val JWT_REGEX =
        Regex("\\beyJ[A-Za-z0-9\\-_]{8,}\\.[A-Za-z0-9\\-_]{8,}\\.[A-Za-z0-9\\-_]+")
    private val URL_CREDENTIALS_REGEX =
        Regex("(?i)(https?://)([^:\\s/@]+):([^@\\s/]+)@")
    private val JSON_KEY_REGEX =
        Regex("(?i)(\"(?:$SENSITIVE_KEYS)\"\\s*:\\s*)(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,}\\]]+)")
    /**
     * For example, ?u=bob&p=secret becomes ?u=bob&p=[REDACTED]. The value stops at &, #, ; or
     * whitespace.
     */
    private val QUERY_PARAM_REGEX =
        Regex("(?i)([?&;])($SENSITIVE_KEYS)=([^&#;\\s]*)")
    private val KEY_VALUE_REGEX =
        Regex(
            // capture token after key= but stop before common token/pair delimiters:
            // whitespace, comma, semicolon, ampersand, or '>'
            "(?i)\\b($SENSITIVE_KEYS)\\s*=\\s*(?:\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[^\\s,;&>]+)",
        )
    /**
     * The value runs to the end of the line, a comma or a semicolon, so multi-word header values
     * are covered.
     */
    private val HEADER_KEY_VALUE_REGEX =
        Regex("(?i)\\b(Authorization|Set-Cookie|Cookie|$SENSITIVE_KEYS)\\s*:\\s*(?:\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[^\\r\\n,;]+)")

    /**
     * Sanitize a free-form string for safe logging.
     *
     * @param input The input string, possibly containing sensitive data.
     * @param maxLength Maximum allowed length for the result. If longer, truncated.
     * @return Sanitized string with sensitive values redacted.
     */
    fun sanitize(input: String?, maxLength: Int = DEFAULT_MAX_LENGTH): String {
        return try {
            if (input == null) return ""
            if (input.isBlank()) return input

            var out = input

            // Best-effort redaction pipeline.
            out = out.replace(BASIC_AUTH_REGEX, "Basic [REDACTED]")
            out = out.replace(BEARER_AUTH_REGEX, "Bearer [REDACTED]")
            // Catches bare JWTs without a Bearer prefix: three dot-separated base64url parts, the
            // first beginning with eyJ.
            out = out.replace(JWT_REGEX, "[REDACTED]")
            out = out.replace(URL_CREDENTIALS_REGEX, "$1[REDACTED]:[REDACTED]@")
            out = out.replace(JSON_KEY_REGEX, "$1\"[REDACTED]\"")
            out = out.replace(QUERY_PARAM_REGEX, "$1$2=[REDACTED]")
            out = out.replace(KEY_VALUE_REGEX, "$1=[REDACTED]")
            // This runs last. Authorization: Basic abc first becomes Basic [REDACTED] and then
            // collapses to Authorization: [REDACTED].
            out = out.replace(HEADER_KEY_VALUE_REGEX, "$1: [REDACTED]")

            // For example, a 600-character result with the default limit keeps 500 characters plus
            // the 14-character suffix, 514 in all.
            if (out.length > maxLength) {
                out.take(maxLength) + "...[TRUNCATED]"
            } else {
                out
            }
        } catch (t: Throwable) {
            // Fail closed: return a redacted marker — do NOT rethrow or leak the original input.
            "[REDACTED]"
        }
    }

    /**
     * Sanitize a Throwable into a single short string suitable for logs.
     *
     * Format:
     *  - SimpleClassName
     *  - If message present and not blank: ": <sanitized message>"
     *
     * The message is sanitized and capped to maxLength characters.
     */
    fun sanitizeException(throwable: Throwable?, maxLength: Int = 150): String {
        if (throwable == null) return ""

        return try {
            // Anonymous classes have an empty simpleName, so they print as Throwable.
            val cls = throwable.javaClass.simpleName.ifEmpty { "Throwable" }
            val rawMsg = throwable.message
            if (rawMsg.isNullOrBlank()) return cls

            // sanitize() will redact sensitive substrings and cap length to maxLength
            val sanitizedMsg = sanitize(rawMsg, maxLength)

            // Build the final string
            return "$cls: $sanitizedMsg"
        } catch (t: Throwable) {
            // Fail-closed: don't echo original message/class when sanitization fails
            "Exception: [REDACTED]"
        }
    }

    /**
     * Convert a stream URL (query included) into a short URL path safe for logs.
     * Returns the path segment (e.g. "/stream/12345") or an empty string for a null or blank URL.
     */
    fun sanitizeStreamPath(url: String?): String {
        if (url == null || url.isBlank()) return ""
        return try {
            val withoutQuery = url.substringBefore('?').substringBefore('#')

            val start = if (withoutQuery.contains("://")) {
                withoutQuery.indexOf("://") + 3
            } else if (withoutQuery.startsWith('/')) {
                0
            } else {
                -1
            }

            val path = when {
                start >= 0 -> {
                    val slash = withoutQuery.indexOf('/', start)
                    if (slash >= 0) withoutQuery.substring(slash) else return "/" + withoutQuery.trimStart('/')
                }
                else -> "/" + withoutQuery.trimStart('/')
            }

            path
        } catch (t: Throwable) {
            // Fail closed: return only the final segment to avoid leaking query params/credentials
            try {
                // The fallback keeps only the text from the last slash before any ?, for example
                // /12, or returns / when there is no slash.
                val withoutQuery = url.substringBefore('?')
                val lastSlash = withoutQuery.lastIndexOf('/')
                if (lastSlash >= 0) {
                    withoutQuery.substring(lastSlash)
                } else {
                    "/"
                }
            } catch (_: Throwable) {
                ""
            }
        }
    }
}
