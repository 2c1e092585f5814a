// Stand-ins for the services that the host hands to this plug-in: the Xcode project model and the Xcode finder
// (over the project.pbxproj files on this machine), an Xcode manipulator that prints what it gets, and a
// preview renderer that draws blank images.
package fleet.mercury.stubs

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.mercury.protocol.MercuryXcodeManipulationRequest
import fleet.mercury.protocol.MercuryXcodeManipulatorApi
import fleet.mercury.protocol.FleetXcodeFinderApi
import fleet.mercury.protocol.XcodeProjectModelApi
import fleet.mercury.protocol.XcodeTarget
import fleet.mercury.protocol.XcodeTargetCandidates
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import fleet.mercury.protocol.compose.withoutBuildStatus
import fleet.mercury.workspace.compose.PreviewInstanceCache
import fleet.mercury.workspace.compose.PreviewRenderer
import java.awt.image.BufferedImage
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val nativeTarget = Regex("""isa = PBXNativeTarget;.*?\sname = "?([^";]+)"?;""", RegexOption.DOT_MATCHES_ALL)
private val sdkRoot = Regex("""SDKROOT = "?([^";]+)"?;""")

private fun pbxprojFiles(folder: Path, depth: Int): List<Path> =
  Files.walk(folder, depth).use { paths -> paths.filter { it.name == "project.pbxproj" }.toList() }

/**
 * Candidates are the native targets of the .xcodeproj beside the workspace.
 */
class PbxprojXcodeProjectModel(private val workspaceFolder: Path) : XcodeProjectModelApi {
  override suspend fun findTargetCandidates(id: ProjectRootId, path: ProtocolPath): XcodeTargetCandidates? {
    val pbxproj = pbxprojFiles(workspaceFolder, 2).firstOrNull() ?: return null
    val targets = nativeTarget.findAll(pbxproj.readText()).map { XcodeTarget(it.groupValues[1]) }.toList()
    return XcodeTargetCandidates(pbxproj.parent.name.removeSuffix(".xcodeproj"), targets)
  }
}

class RecordingXcodeManipulator : MercuryXcodeManipulatorApi {
  val requests = CopyOnWriteArrayList<MercuryXcodeManipulationRequest>()

  override suspend fun processMultipleRequests(id: ProjectRootId, requests: List<MercuryXcodeManipulationRequest>) {
    this.requests += requests
    requests.forEach { println("request: $it") }
  }
}

class PbxprojXcodeFinder : FleetXcodeFinderApi {
  override suspend fun findSdkRoots(root: FileAddress): List<String> =
    pbxprojFiles(root.path.toPath(), Int.MAX_VALUE).flatMap { file -> sdkRoot.findAll(file.readText()).map { it.groupValues[1] } }
}

/**
 * Draws a blank image for each size, reusing the one in the cache when the size comes back.
 */
class BlankPreviewRenderer(override val platform: String) : PreviewRenderer {
  override fun renderPreviews(
    targetInfo: PreviewTargetInfo,
    imageDimensions: Flow<ImageDimensions>,
    buildOutputWriter: Writer,
    previewsCache: PreviewInstanceCache,
  ): Flow<PreviewProgressState> = imageDimensions.map { size ->
    var drawn = false
    previewsCache.getOrPut(size) { BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB).also { drawn = true } }
    buildOutputWriter.write("${if (drawn) "Rendered" else "Reused"} ${size.width}x${size.height} previews of ${targetInfo.module}\n")
    buildOutputWriter.flush()
    PreviewProgress.Rendered(targetInfo, size).withoutBuildStatus()
  }
}
