package flipboard.service

/**
 * A content edition (a country's or language's guide) the user can choose.
 */
class Edition {
    var id: String = ""
    var displayName: String? = null
    var locale: String? = null
}
