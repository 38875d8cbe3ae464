package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonMapper
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.SidebarGroup
import flipboard.model.TopicInfo
import flipboard.model.UserInfo
import flipboard.model.UserState
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.lang.reflect.Type

/**
 * The app's HTTP client of the content server: JSON over HTTP at FlapServer.baseUrl(), each call
 * an Observable that runs on the I/O scheduler.
 */
class FlapClient(val http: OkHttpClient = OkHttpClient()) {

    /** The user's followed sections, home favourites and hidden dynamic feeds, as the server orders them. */
    class SectionsResponse {
        var sections: List<Section>? = null
        var favorites: List<Section>? = null
        var optOuts: List<Section>? = null
    }

    /** One page of a section: its description, its items and the key of the next page (null at the end). */
    class SectionResponse {
        var section: Section? = null
        var items: List<FeedItem>? = null
        var sidebarGroups: List<SidebarGroup>? = null
        var nextPageKey: String? = null
        /** The ads of the page's ad items, by item id. */
        var ads: Map<String, flipboard.model.Ad>? = null
    }

    /** The answer to a login: the signed-in user's profile, or the reason it failed. */
    class LoginResponse {
        var success = false
        var errormessage: String? = null
        var user: UserProfile? = null
    }

    /** What the server keeps of a user besides their sections. */
    class UserProfile {
        var uid: String = "0"
        var name: String? = null
        var username: String? = null
        var email: String? = null
        var confirmedEmail = false
        var avatarUrl: String? = null
        var notificationCount = 0
        var readOnly = false
        var briefingUser = false
        var magazines: List<flipboard.model.Magazine>? = null
        var notificationSettings: Map<String, Any>? = null
    }

    /** Topics recommended to the user, for boards they don't have yet. */
    class RecommendedResponse {
        var editorialResults: List<TopicInfo>? = null
    }

    /** The topic groups a board on a root topic can be customized with. */
    class CustomizeResponse {
        var groups: List<TopicGroup> = emptyList()

        class TopicGroup {
            var title: String? = null
            var subsections: List<TopicInfo> = emptyList()
        }
    }

    /** Sections found by a search. */
    class SearchResponse {
        var searchResultItems: List<SearchResultItem> = emptyList()

        class SearchResultItem {
            var remoteid: Any? = null
            var title: String? = null
            var feedType: String? = null
        }
    }

    /** A section's contributors (its owner first). */
    class ContributorsResponse {
        var contributors: List<Commentary>? = null
    }

    /** A plain count, e.g. the user's unread notifications. */
    class CountResponse {
        var count = 0
    }

    /** Calls under the user's account: boards and avatar uploads. */
    inner class Network {
        fun createBoard(title: String?, rootTopicId: String?, topicIds: List<String?>): Observable<BoardsResponse> =
                this@FlapClient.createBoard(title, rootTopicId, topicIds)

        fun uploadAvatarImage(image: RequestBody): Observable<FlapObjectResult<String>> =
                send(me() + "/avatar", image, STRING_RESULT)
    }

    /** Calls on the user's account settings. */
    inner class UserServiceApi {
        fun updateUserEmail(email: String, password: String): Observable<UserInfo> =
                post(me() + "/email", mapOf("email" to email, "password" to password), UserInfo::class.java)
    }

    val network = Network()
    val userService = UserServiceApi()
    val api: FlapApi by lazy { FlapApi(this) }

    /** Topics recommended for new boards. */
    val recommendedBoards: Observable<RecommendedResponse>
        get() = get("/topics/recommended", RecommendedResponse::class.java)

    fun customizeBoard(rootTopicId: String?): Observable<CustomizeResponse> =
            get("/topics/customize" + query("root" to rootTopicId), CustomizeResponse::class.java)

    fun updateBoardAddAndRemoveSections(boardId: String?, add: List<String>?, remove: List<String>?, version: Int): Observable<BoardsResponse> =
            post(me() + "/boards/update", mapOf("boardId" to boardId, "add" to add, "remove" to remove, "version" to version), BoardsResponse::class.java)

    fun createBoard(title: String?, rootTopicId: String?, topicIds: List<String?>): Observable<BoardsResponse> =
            post(me() + "/boards", mapOf("title" to title, "rootTopic" to rootTopicId, "sections" to topicIds.filterNotNull().distinct()), BoardsResponse::class.java)

    fun allBoards(): Observable<BoardsResponse> = get(me() + "/boards", BoardsResponse::class.java)

    fun boardsForSection(remoteId: String): Observable<BoardsResponse> =
            get(me() + "/boards" + query("section" to remoteId), BoardsResponse::class.java)

    fun searchSections(text: String, type: String?): Observable<SearchResponse> =
            get("/search" + query("q" to text, "type" to type), SearchResponse::class.java)

    /** Loads the section's first page again and puts it into the section; its pending changes are then on the server's side. */
    fun syncSection(section: Section): Observable<Section> =
            sectionPage(section.remoteId, null).map { page ->
                section.applyPage(page, false)
                section.hasPendingChanges = false
                section
            }

    fun userSections(uid: String): Observable<SectionsResponse> =
            get("/users/$uid/sections", SectionsResponse::class.java)

    fun favorites(): Observable<SectionsResponse> = get(me() + "/favorites", SectionsResponse::class.java)

    fun follow(section: Section, addToHome: Boolean): Observable<SectionsResponse> =
            post(me() + "/follow", mapOf("section" to section.toLink(), "favorite" to addToHome), SectionsResponse::class.java)

    fun unfollow(remoteIds: List<String>): Observable<SectionsResponse> =
            post(me() + "/unfollow", mapOf("remoteids" to remoteIds), SectionsResponse::class.java)

    fun addFavorite(section: Section): Observable<SectionsResponse> =
            post(me() + "/favorites/add", mapOf("section" to section.toLink()), SectionsResponse::class.java)

    fun removeFavorites(remoteIds: List<String>): Observable<SectionsResponse> =
            post(me() + "/favorites/remove", mapOf("remoteids" to remoteIds), SectionsResponse::class.java)

    fun moveFavorite(from: Int, to: Int): Observable<SectionsResponse> =
            post(me() + "/favorites/move", mapOf("from" to from, "to" to to), SectionsResponse::class.java)

    fun hideFavorite(remoteId: String): Observable<SectionsResponse> =
            post(me() + "/favorites/hide", mapOf("remoteid" to remoteId), SectionsResponse::class.java)

    fun unhideFavorite(remoteId: String): Observable<SectionsResponse> =
            post(me() + "/favorites/unhide", mapOf("remoteid" to remoteId), SectionsResponse::class.java)

    /** One page of a section's items; a null pageKey asks for the first page. */
    fun sectionPage(remoteId: String, pageKey: String?): Observable<SectionResponse> =
            get("/sections" + query("id" to remoteId, "page" to pageKey, "uid" to FlipboardManager.instance.user.uid), SectionResponse::class.java)

    fun contributors(remoteId: String): Observable<ContributorsResponse> =
            get("/sections/contributors" + query("id" to remoteId), ContributorsResponse::class.java)

    fun removeContributor(remoteId: String, contributor: Commentary): Observable<Map<String, Any>> =
            post(me() + "/contributors/remove", mapOf("section" to remoteId, "username" to contributor.authorUsername), MAP_RESULT)

    /** Creates an invite to the section for the given role ("contributor", "reader"); the result is the invite URL. */
    fun createInvite(remoteId: String, title: String?, role: String, rootTopicId: String?): Observable<FlapObjectResult<String>> =
            post(me() + "/invites", mapOf("section" to remoteId, "title" to title, "role" to role, "rootTopic" to rootTopicId), STRING_RESULT)

    fun resendEmailConfirmation(magazineId: String?, from: String?, navFrom: String?): Observable<FlapObjectResult<String>> =
            post(me() + "/email/confirm", mapOf("magazine" to magazineId, "from" to from, "nav_from" to navFrom), STRING_RESULT)

    fun createMagazine(title: String?, description: String?, visibility: String?, category: String?, link: String?): Observable<Map<String, Any>> =
            post(me() + "/magazines", mapOf("title" to title, "description" to description, "magazineVisibility" to visibility, "magazineCategory" to category, "link" to link), MAP_RESULT)

    fun login(email: String, password: String): Observable<LoginResponse> =
            post("/login", mapOf("email" to email, "password" to password), LoginResponse::class.java)

    fun profile(uid: String): Observable<UserProfile> = get("/users/$uid", UserProfile::class.java)

    fun userState(): Observable<UserState> = get(me() + "/state", UserState::class.java)

    /** Changes the user's muting: [action] is one of muteAuthors, unmuteAuthors, unmuteDomains. */
    fun updateMuting(action: String, values: List<Any>): Observable<UserState> =
            post(me() + "/state/" + action, mapOf("values" to values), UserState::class.java)

    fun notificationCount(): Observable<CountResponse> = get(me() + "/notifications/count", CountResponse::class.java)

    /** Marks the user's notifications as read; the answer is the unread count left. */
    fun markNotificationsRead(): Observable<CountResponse> = post(me() + "/notifications/read", emptyMap<String, Any>(), CountResponse::class.java)

    fun refreshBriefingToken(uid: String): Observable<FlapObjectResult<String>> =
            post("/users/$uid/briefing/token", emptyMap<String, Any>(), STRING_RESULT)

    fun registerPushToken(token: String): Observable<FlapObjectResult<String>> =
            post(me() + "/push", mapOf("token" to token), STRING_RESULT)

    /** Sends one usage (or analytics) event: its name and its data. */
    fun submitUsage(event: String, data: Map<String, Any?>): Observable<FlapObjectResult<String>> =
            post("/usage", mapOf("uid" to FlipboardManager.instance.user.uid, "event" to event, "data" to data), STRING_RESULT)

    /** Sends one ad tracking event: the ad's metric value and the tracking URLs it names. */
    fun trackAd(type: String, value: String?, urls: List<String>?, extra: Map<String, Any?>): Observable<FlapObjectResult<String>> =
            post("/ads/track", mapOf("type" to type, "value" to value, "urls" to urls, "data" to extra), STRING_RESULT)

    fun commentary(ids: List<String>): Observable<CommentaryResult> =
            post("/commentary", mapOf("ids" to ids), CommentaryResult::class.java)

    fun config(): Observable<AppSettings.ConfigBundle> = get("/config", AppSettings.ConfigBundle::class.java)

    /** The numeric metric (e.g. "follower") of a section, or none. */
    fun sectionMetric(remoteId: String, type: String): Observable<flipboard.model.Metric> =
            get("/sections/metric" + query("id" to remoteId, "type" to type), flipboard.model.Metric::class.java)

    fun <T> get(path: String, type: Class<T>): Observable<T> = call(path, null, type)

    fun <T> get(path: String, type: Type): Observable<T> = call(path, null, type)

    fun <T> post(path: String, body: Any, type: Class<T>): Observable<T> = call(path, body, type)

    fun <T> post(path: String, body: Any, type: Type): Observable<T> = call(path, body, type)

    /** Posts raw bytes (an upload) to [path], which may be a URL the server gave out. */
    fun <T> send(path: String, body: RequestBody, type: Type): Observable<T> = Observable.fromCallable<T> {
        execute(Request.Builder().url(resolve(path)).post(body).build(), type)
    }.subscribeOn(Schedulers.io())

    private fun <T> call(path: String, body: Any?, type: Type): Observable<T> = Observable.fromCallable<T> {
        val request = Request.Builder().url(resolve(path)).apply {
            if (body != null) post(JsonMapper.toJson(body).toRequestBody(JSON))
        }.build()
        execute(request, type)
    }.subscribeOn(Schedulers.io())

    private fun <T> execute(request: Request, type: Type): T =
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw FlapException(response.code, errorMessage(text))
                GSON.fromJson<T>(text, type)
            }

    /** The current user's part of the server's paths. */
    private fun me() = "/users/" + FlipboardManager.instance.user.uid

    /** The server's error, a status code and its message. */
    class FlapException(val code: Int, val serverMessage: String) : IOException("HTTP $code: $serverMessage")

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val GSON = com.google.gson.Gson()
        private val STRING_RESULT: Type = object : TypeToken<FlapObjectResult<String>>() {}.type
        private val MAP_RESULT: Type = object : TypeToken<Map<String, Any>>() {}.type

        /** A URL as the server gave it (absolute, or a path on the server) made absolute. */
        @JvmStatic
        fun resolve(url: String): String {
            if (url.startsWith("http://") || url.startsWith("https://")) return url
            val base = FlapServer.baseUrl() ?: throw IOException("No server URL set")
            return base.trimEnd('/') + "/" + url.trimStart('/')
        }

        /** Like [resolve], but leaves the URL as it is when no server is set. */
        @JvmStatic
        fun resolveOrNull(url: String?): String? =
                if (url == null) null else try { resolve(url) } catch (e: IOException) { url }

        private fun query(vararg params: Pair<String, Any?>): String {
            val builder = "http://q/".toHttpUrl().newBuilder()
            for ((key, value) in params) if (value != null) builder.addQueryParameter(key, value.toString())
            val query = builder.build().encodedQuery
            return if (query.isNullOrEmpty()) "" else "?$query"
        }

        private fun errorMessage(text: String): String = try {
            JsonMapper.fromJson(text, Map::class.java)?.get("errormessage")?.toString() ?: text
        } catch (e: RuntimeException) {
            text
        }
    }
}
