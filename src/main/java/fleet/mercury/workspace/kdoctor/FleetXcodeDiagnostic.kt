/*
 * Supplies the failure messages the shared Xcode diagnostic base reports when the active Xcode
 * installation is invalid or none is configured, each pointing to the Toolchains settings.
 */
package fleet.mercury.workspace.kdoctor

import org.jetbrains.kotlin.doctor.diagnostics.XcodeDiagnosticBase
import org.jetbrains.kotlin.doctor.entity.Diagnosis

class FleetXcodeDiagnostic(system: FleetMacosSystem, isIOSSdkUsed: Boolean) : XcodeDiagnosticBase(system, isIOSSdkUsed) {
   /**
    * The installation is printed as given, so a null value appears as "null".
    */
   override fun activeXcodeInstallationNotFound(result: Diagnosis.Builder, activeInstallation: String?) {
    result.addFailure(
      "Current Xcode installation: $activeInstallation",
      "You have to select a valid Xcode installation",
      "Xcode installation can be configured in Settings -> Toolchains -> Xcode",
    )
  }

  override fun noXcodeInstallationConfigured(result: Diagnosis.Builder) {
    result.addFailure(
      "Xcode installation is not configured",
      "Xcode installation can be configured in Settings -> Toolchains -> Xcode",
    )
  }
}
