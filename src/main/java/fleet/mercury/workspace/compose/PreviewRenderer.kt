/*
 * Chooses and feeds preview renderers, which are services that differ only by platform.
 * getPreviewRendererBasedOn takes the first provided renderer whose platform equals the target's
 * and throws IllegalStateException when none matches. Build output goes to a log file named by a
 * system property. The cache memoizes instances by key for one session.
 */
package fleet.mercury.workspace.compose

import fleet.common.topology.ServiceKey
import fleet.common.topology.all
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow

interface PreviewRenderer {
  val platform: String

  fun renderPreviews(
    targetInfo: PreviewTargetInfo,
    imageDimensions: Flow<ImageDimensions>,
    buildOutputWriter: Writer,
    previewsCache: PreviewInstanceCache,
  ): Flow<PreviewProgressState>

  companion object : ServiceKey<PreviewRenderer>()
}

/**
 * Rendered previews kept for one rendering session, so a size seen before is not rendered again.
 */
class PreviewInstanceCache {
  /**
   * Kotlin's getOrPut on a concurrent map never replaces a present key, though create may still
   * run when another thread got there first. The unchecked cast means a key read back as a
   * different type fails only where the caller uses the value.
   */
  private val instances = ConcurrentHashMap<Any, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrPut(key: Any, create: () -> T): T = instances.getOrPut(key, create) as T
}

/**
 * The build output log; the system property mercury.compose.buildLog names it.
 */
val composePreviewBuildLog: Path
  get() = Path.of(System.getProperty("mercury.compose.buildLog", System.getProperty("java.io.tmpdir") + "/compose-preview-build.log"))

internal fun getPreviewRendererBasedOn(targetInfo: PreviewTargetInfo): PreviewRenderer =
  all(PreviewRenderer).map { it.api }.firstOrNull { it.platform == targetInfo.platform }
  ?: error("No preview renderer for ${targetInfo.platform}")

/**
 * CREATE with APPEND keeps earlier content, which is why the example deletes the log before a run.
 */
internal fun composePreviewBuildOutputWriter(): Writer =
  Files.newBufferedWriter(composePreviewBuildLog, StandardOpenOption.CREATE, StandardOpenOption.APPEND)

/**
 * Returns a fresh cache on each call, so no instances are shared between sessions.
 */
internal fun withInstanceCache() = PreviewInstanceCache()
