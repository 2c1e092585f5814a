// The host's part for each job: builds this machine's host and the project root entity, registers the
// service stand-ins, starts the job and prints what it sends back.
package fleet.mercury.example

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.hostSettings
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.hostSmartModeState
import fleet.common.topology.Host
import fleet.common.topology.provide
import fleet.kernel.change
import fleet.kernel.kernelEntities
import fleet.kernel.rete.Match
import fleet.mercury.common.FleetMercurySettingsKeys
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.mercury.protocol.FleetXcodeFinderApi
import fleet.mercury.protocol.MercuryXcodeEventListener
import fleet.mercury.protocol.MercuryXcodeManipulatorApi
import fleet.mercury.protocol.XcodeProjectModelApi
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import fleet.mercury.stubs.BlankPreviewRenderer
import fleet.mercury.stubs.PbxprojXcodeFinder
import fleet.mercury.stubs.PbxprojXcodeProjectModel
import fleet.mercury.stubs.RecordingXcodeManipulator
import fleet.mercury.workspace.compose.PreviewRenderer
import fleet.mercury.workspace.compose.RenderingColdFlowAction
import fleet.mercury.workspace.compose.composePreviewBuildLog
import fleet.mercury.workspace.gradle.fetchAndroidPluginMarker
import fleet.mercury.workspace.kdoctor.EnvironmentConclusionFlow
import fleet.mercury.workspace.xcode.watchXcodeRoots
import fleet.rpc.core.Blob
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.jetbrains.kotlin.doctor.entity.Conclusive

/**
 * Dispatches on the first argument; every known command reads args[1] and throws if it is missing,
 * and anything else prints the usage. For example, "compose later desktop:app 200x100 400x300"
 * gives smartMode "later", target "desktop:app" and sizes ["200x100", "400x300"]. For doctor and
 * xcode the remaining words become a set of flags, so unknown or repeated flags are ignored.
 */
fun main(args: Array<String>): Unit = runBlocking {
  when (args.firstOrNull()) {
    "doctor" -> doctor(args[1], args.drop(2).toSet())
    "android" -> println(fetchAndroidPluginMarker(address(args[1]), Semaphore(1)))
    "compose" -> compose(args[1], args.getOrNull(2), args.drop(3))
    "xcode" -> xcode(args[1], args.drop(2).toSet())
    else -> println("""
      usage: doctor DIR [no-xcode] [no-android] [no-gradle] [no-project]
             android DIR
             compose running|stopped|later PLATFORM:MODULE [WIDTHxHEIGHT ...]
             xcode DIR [off] [inactive]
    """.trimIndent())
  }
}

/**
 * Resolves a relative path against the working directory and normalizes it, so "p/../q" and "q"
 * give the same address on the local host.
 */
private fun address(path: String) = FileAddress(Host.local.id, ProtocolPath(Path.of(path).toAbsolutePath().normalize().toString()))

/**
 * The root id keeps the raw argument, so "./p" and "p" share an address but get different ids.
 */
private fun rootEntity(dir: String) = SharedProjectRootEntity(address(dir), ProjectRootId(dir))

/**
 * Each "no-..." flag in off turns the matching check switch to false; with no flags every switch
 * is true.
 */
private suspend fun doctor(dir: String, off: Set<String>) = coroutineScope {
  provide(FleetXcodeFinderApi, PbxprojXcodeFinder())
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val stderr = Channel<Blob>(Channel.UNLIMITED)
  // These two printers finish only when their channel is closed, which happens after the
  // conclusions are collected.
  launch { for (blob in stdout) print(String(blob.bytes)) }
  launch { for (blob in stderr) System.err.print(String(blob.bytes)) }
  // The channelFlow scope is passed to EnvironmentConclusionFlow as its last argument, and every
  // Conclusive sent into it is printed.
  channelFlow<Conclusive> {
    EnvironmentConclusionFlow(
      flowOf(Match(Host.local)), rootEntity(dir), mapOf(), "no-xcode" !in off, stderr, "no-android" !in off, stdout,
      "no-gradle" !in off, "no-project" !in off, this,
    ).collect()
  }.collect { println(it) }
  // Without these closes the printing loops never end and coroutineScope would wait on them
  // forever.
  stdout.close()
  stderr.close()
}

private suspend fun compose(smartMode: String, target: String?, sizes: List<String>) = coroutineScope {
  // Removing an old log first means the log printed at the end comes only from this run.
  Files.deleteIfExists(composePreviewBuildLog)
  provide(PreviewRenderer, BlankPreviewRenderer("desktop"))
  val entity = ComposePreviewRenderingEntity()
  change {
    // Only "running" starts in RUNNING; "stopped", "later" and any other word start in STOPPED.
    hostSmartModeState = if (smartMode == "running") SmartModeState.RUNNING else SmartModeState.STOPPED
    kernelEntities += entity
  }
  // The preview action runs as a child so the changes below can reach it while it collects.
  val action = launch {
    channelFlow<PreviewProgressState> { with(RenderingColdFlowAction(this, entity)) { invoke(1L) } }.collect { println(it) }
  }
  // Each 300 ms pause gives the action time to react before the next change.
  delay(300)
  if (smartMode == "later") change { hostSmartModeState = SmartModeState.RUNNING }
  // "desktop:app" gives platform "desktop" and module "app"; with no colon both parts are the
  // whole string.
  if (target != null) change { entity.targetInfo = PreviewTargetInfo(target.substringBefore(':'), target.substringAfter(':')) }
  for (size in sizes) {
    delay(300)
    // "400x300" gives width 400 and height 300; a size that is not two integers throws and ends
    // the command.
    change { entity.imageDimensions = ImageDimensions(size.substringBefore('x').toInt(), size.substringAfter('x').toInt()) }
  }
  delay(300)
  // The action is cancelled so that coroutineScope can return instead of waiting for it.
  action.cancel()
  if (Files.exists(composePreviewBuildLog)) print("build output log:\n${composePreviewBuildLog.readText()}")
}

private suspend fun xcode(dir: String, options: Set<String>) = coroutineScope {
  val root = rootEntity(dir)
  // Only the entries directly in dir are searched, and the first ".xcworkspace" found is used;
  // with none, orElseThrow throws NoSuchElementException.
  val workspace = Files.list(Path.of(dir)).use { paths -> paths.filter { it.name.endsWith(".xcworkspace") }.findFirst().orElseThrow() }
  // The project model searches from the folder that holds the workspace.
  provide(XcodeProjectModelApi, PbxprojXcodeProjectModel(workspace.parent))
  provide(MercuryXcodeManipulatorApi, RecordingXcodeManipulator())
  change {
    // The "off" flag stores false for this setting under the local host id; otherwise true is
    // stored.
    hostSettings[root.fileAddress.hostId to FleetMercurySettingsKeys.autoAddSwiftToXcodeSettingsKey] = "off" !in options
    // The "inactive" flag passes false as the workspace entity's second argument.
    kernelEntities += XcodeWorkspaceEntity(address(workspace.toString()), "inactive" !in options)
  }
  launch { MercuryXcodeEventListener.targetMembershipSuggestion.collect { events -> events.forEach { println("suggestion: $it") } } }
  println("watching $dir until stopped")
  watchXcodeRoots(root)
}
