/*
 * Builds the pieces that the environment diagnosis assembles: a CocoaPods presence check,
 * compatibility problems read from a text fetched by URL, an iOS SDK probe, and three diagnostic
 * flows. Each flow only wraps an emitter, so nothing runs until it is collected, and every new
 * collection runs the emitter again. The Xcode and Android flags are shared between the
 * compatibility filter and the system flow.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.common.topology.ProvidedService
import fleet.mercury.protocol.FleetXcodeFinderApi
import fleet.util.logging.KLoggers
import java.nio.file.FileSystems
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.entity.Compatibility
import org.jetbrains.kotlin.doctor.entity.Conclusive

/**
 * The system property that holds the URL of the known compatibility problems: lines of
 * "<diagnostic title>: <problem>".
 */
internal const val COMPATIBILITY_URL_PROPERTY = "mercury.kdoctor.compatibilityUrl"

private val logger by lazy { KLoggers.logger {} }

/**
 * The glob matches a file named Podfile or any name ending in .podspec. The listing is recursive,
 * and the test expects names of regular files to match, so a nested App.podspec counts and a
 * directory named Lib.podspec does not. firstOrNull stops collecting at the first match.
 */
internal suspend fun hasCocoaPodsCheck(root: SharedProjectRootEntity, host: Host): Boolean {
  val matcher = FileSystems.getDefault().getPathMatcher("glob:{Podfile,*.podspec}")
  return GlobMatchedPathFlow(host.fs.list(root.fileAddress.path, recursive = true), matcher).firstOrNull() != null
}

internal fun compatibilityCheck(xcode: Boolean, android: Boolean, system: FleetMacosSystem, root: SharedProjectRootEntity): Compatibility {
  // With no property set, nothing is fetched and no problems are reported.
  val url = System.getProperty(COMPATIBILITY_URL_PROPERTY) ?: return Compatibility()
  val text = try {
    system.retrieveUrl(url)
  }
  catch (e: Exception) {
    logger.warn { "Compatibility data for ${root.fileAddress.path.joinToString()} is not available: ${e.message}" }
    return Compatibility()
  }
  // Lines without a colon are dropped. Each key is the trimmed text before the first colon, and
  // each value is everything after it, trimmed. For example, "Xcode: a:b" and "Xcode: c" give
  // "Xcode" mapped to ["a:b", "c"].
  val problems = text.lines().filter { ':' in it }.groupBy({ it.substringBefore(':').trim() }, { it.substringAfter(':').trim() })
  // A key equal to exactly "Xcode" is dropped when xcode is false, and "Android Studio" when
  // android is false.
  return Compatibility(problems.filterKeys { (xcode || it != "Xcode") && (android || it != "Android Studio") })
}

internal fun interface IosSdkUsageProbe {
  suspend fun isIOSSdkUsed(): Boolean
}

/**
 * True when any SDK root starts with "iphone", as "iphoneos" or "iphonesimulator" do. A project
 * with only "macosx", or with no roots at all, gives false.
 */
internal fun iosSdkUsageProbe(service: ProvidedService<FleetXcodeFinderApi>, root: SharedProjectRootEntity) =
  IosSdkUsageProbe { service.api.findSdkRoots(root.fileAddress).any { it.startsWith("iphone") } }

internal val forwardOutput: OutputToStdoutPump = OutputToStdoutPumpImpl

internal fun systemFlow(system: FleetMacosSystem, gradle: Boolean, android: Boolean, xcode: Boolean, isIOSSdkUsed: Deferred<Boolean>): Flow<Diagnostic> =
  flow { EnvironmentDiagnosticsEmitterImpl(this, system, gradle, android, xcode, isIOSSdkUsed) }

internal fun cocoaPodsFlow(hasCocoaPods: Deferred<Boolean>, system: FleetMacosSystem): Flow<Diagnostic> =
  flow { EmitCocoapodsDiagnosticImpl(this, hasCocoaPods, system) }

internal fun gradleProjectFlow(gradleProject: Boolean, system: FleetMacosSystem): Flow<Diagnostic> =
  flow { GradleDiagnosticEmitterImpl(this, gradleProject, system) }

internal fun conclusionCollector(channelFlow: ProducerScope<Conclusive>) = ConclusiveChannelCollector(channelFlow)
