/*
 * Returns the UTF-8 text of the first zip entry named exactly pathToFile, or null when none
 * matches.
 */
package fleet.mercury.workspace.kdoctor

import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlin.text.Charsets

@Suppress("SpellCheckingInspection")
internal fun readArchivedFile(pathToArchive: String, pathToFile: String): String? =
  ZipInputStream(Files.newInputStream(Paths.get(pathToArchive))).use { input ->
    var entry: ZipEntry? = input.nextEntry
    while (entry != null) {
      if (entry.name == pathToFile) {
        // Reading stops at the current entry's end; the early return still closes the stream
        // through use.
        return InputStreamReader(input, Charsets.UTF_8).readText()
      }
      entry = input.nextEntry
    }
    null
  }
