/*
 * Looks for gradlew in the project path and runs the first match with --version. On exit code 0 it
 * reports the first output line that starts with "Gradle ", and otherwise it fails with the
 * trimmed error output.
 */
package fleet.mercury.workspace.kdoctor

import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.entity.Diagnosis

/**
 * Runs the project's Gradle wrapper with --version.
 */
class FleetGradleDiagnostic(private val system: FleetMacosSystem, private val projectPath: String) : Diagnostic("Gradle") {
  override suspend fun diagnose(result: Diagnosis.Builder) {
    val wrapper = system.findFiles("gradlew", projectPath).firstOrNull()
                  ?: return result.addFailure("No Gradle wrapper found in $projectPath")
    val version = system.execute(wrapper, "--version")
    // The test's wrapper prints an empty line first, so the whole output is searched rather than
    // only its first line.
    val versionLine = version.fullOutput?.lines()?.firstOrNull { it.startsWith("Gradle ") }
    if (version.code == 0 && versionLine != null) {
      result.addSuccess(versionLine)
    }
    else {
      result.addFailure("The Gradle wrapper failed with code ${version.code}", version.errorOutput.orEmpty().trim())
    }
  }
}
