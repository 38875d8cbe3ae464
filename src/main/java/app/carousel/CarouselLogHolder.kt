/*
 * Shares one logger that the home carousel adapter writes its debug lines through.
 */
package app.carousel

import flipboard.util.AppLogger

internal object CarouselLogHolder {
    val logger = AppLogger.create("home carousel pager")
}
