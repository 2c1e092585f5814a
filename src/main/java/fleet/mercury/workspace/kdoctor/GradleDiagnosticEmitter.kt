/*
 * Emits a FleetGradleDiagnostic for the system's current working directory only when gradleProject
 * is true; otherwise the collector receives nothing.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic

fun interface GradleDiagnosticEmitter {
  suspend operator fun invoke(collector: FlowCollector<Diagnostic>, gradleProject: Boolean, system: FleetMacosSystem)
}

val GradleDiagnosticEmitterImpl: GradleDiagnosticEmitter
  get() =
    GradleDiagnosticEmitter { collector, gradleProject, system ->
      if (gradleProject) collector.emit(FleetGradleDiagnostic(system, system.pwd()))
    }
