/*
 * Watches an Xcode project directory for file system changes and turns them into Xcode project
 * edits. watchXcodeRoots follows the host's auto-add setting and the first Xcode workspace entity,
 * and starts watching only when the setting is true and that workspace is active.
 * doWatchXcodeRoots connects a channel to the host's synthetic watch service and waits until both
 * the project model API and the manipulator API are present. handleFsEvents then reads the channel
 * and maps each event to zero or more requests, which it sends to the manipulator in one batch per
 * event. A failure on one event is logged and skipped, while cancellation still propagates.
 */
package fleet.mercury.workspace.xcode

import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.SyntheticFsEvent
import fleet.api.fileAttributes
import fleet.api.parent
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.queryHostSettings
import fleet.common.topology.Filesystem
import fleet.common.topology.Fsdaemon
import fleet.common.topology.all
import fleet.kernel.rete.collect
import fleet.kernel.rete.product
import fleet.kernel.rete.query
import fleet.mercury.common.FleetMercurySettingsKeys
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.mercury.protocol.MercuryXcodeAddToTargetRequest
import fleet.mercury.protocol.MercuryXcodeCopyRequest
import fleet.mercury.protocol.MercuryXcodeCreateGroupRequest
import fleet.mercury.protocol.MercuryXcodeEventListener
import fleet.mercury.protocol.MercuryXcodeManipulationRequest
import fleet.mercury.protocol.MercuryXcodeManipulatorApi
import fleet.mercury.protocol.MercuryXcodeMoveRequest
import fleet.mercury.protocol.MercuryXcodeRemoveRequest
import fleet.mercury.protocol.TargetMembershipSuggestionEvent
import fleet.mercury.protocol.XcodeProjectModelApi
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

private val logger by lazy { KLoggers.logger {  } }

/**
 * Takes the api of the single XcodeProjectModelApi entry found through all(); the safe call yields
 * null when the lookup yields null.
 */
private fun getProjectModelApi(): XcodeProjectModelApi? {
  return all(XcodeProjectModelApi).singleOrNullOrThrow()?.api
}

private fun getManipulatorApi(): MercuryXcodeManipulatorApi? {
  return all(MercuryXcodeManipulatorApi).singleOrNullOrThrow()?.api
}

internal suspend fun watchXcodeRoots(projectRootEntity: SharedProjectRootEntity): Unit {
  collect(
    query {
      queryHostSettings(projectRootEntity.fileAddress.hostId,
                        FleetMercurySettingsKeys.autoAddSwiftToXcodeSettingsKey)
    }) { autoAddSwiftToXcode ->
    if (!autoAddSwiftToXcode) return@collect

    collect(
      query {
        // Only the first workspace entity is used; any others are ignored.
        XcodeWorkspaceEntity.all().firstOrNull()
      }) { xcodeWorkspaceEntity ->
      if (xcodeWorkspaceEntity == null) return@collect

      if (!xcodeWorkspaceEntity.active) return@collect

      // The directory holding the workspace is the root that gets watched, so a workspace at
      // /a/App.xcworkspace leads to watching /a.
      val xcodeProjectRoot = xcodeWorkspaceEntity.path.parent()
      if (xcodeProjectRoot == null) {
        logger.error {
          "xcodeWorkspaceEntity.path does not have a parent"
        }
        return@collect
      }

      doWatchXcodeRoots(projectRootEntity, xcodeProjectRoot)
    }
  }
}


private suspend fun doWatchXcodeRoots(projectRootEntity: SharedProjectRootEntity, xcodeProjectRoot: FileAddress): Unit {
  val projectRootId = projectRootEntity.id

  // Both services are looked up on the project root's host; if either is missing, the error is
  // logged and no watch is started.
  val watchService = Fsdaemon.lookup(projectRootEntity.fileAddress.hostId)?.syntheticWatch
  if (watchService == null) {
    logger.error {
      "Error getting Watch Service"
    }
    return
  }

  val fsService = Filesystem.lookup(projectRootEntity.fileAddress.hostId)
  if (fsService == null) {
    logger.error {
      "Error getting FS Service"
    }
    return
  }

  logger.info {
    "Starting listening for FSD events on Xcode project"
  }

  // Channel() with no capacity is a rendezvous channel, so each send by the watch service suspends
  // until handleFsEvents takes the event.
  val fsEvents = Channel<SyntheticFsEvent>()
  watchService.watch(xcodeProjectRoot.path, fsEvents)

  // The block runs for each pair of values from the two lookups, and events are handled only when
  // both APIs are non-null.
  collect(
    product(query(::getProjectModelApi),
            query(::getManipulatorApi))
  ) { (projectModel, manipulator) ->
    if (projectModel == null) {
      logger.error { "Failed to get Xcode project model service" }
      return@collect
    }
    if (manipulator == null) {
      logger.error { "Failed to get Xcode project manipulator service" }
      return@collect
    }

    // A failed attribute lookup becomes null through getOrNull, so handleSingleEvent treats that
    // path as a file rather than a directory.
    handleFsEvents(fsEvents, projectRootId, projectRootEntity, projectModel, manipulator) { p ->
      fileAttributes(fsService, p).getOrNull()
    }
  }
}

/**
 * Heuristic to detect temp files: a '~' right before the last period. Such files are ignored.
 */
private fun isTempFilename(name: String): Boolean {
  // For "Foo~.swift" the last period is at index 4 and index 3 holds '~', so the result is true;
  // for ".swift" the period is at index 0 and the result is false.
  val lastPeriodIndex = name.indexOfLast { it == '.' }
  return lastPeriodIndex != -1 && lastPeriodIndex > 0 && name[lastPeriodIndex - 1] == '~'
}

private suspend fun handleFsEvents(
  fsEvents: Channel<SyntheticFsEvent>,
  id: ProjectRootId,
  projectRootEntity: SharedProjectRootEntity,
  projectModel: XcodeProjectModelApi,
  manipulator: MercuryXcodeManipulatorApi,
  getFileAttributes: suspend (ProtocolPath) -> FileAttributes?,
) {

  suspend fun handleSingleEvent(event: SyntheticFsEvent): List<MercuryXcodeManipulationRequest> {
    logger.debug {
      "Handling event $event"
    }

    return when (event) {
      is SyntheticFsEvent.Created -> {
        val path = event.path
        // Missing attributes count as "not a directory".
        val isDirectory = getFileAttributes(path)?.isDirectory == true
        if (isDirectory) {
          listOf(MercuryXcodeCreateGroupRequest(event.path))
        }
        else {
          // Only .swift files that are not temp files can be added to a target; everything else is
          // skipped.
          if (!path.name.endsWith(".swift") || isTempFilename(path.name)) {
            emptyList()
          }
          else {
            // A null candidate result produces no request.
            val candidates = projectModel.findTargetCandidates(id, path) ?: return emptyList()

            // With exactly one candidate target the file is added to it directly; with several, a
            // membership suggestion is emitted and no request is made.
            when (candidates.targets.size) {
              0 -> {
                emptyList()
              }
              1 -> {
                listOf(MercuryXcodeAddToTargetRequest(path, candidates.projectName, candidates.targets.first().targetName))
              }
              else -> {
                MercuryXcodeEventListener.targetMembershipSuggestion.emit(
                  listOf(TargetMembershipSuggestionEvent(id, FileAddress(projectRootEntity.fileAddress.hostId, path), candidates))
                )
                emptyList()
              }
            }
          }
        }
      }
      is SyntheticFsEvent.ContentsChanged -> emptyList()
      is SyntheticFsEvent.Copied -> {
        // A copy onto the same path would make a request with identical source and destination, so
        // the event is dropped.
        if (event.oldPath == event.newPath) {
          logger.warn { "Received an event with identical `old` and `new` paths. Dropping $event" }
          return emptyList()
        }

        listOf(MercuryXcodeCopyRequest(event.oldPath, event.newPath))
      }
      is SyntheticFsEvent.Removed -> listOf(MercuryXcodeRemoveRequest(event.path))
      is SyntheticFsEvent.Renamed -> {
        if (event.oldPath == event.newPath) {
          logger.warn { "Received an event with identical `old` and `new` paths. Dropping $event" }
          return emptyList()
        }

        listOf(MercuryXcodeMoveRequest(event.oldPath, event.newPath))
      }
      is SyntheticFsEvent.PropertyChanged -> emptyList()
      is SyntheticFsEvent.UserDropped -> {
        logger.warn { "Received an UserDropped event. There might be unhandled file changes related to project structure." }
        emptyList()
      }
    }
  }

  // consumeAsFlow consumes the channel, so this loop takes every event that the watch service
  // sends.
  fsEvents
    .consumeAsFlow()
    .collect collectEvent@{ event ->
      try {
        val requests = handleSingleEvent(event)

        // The call to the manipulator is skipped when an event maps to no requests.
        if (requests.isEmpty()) return@collectEvent

        manipulator.processMultipleRequests(id, requests)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        logger.error(e) {
          "Error while processing Xcode manipulation requests"
        }
      }
    }
}
