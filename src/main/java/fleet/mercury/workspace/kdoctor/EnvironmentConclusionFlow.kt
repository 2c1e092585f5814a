/*
 * Runs an environment diagnosis for each host that the source flow matches. For each match it
 * starts three checks as sagas on the project root: CocoaPods presence, compatibility and iOS SDK
 * usage. It hands them to a Doctor diagnosis whose conclusions go into the shared producer scope,
 * while progress text goes to stdout. Errors are written to stderr as stack traces. After each
 * match, Unit is emitted downstream only if the match still yields a non-null result.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.singleService
import fleet.common.topology.Host
import fleet.kernel.rete.Match
import fleet.kernel.rete.getOrNull
import fleet.kernel.rete.withMatch
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.mercury.protocol.FleetXcodeFinderApi
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.Doctor
import org.jetbrains.kotlin.doctor.entity.Conclusive

class EnvironmentConclusionFlow(
  private val source: Flow<Match>,
  private val root: SharedProjectRootEntity,
  private val environment: Map<String, String>,
  private val xcode: Boolean,
  private val stderr: SendChannel<Blob>,
  private val android: Boolean,
  private val stdout: SendChannel<Blob>,
  private val gradle: Boolean,
  private val gradleProject: Boolean,
  private val channelFlow: ProducerScope<Conclusive>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    source.collect { match ->
      match.withMatch { host: Host ->
        try {
          val system = FleetMacosSystem(this, root.fileAddress, host, environment)
          // Without Xcode, a deferred already completed with false is passed, so cocoaPodsFlow
          // receives the same type either way.
          val hasCocoaPods = if (xcode) saga(root) { hasCocoaPodsCheck(root, host) } else CompletableDeferred(false)
          val compatibility = saga(root) { compatibilityCheck(xcode, android, system, root) }
          val isIOSSdkUsed = saga(root) {
            // The Xcode finder service is looked up only when xcode is set; a null service makes
            // the probe answer false.
            val service = if (xcode) singleService(FleetXcodeFinderApi, root) else null
            if (service != null) {
              withEntities(service.provider) {
                durable { iosSdkUsageProbe(service, root).isIOSSdkUsed() }
              }
            }
            else {
              false
            }
          }

          // A child coroutine in the match scope drains progress lines from this channel to
          // stdout.
          val output = Channel<String>().also { launch { forwardOutput(it, stdout) } }
          val doctor = Doctor(system = system)

          doctor.diagnoseEnvironment(
            mentionSystemInfo = false,
            mentionProjectInfo = false,
            system = systemFlow(system, gradle, android, xcode, isIOSSdkUsed),
            cocoapods = cocoaPodsFlow(hasCocoaPods, system),
            gradle = gradleProjectFlow(gradleProject, system),
            compatibility = compatibility,
            progressOutput = output,
          )
            .collect(conclusionCollector(channelFlow))
        }
        catch (e: Exception) {
          // Cancellation is only propagated when this scope itself is no longer active
          if (e is CancellationException && !isActive) throw e
          // Any other failure reaches this line, including a cancellation while the scope is still
          // active. It is reported here rather than ending collection of the source flow.
          stderr.send(Blob(e.stackTraceToString().replace("\n", "\r\n").encodeToByteArray()))
        }
      }
        .getOrNull()
        ?.also { collector.emit(it) }
    }
  }
}
