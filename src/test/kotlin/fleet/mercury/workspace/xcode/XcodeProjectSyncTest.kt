/*
 * Runs watchXcodeRoots on a temp directory that holds a workspace folder and a pbxproj naming
 * target App, and records the requests it sends. sync clears the kernel entities, services and
 * settings, registers one active workspace, and turns auto-add on. It then provides the services,
 * starts watching, and waits until the local synthetic watch has a watcher for the directory.
 * Bodies change real files or post synthetic events, then poll until the expected number of
 * requests has arrived.
 */
package fleet.mercury.workspace.xcode

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.SyntheticFsEvent
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.hostSettings
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.common.topology.provide
import fleet.common.topology.providedServices
import fleet.kernel.change
import fleet.kernel.kernelEntities
import fleet.mercury.common.FleetMercurySettingsKeys
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.mercury.protocol.MercuryXcodeAddToTargetRequest
import fleet.mercury.protocol.MercuryXcodeCreateGroupRequest
import fleet.mercury.protocol.MercuryXcodeEventListener
import fleet.mercury.protocol.MercuryXcodeManipulatorApi
import fleet.mercury.protocol.MercuryXcodeMoveRequest
import fleet.mercury.protocol.MercuryXcodeRemoveRequest
import fleet.mercury.protocol.TargetMembershipSuggestionEvent
import fleet.mercury.protocol.XcodeProjectModelApi
import fleet.mercury.protocol.XcodeTarget
import fleet.mercury.protocol.XcodeTargetCandidates
import fleet.mercury.stubs.PbxprojXcodeProjectModel
import fleet.mercury.stubs.RecordingXcodeManipulator
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class XcodeProjectSyncTest {
  @TempDir
  lateinit var dir: Path

  /**
   * JUnit makes a new test instance per method by default, so each test starts with an empty
   * request list.
   */
  private val manipulator = RecordingXcodeManipulator()
  /**
   * The getter looks the watch up on each use, and the `!!` throws when the local host has no
   * fsdaemon.
   */
  private val watch get() = Fsdaemon.lookup(Host.local.id)!!.syntheticWatch

  private fun path(name: String) = ProtocolPath(dir.resolve(name).toString())

  private fun sync(projectModel: XcodeProjectModelApi = PbxprojXcodeProjectModel(dir), body: suspend () -> Unit) = runBlocking {
    Files.createDirectories(dir.resolve("App.xcworkspace"))
    Files.createDirectories(dir.resolve("App.xcodeproj"))
    Files.writeString(dir.resolve("App.xcodeproj/project.pbxproj"), "isa = PBXNativeTarget;\n name = App;\n")
    val root = SharedProjectRootEntity(FileAddress(Host.local.id, ProtocolPath(dir.toString())), ProjectRootId("p"))
    change {
      providedServices.clear()
      kernelEntities.clear()
      kernelEntities += XcodeWorkspaceEntity(FileAddress(Host.local.id, path("App.xcworkspace")), true)
      hostSettings[Host.local.id to FleetMercurySettingsKeys.autoAddSwiftToXcodeSettingsKey] = true
    }
    provide(XcodeProjectModelApi, projectModel)
    provide(MercuryXcodeManipulatorApi, manipulator)
    // The Default dispatcher runs the watcher on its own threads, apart from the runBlocking
    // thread that runs the body.
    val job = launch(Dispatchers.Default) { watchXcodeRoots(root) }
    withTimeout(10_000) {
      // The body starts only once the watch holds a watcher for this directory, so its changes
      // happen while they are being watched.
      while (watch.watchers.none { it.first == dir }) delay(10)
      body()
    }
    job.cancel()
  }

  private suspend fun awaitRequests(count: Int) {
    // Polls every 10 ms, and the ten-second timeout in sync bounds the wait.
    while (manipulator.requests.size < count) delay(10)
  }

  @Test
  fun `new folders and Swift files become requests, temp and other files do not`() = sync {
    Files.createDirectory(dir.resolve("Sources"))
    Files.writeString(dir.resolve("Foo~.swift"), "")
    Files.writeString(dir.resolve("notes.txt"), "")
    Files.writeString(dir.resolve("Foo.swift"), "")
    awaitRequests(2)
    Files.delete(dir.resolve("Foo.swift"))
    awaitRequests(3)
    assertEquals(
      listOf(MercuryXcodeCreateGroupRequest(path("Sources")), MercuryXcodeAddToTargetRequest(path("Foo.swift"), "App", "App"),
             MercuryXcodeRemoveRequest(path("Foo.swift"))),
      manipulator.requests,
    )
  }

  @Test
  fun `identical paths and temp names are dropped and a failing event does not stop the next`() {
    var calls = 0
    val failingOnce = object : XcodeProjectModelApi {
      override suspend fun findTargetCandidates(id: ProjectRootId, path: ProtocolPath): XcodeTargetCandidates {
        // The first call throws IllegalStateException, and every later call returns target App.
        check(calls++ > 0) { "project model not ready" }
        return XcodeTargetCandidates("App", listOf(XcodeTarget("App")))
      }
    }
    sync(failingOnce) {
      val a = path("A.swift")
      // This first lookup fails, so no request is made, and the test expects watching to go on.
      watch.post(a, SyntheticFsEvent.Created(a))
      // A rename or copy onto the same path is dropped.
      watch.post(a, SyntheticFsEvent.Renamed(a, a))
      watch.post(a, SyntheticFsEvent.Copied(a, a))
      // "~.swift" is dropped as a temp name, while ".swift" reaches the second lookup and becomes
      // the first request.
      watch.post(a, SyntheticFsEvent.Created(path("~.swift")))
      watch.post(a, SyntheticFsEvent.Created(path(".swift")))
      // A rename to a new path is expected to become a move request.
      watch.post(a, SyntheticFsEvent.Renamed(a, path("B.swift")))
      awaitRequests(2)
    }
    assertEquals(listOf(MercuryXcodeAddToTargetRequest(path(".swift"), "App", "App"), MercuryXcodeMoveRequest(path("A.swift"), path("B.swift"))),
                 manipulator.requests)
  }

  @Test
  fun `a Swift file with several candidate targets gives one suggestion with all of them`() {
    // Two candidate targets are expected to give a suggestion, not an add request.
    val candidates = XcodeTargetCandidates("App", listOf(XcodeTarget("App"), XcodeTarget("AppTests")))
    val suggestions = MercuryXcodeEventListener.targetMembershipSuggestion
    sync(object : XcodeProjectModelApi {
      override suspend fun findTargetCandidates(id: ProjectRootId, path: ProtocolPath) = candidates
    }) {
      coroutineScope {
        val received = async { suggestions.first() }
        // The flow has no replay, so the event is posted only after the collector has subscribed.
        while (suggestions.subscriptionCount.value == 0) delay(10)
        val a = path("A.swift")
        watch.post(a, SyntheticFsEvent.Created(a))
        assertEquals(listOf(TargetMembershipSuggestionEvent(ProjectRootId("p"), FileAddress(Host.local.id, a), candidates)), received.await())
      }
    }
    // A file with a suggestion is expected to produce no manipulation request.
    assertEquals(emptyList<Any>(), manipulator.requests)
  }
}
