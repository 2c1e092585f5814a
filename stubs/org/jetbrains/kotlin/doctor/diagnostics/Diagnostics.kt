// Stand-in for the diagnosis library's checks, written from their callers in this project: each looks at
// this machine through System.
package org.jetbrains.kotlin.doctor.diagnostics

import org.jetbrains.kotlin.doctor.entity.Diagnosis
import org.jetbrains.kotlin.doctor.entity.System

abstract class Diagnostic(val title: String) {
  abstract suspend fun diagnose(result: Diagnosis.Builder)
}

private suspend fun System.apps(prefix: String, vararg folders: String): List<String> =
  folders.flatMap { runCatching { findAppsPathsInDirectory(prefix, it) }.getOrDefault(emptyList()) }

class SystemDiagnostic(private val system: System) : Diagnostic("Operating System") {
  override suspend fun diagnose(result: Diagnosis.Builder) {
    val uname = system.execute("uname", "-srm")
    if (uname.code == 0) result.addSuccess("OS: ${uname.fullOutput?.trim()}") else result.addFailure("The operating system is not known")
  }
}

class JavaDiagnostic(private val system: System) : Diagnostic("Java") {
  override suspend fun diagnose(result: Diagnosis.Builder) {
    val java = system.execute("java", "-version")
    if (java.code == 0) result.addSuccess("Java: ${java.errorOutput?.lineSequence()?.first()}") else result.addFailure("Java is not found")
  }
}

class AndroidStudioDiagnostic(
  private val system: System,
  private val failIfMissing: Boolean,
  private val searchHomeApplications: Boolean,
  private val projectPath: String,
) : Diagnostic("Android Studio") {
  override suspend fun diagnose(result: Diagnosis.Builder) {
    val folders = listOfNotNull("/Applications", "${system.homeDir()}/Applications".takeIf { searchHomeApplications })
    val installations = system.apps("Android Studio", *folders.toTypedArray())
    when {
      installations.isNotEmpty() -> result.addSuccess(*installations.map { "Android Studio: $it" }.toTypedArray())
      failIfMissing -> result.addFailure("No Android Studio installation found for $projectPath")
      else -> result.addWarning("No Android Studio installation found")
    }
  }
}

class CocoapodsDiagnostic(private val system: System) : Diagnostic("CocoaPods") {
  override suspend fun diagnose(result: Diagnosis.Builder) {
    val pod = system.execute("pod", "--version")
    if (pod.code == 0) result.addSuccess("CocoaPods: ${pod.fullOutput?.trim()}") else result.addFailure("CocoaPods is not installed")
  }
}

/**
 * Finds the Xcode installations and the active one; what to say when either is missing is left to
 * the subclass.
 */
abstract class XcodeDiagnosticBase(private val system: System, private val isIOSSdkUsed: Boolean) : Diagnostic("Xcode") {
  protected abstract fun activeXcodeInstallationNotFound(result: Diagnosis.Builder, activeInstallation: String?)

  protected abstract fun noXcodeInstallationConfigured(result: Diagnosis.Builder)

  override suspend fun diagnose(result: Diagnosis.Builder) {
    val installations = system.apps("Xcode", "/Applications")
    if (installations.isEmpty()) return noXcodeInstallationConfigured(result)
    val selected = system.execute("xcode-select", "-p")
    val active = selected.fullOutput?.trim().takeIf { selected.code == 0 }
    if (active == null || installations.none { active.startsWith(it) }) return activeXcodeInstallationNotFound(result, active)
    result.addSuccess("Xcode: $active", if (isIOSSdkUsed) "The project builds with the iOS SDK" else "The project does not use the iOS SDK")
  }
}
