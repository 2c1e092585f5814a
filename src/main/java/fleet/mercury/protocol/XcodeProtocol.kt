/*
 * Declares the services and messages that Xcode project syncing uses. A manipulator takes batches
 * of requests for one project root. A project model returns the candidate targets for a path, and
 * a finder returns SDK root names. Each interface's companion is its ServiceKey, so an
 * implementation is registered with provide(Api, impl), as the example and tests do. Suggestions
 * travel as lists through one shared flow. Because the request class is sealed, a when over
 * requests has to cover all five kinds.
 */
package fleet.mercury.protocol

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.topology.ServiceKey
import kotlinx.coroutines.flow.MutableSharedFlow

sealed class MercuryXcodeManipulationRequest

data class MercuryXcodeCreateGroupRequest(val path: ProtocolPath) : MercuryXcodeManipulationRequest()

data class MercuryXcodeAddToTargetRequest(val path: ProtocolPath, val projectName: String, val targetName: String) : MercuryXcodeManipulationRequest()

data class MercuryXcodeCopyRequest(val oldPath: ProtocolPath, val newPath: ProtocolPath) : MercuryXcodeManipulationRequest()

data class MercuryXcodeMoveRequest(val oldPath: ProtocolPath, val newPath: ProtocolPath) : MercuryXcodeManipulationRequest()

data class MercuryXcodeRemoveRequest(val path: ProtocolPath) : MercuryXcodeManipulationRequest()

data class XcodeTarget(val targetName: String)

/**
 * The targets of one Xcode project that a file could belong to.
 */
data class XcodeTargetCandidates(val projectName: String, val targets: List<XcodeTarget>)

interface XcodeProjectModelApi {
  suspend fun findTargetCandidates(id: ProjectRootId, path: ProtocolPath): XcodeTargetCandidates?

  companion object : ServiceKey<XcodeProjectModelApi>()
}

interface MercuryXcodeManipulatorApi {
  suspend fun processMultipleRequests(id: ProjectRootId, requests: List<MercuryXcodeManipulationRequest>)

  companion object : ServiceKey<MercuryXcodeManipulatorApi>()
}

interface FleetXcodeFinderApi {
  /**
   * The SDKROOT build settings of the Xcode projects under root, such as "iphoneos" or "macosx".
   */
  suspend fun findSdkRoots(root: FileAddress): List<String>

  companion object : ServiceKey<FleetXcodeFinderApi>()
}

data class TargetMembershipSuggestionEvent(val id: ProjectRootId, val file: FileAddress, val candidates: XcodeTargetCandidates)

object MercuryXcodeEventListener {
  /**
   * The default MutableSharedFlow has no replay and no buffer, so a value emitted while nobody
   * collects is lost. That is why the sync test waits for a subscriber before posting an event.
   */
  val targetMembershipSuggestion = MutableSharedFlow<List<TargetMembershipSuggestionEvent>>()
}
