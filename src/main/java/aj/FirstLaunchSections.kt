package aj

import androidx.core.content.edit
import flipboard.json.JsonMapper
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import flipboard.util.AppLogger
import java.io.IOException

/**
 * First launch: the sections a new user starts with (from the app's bundled config, assets/
 * first_launch_sections.json), and what the launch came from (a section, a link, the page that
 * referred it, the sign-in source), kept in the app's settings until it has been reported.
 */
object FirstLaunchSections {
    private const val CONFIG_ASSET = "first_launch_sections.json"
    private const val KEY_SECTION_ID = "first_launch_section_id"
    private const val KEY_URL = "first_launch_url"
    private const val KEY_REFER_URL = "first_launch_refer_url"
    private const val KEY_SIGN_IN_SOURCE = "first_launch_sign_in_source"

    /** The first-launch config. */
    class Config {
        /** The sections added for a new user, in order. */
        var TopicPickerDefaultSections: List<FirstRunSection>? = null
    }

    /** One section a new user starts with. */
    class FirstRunSection {
        var remoteid: String? = null
        var title: String? = null
        var feedType: String? = null
        var service: String? = null
        var imageURL: String? = null
    }

    private var config: Config? = null
    private var configRead = false

    /** The bundled config, read once; null when the app bundles none (or it can't be read). */
    @JvmStatic
    @Synchronized
    fun config(): Config? {
        if (!configRead) {
            configRead = true
            config = try {
                FlipboardManager.instance.appContext.assets.open(CONFIG_ASSET).bufferedReader().use {
                    JsonMapper.fromJson(it.readText(), Config::class.java)
                }
            } catch (e: IOException) {
                AppLogger.ROOT.debug("no first-launch config: %s", e)
                null
            }
        }
        return config
    }

    @JvmStatic
    fun sectionId(): String? = read(KEY_SECTION_ID)

    @JvmStatic
    fun url(): String? = read(KEY_URL)

    @JvmStatic
    fun referUrl(): String? = read(KEY_REFER_URL)

    @JvmStatic
    fun setSectionId(sectionId: String?) = write(KEY_SECTION_ID, sectionId)

    @JvmStatic
    fun setUrl(url: String?) = write(KEY_URL, url)

    @JvmStatic
    fun setReferUrl(referUrl: String?) = write(KEY_REFER_URL, referUrl)

    @JvmStatic
    fun setSignInSource(source: String?) = write(KEY_SIGN_IN_SOURCE, source)

    private fun read(key: String): String? = SharedPrefs.getAppPrefs().getString(key, null)

    private fun write(key: String, value: String?) {
        SharedPrefs.getAppPrefs().edit {
            if (value == null) remove(key) else putString(key, value)
        }
    }
}
