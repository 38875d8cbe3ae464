/*
 * Treats a section as a thanks section when its remote id contains "thanks" anywhere.
 */
package app.ui

import flipboard.service.Section

object ThanksSectionFilter {
    @JvmStatic
    fun isThanksSection(section: Section): Boolean {
        return isThanksUrl(section.remoteId)
    }

    @JvmStatic
    fun isThanksUrl(url: String): Boolean {
        return url.contains("thanks") || url.contains("auth/thanks")
    }
}
