package flipboard.service

import app.ui.FileUpload
import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * The content server as the app's screens see it: the user's boards, section search and file
 * uploads, over the app's client.
 */
class Flap(val client: FlapClient) {

    fun getApi(): FlapApi = client.api

    fun getAllBoards(): Observable<BoardsResponse> = client.allBoards()

    fun getBoardsForSection(section: Section): Observable<BoardsResponse> = client.boardsForSection(section.remoteId)

    fun searchSections(text: String, type: String): Observable<FlapClient.SearchResponse> = client.searchSections(text, type)

    /**
     * Uploads the local file of [upload] to the URL the server reserved for it; the result is the
     * URL the file is served at.
     */
    fun uploadFile(upload: FileUpload): Observable<FlapObjectResult<String>> = Observable.defer {
        val file = File(upload.filePath)
        if (!file.isFile) throw FileNotFoundException(upload.filePath)
        val mediaType = (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream").toMediaTypeOrNull()
        client.send<FlapObjectResult<String>>(upload.url, file.asRequestBody(mediaType), FlapApi.STRING_RESULT)
    }
}
