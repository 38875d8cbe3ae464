package flipboard.service

import com.google.gson.annotations.SerializedName

/**
 * Who can see a magazine. toString() is the label the magazine editor shows; [key] is the value
 * the content server takes.
 */
enum class MagazineVisibility(val key: String, private val label: String) {
    @SerializedName("public")
    publicMagazine("public", "Public"),

    @SerializedName("private")
    privateMagazine("private", "Private");

    override fun toString(): String = label
}
