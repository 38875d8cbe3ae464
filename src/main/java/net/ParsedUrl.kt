package net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A web address taken apart. Addresses written without a scheme ("www.example.com/a") are read
 * as http.
 */
class ParsedUrl private constructor(private val url: HttpUrl) {

    /** The host name, lower-cased (e.g. "www.example.com"). */
    fun host(): String? = url.host

    override fun toString(): String = url.toString()

    companion object {
        /** The parsed address, or null when [url] is not a web address. */
        @JvmStatic
        fun parse(url: String?): ParsedUrl? {
            val text = url?.trim().orEmpty()
            if (text.isEmpty()) return null
            val parsed = text.toHttpUrlOrNull()
                    ?: if (!text.contains("://")) "http://$text".toHttpUrlOrNull() else null
            return parsed?.let { ParsedUrl(it) }
        }
    }
}
