@file:JvmName("JsonKt")

package flipboard.json

/**
 * This value as JSON, the way the content server reads it (null gives "null").
 */
fun Any?.json(): String = JsonMapper.toJson(this)
