/*
 * Emits a CocoapodsDiagnostic for the given system only when the hasCocoaPods deferred completes
 * with true, suspending until it does.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.CocoapodsDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic

fun interface CocoapodsDiagnosticEmitter {
  suspend operator fun invoke(collector: FlowCollector<Diagnostic>, hasCocoaPods: Deferred<Boolean>, system: FleetMacosSystem)
}

/**
 * A getter, so each read builds a new emitter.
 */
val EmitCocoapodsDiagnosticImpl: CocoapodsDiagnosticEmitter
  get() = CocoapodsDiagnosticEmitter { collector, hasCocoaPods, system ->
    if (hasCocoaPods.await()) collector.emit(CocoapodsDiagnostic(system))
  }
