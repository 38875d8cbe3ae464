package app.ui

/**
 * A local file to upload and the URL the server reserved for it.
 */
class FileUpload(val url: String, val filePath: String)
