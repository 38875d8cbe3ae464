/*
 * Ad item of the VAST type, wrapping ad display data.
 */
package app.feed.card

import flipboard.service.AdFlipTracker.AdDisplayData

class VastAdItem(adHolder: AdDisplayData) : AdItem<AdDisplayData?>(ItemType.AD_VAST, adHolder)
