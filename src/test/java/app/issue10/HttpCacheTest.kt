/*
 * Exercises the app's HttpCache against the content server. A first download stores the bytes and
 * content type, so a later cache lookup returns the same data. A missing file or an unreachable
 * host yields an empty value rather than an exception.
 */
package app.issue10

import app.ui.HttpCache
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

/** Downloads through the app's HTTP cache: stored, served from the cache, and failures. */
@RunWith(RobolectricTestRunner::class)
class HttpCacheTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun downloadIsCachedAndServedFromTheCacheNextTime() {
        val url = server.server.url() + "/images/3f51b5.png?w=40&h=20"
        assertNull(HttpCache.getCachedBytesDefault(url))

        val downloaded = HttpCache.fetchBytes(url).blockingFirst().value!!
        assertEquals("image/png", downloaded.second)

        val cached = HttpCache.getCachedBytesDefault(url)!!
        assertArrayEquals(downloaded.first, cached.first)
        assertEquals("image/png", cached.second.toString())
    }

    @Test
    fun failedDownloadGivesNothingAndFreesItsConnection() {
        val client = OkHttpClient()
        val missing = server.server.url() + "/images/missing.png"

        assertNull(HttpCache.fetchBytesWithClient(missing, client).blockingFirst().value)
        // One pooled connection that is also idle shows that the failed response was closed and
        // its connection returned to the pool.
        assertEquals(1, client.connectionPool.connectionCount())
        assertEquals(1, client.connectionPool.idleConnectionCount())
        assertFalse(HttpCache.hasCachedResponse(missing, client))

        // Nothing listens on port 1 of localhost here, so both calls meet a connection failure and
        // must still return empty results.
        val unreachable = "http://127.0.0.1:1/images/3f51b5.png"
        assertTrue(HttpCache.fetchResponses(unreachable, client).toList().blockingGet().isEmpty())
        assertNull(HttpCache.fetchBytesWithClient(unreachable, client).blockingFirst().value)
    }
}
