package app.ui

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * URL helpers for uploads.
 */
object UrlUtil {
    /**
     * The local file path of a picked media URL: a file URL or plain path as it is, and a content
     * URL copied into the app's cache (the upload needs a file).
     */
    @JvmStatic
    fun getFilePath(context: Context, url: String): String {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            null -> url
            "file" -> uri.path ?: url
            else -> {
                val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "upload"
                val file = File(context.cacheDir, "upload_" + System.currentTimeMillis() + "_" + name)
                val input = context.contentResolver.openInputStream(uri)
                        ?: throw IllegalArgumentException("Cannot read $url")
                input.use { source -> file.outputStream().use { source.copyTo(it) } }
                file.absolutePath
            }
        }
    }
}
