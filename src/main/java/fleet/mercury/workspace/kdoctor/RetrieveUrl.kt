/*
 * Fetches a URL's body as UTF-8 text, throwing IllegalStateException on any status other than 200.
 */
package fleet.mercury.workspace.kdoctor

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

internal fun retrieveUrl(url: String): String {
  val conn = URL(url).openConnection() as HttpURLConnection
  return try {
    check(conn.responseCode == 200) {
      "HTTP error code = ${conn.responseCode}"
    }

    // A failed body read throws, as a non-200 status does.
    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { br -> br.readText() }
  }
  finally {
    // Runs on success and on failure, so the connection is released either way.
    conn.disconnect()
  }
}
