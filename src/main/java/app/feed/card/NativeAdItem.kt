/*
 * Ad item of the constructed-native type, wrapping ad display data.
 */
package app.feed.card

import flipboard.service.AdFlipTracker.AdDisplayData

class NativeAdItem(adHolder: AdDisplayData) : AdItem<AdDisplayData?>(ItemType.AD_CONSTRUCTED_NATIVE, adHolder)
