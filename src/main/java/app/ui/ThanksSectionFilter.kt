package app.ui

import flipboard.service.Section

object ThanksSectionFilter {
    @JvmStatic
    fun isThanksSection(section: Section): Boolean {
        val url = section.remoteId
        return isThanksUrl(url)
    }

    @JvmStatic
    fun isThanksUrl(url: String): Boolean {
        // This is a substring match, so any remote id containing "thanks" anywhere counts.
        return url.contains("thanks") || url.contains("auth/thanks")
    }
}
