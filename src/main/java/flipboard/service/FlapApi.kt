package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.model.CommunityListResult
import flipboard.model.FlapObjectResult
import flipboard.model.MentionLink
import io.reactivex.Observable
import java.lang.reflect.Type

/**
 * The content server's calls for flipping: composing a flip into magazines, reserving an upload
 * URL and listing the user's community groups.
 */
class FlapApi(private val client: FlapClient) {

    fun getUserCommunityGroups(userid: String?): Observable<CommunityListResult> =
            client.get("/users/${userid ?: FlipboardManager.instance.user.uid}/communities", CommunityListResult::class.java)

    /** Flips [url] with the caption [text] into each magazine of [targets]. */
    fun compose(text: String?, service: String?, url: String?, sectionId: String?, targets: List<String?>, mentions: List<MentionLink>?): Observable<FlapObjectResult<String>> =
            client.post("/users/${FlipboardManager.instance.user.uid}/compose",
                    mapOf("text" to text, "service" to service, "url" to url, "sectionid" to sectionId,
                            "targets" to targets.filterNotNull(), "mentions" to (mentions ?: emptyList())),
                    STRING_RESULT)

    /** Reserves a URL on the server to upload one file to. */
    fun reserveUrl(): Observable<FlapObjectResult<String>> =
            client.post("/users/${FlipboardManager.instance.user.uid}/reserveUrl", emptyMap<String, Any>(), STRING_RESULT)

    companion object {
        internal val STRING_RESULT: Type = object : TypeToken<FlapObjectResult<String>>() {}.type
    }
}
