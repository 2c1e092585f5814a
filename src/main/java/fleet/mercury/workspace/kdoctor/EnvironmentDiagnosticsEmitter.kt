/*
 * Emits environment diagnostics into a collector in a fixed order: the system diagnostic always,
 * then the Java, Android Studio and Xcode diagnostics, each only when its flag is set.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.AndroidStudioDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.diagnostics.JavaDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.SystemDiagnostic

fun interface EnvironmentDiagnosticsEmitter {
  suspend operator fun invoke(
    collector: FlowCollector<Diagnostic>,
    system: FleetMacosSystem,
    gradle: Boolean,
    android: Boolean,
    xcode: Boolean,
    isIOSSdkUsed: Deferred<Boolean>,
  )
}

val EnvironmentDiagnosticsEmitterImpl: EnvironmentDiagnosticsEmitter
  get() = EnvironmentDiagnosticsEmitter { collector, system, gradle, android, xcode, isIOSSdkUsed ->
    collector.emit(SystemDiagnostic(system))
    if (gradle) collector.emit(JavaDiagnostic(system))
    if (android) collector.emit(AndroidStudioDiagnostic(system, false, true, system.pwd()))
    // isIOSSdkUsed is awaited only when xcode is true, so with xcode false this emitter never
    // waits on it.
    if (xcode) collector.emit(FleetXcodeDiagnostic(system, isIOSSdkUsed.await()))
  }
