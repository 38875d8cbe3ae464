package app.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.security.MessageDigest
import java.util.Locale

fun String.md5() = hexDigest("MD5")
fun String.sha1() = hexDigest("SHA-1")
fun String.sha256() = hexDigest("SHA-256")

/**
 * Hashes the UTF-8 bytes of the string with [algorithm] and returns the digest as lowercase hex.
 */
private fun String.hexDigest(algorithm: String): String {
    // toByteArray encodes as UTF-8 by default.
    val digest = MessageDigest.getInstance(algorithm).digest(toByteArray())
    val buffer = StringBuilder()
    for (b in digest) {
        // %02x prints each byte as two hex digits, including negatives: 0x0a gives "0a" and -1
        // gives "ff".
        buffer.append(String.format(Locale.getDefault(), "%02x", b))
    }
    return buffer.toString()
}

fun MaterialAlertDialogBuilder.setTitleFromResource(titleResourceId: Int): MaterialAlertDialogBuilder = setTitleUpperCase(context.getString(titleResourceId))

/**
 * Sets the dialog title in upper case.
 */
fun MaterialAlertDialogBuilder.setTitleUpperCase(title: String): MaterialAlertDialogBuilder = setTitle(title.toUpperCase())
