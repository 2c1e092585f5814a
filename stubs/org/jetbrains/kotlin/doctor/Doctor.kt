// Stand-in for the diagnosis library's entry point, written from its callers in this project.
package org.jetbrains.kotlin.doctor

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.entity.Compatibility
import org.jetbrains.kotlin.doctor.entity.Conclusive
import org.jetbrains.kotlin.doctor.entity.Diagnosis
import org.jetbrains.kotlin.doctor.entity.System

class Doctor(system: System) {
  /**
   * Runs the diagnostics in order, writing a progress line for each, and closes progressOutput when
   * done or failed.
   */
  fun diagnoseEnvironment(
    mentionSystemInfo: Boolean,
    mentionProjectInfo: Boolean,
    system: Flow<Diagnostic>,
    cocoapods: Flow<Diagnostic>,
    gradle: Flow<Diagnostic>,
    compatibility: Deferred<Compatibility>,
    progressOutput: Channel<String>,
  ): Flow<Conclusive> = flow {
    try {
      for (diagnostics in listOf(system, cocoapods, gradle)) {
        diagnostics.collect { diagnostic ->
          progressOutput.send("Diagnosing ${diagnostic.title}\n")
          val result = Diagnosis.Builder(diagnostic.title)
          diagnostic.diagnose(result)
          compatibility.await().problems[diagnostic.title]?.forEach { result.addWarning(it) }
          emit(result.build())
        }
      }
    }
    finally {
      progressOutput.close()
    }
  }
}
