package flipboard.service

/**
 * The home carousel already holds the most favourites allowed (AppConfig.maxFavoritesCount).
 */
class FavoritesFullException(message: String = "favorites_full") : Exception(message)
