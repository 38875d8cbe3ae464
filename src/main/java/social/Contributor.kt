package social

import flipboard.model.Image

/**
 * Someone who contributes to a section (a magazine's curator or co-author): the name shown and
 * the picture.
 */
data class Contributor(val name: String?, val image: Image?)
