/*
 * Checks whether a Gradle build at a file address applies the Android plugin by running Gradle
 * with a generated init script. The script registers a uniquely named task in every project that
 * prints a marker line telling whether that project's "android" extension descends from the marker
 * class. Each parent's task depends on its children's tasks, and the root's task also depends on
 * included builds' tasks. The flow runs Gradle under a semaphore permit, picks marker lines out of
 * stdout, logs stderr and then destroys the process; the public function reports true if any
 * project printed true.
 */
package fleet.mercury.workspace.gradle

import fleet.api.FileAddress
import fleet.api.readAllBytes
import fleet.gradle.protocol.GradleRunTask
import fleet.gradle.workspace.GradleLauncher
import fleet.mercury.workspace.utils.lazyJoinToStringThenLines
import fleet.mercury.workspace.utils.toRunTask
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.text.Charsets

suspend fun fetchAndroidPluginMarker(fileAddress: FileAddress, androidSemaphore: Semaphore): Boolean {
  // toList waits for the whole run; no marker lines gives false.
  return androidPluginMarkerFlow(fileAddress, androidSemaphore).toList().any { it }
}

private fun androidPluginMarkerFlow(fileAddress: FileAddress, androidSemaphore: Semaphore): Flow<Boolean> {
  val androidPluginMarkerTaskName = "androidPluginMarker" + UID.random()
  val gradleConfiguration = GradleRunTask(
    tasks = listOf(androidPluginMarkerTaskName),
    gradleParams = listOf("--quiet", "--console=plain", "--no-daemon"),
    // the init script
    scripts = mapOf("${androidPluginMarkerTaskName}.gradle.kts" to initScript(androidPluginMarkerTaskName))
  )

  return flow {
    coroutineScope {
      // The permit is held until stdout is read, so the semaphore limits concurrent Gradle runs.
      androidSemaphore.withPermit {
        // single() throws unless exactly one launcher is registered.
        val job = GradleLauncher.all().single().launch(
          gradleConfiguration.toRunTask("Check for Android", fileAddress)
        )
        val proc = job.execApiProcess

        // Stderr is drained concurrently, and coroutineScope waits for it.
        launch {
          val stderrBytes = proc.stderr.readAllBytes()

          if (stderrBytes.isNotEmpty()) {
            logger.warn { "Gradle reported errors + ${stderrBytes.toString(Charsets.UTF_8)}" }
          }
        }

        try {
          proc.stdout.consumeAsFlow().map { String(it.bytes) }
            .lazyJoinToStringThenLines().collect { line ->
              if (line.startsWith("+${MARKER_CLASS}=")) {
                // Only "true", in any letter case, gives true.
                val isAndroidLine = line.substringAfter("+${MARKER_CLASS}=").toBoolean()
                logger.debug { "Android Marker class is present: $isAndroidLine" }
                emit(isAndroidLine)
              }
            }
        }
        finally {
          // Also runs when collection fails or is cancelled.
          proc.destroy(false)
        }
      }
    }
  }
}

private const val MARKER_CLASS = "com.android.build.gradle.BaseExtension"

/**
 * The ${'$'} escape leaves $isAndroid for Gradle's script to interpolate, while the task name and
 * marker class are filled in here.
 */
private fun initScript(androidMarkerTaskName: String): String = """
    gradle.beforeProject {
        tasks.register("$androidMarkerTaskName") {
            val androidExtension = project.extensions.findByName("android")
            val isAndroid = androidExtension != null && generateSequence(androidExtension.javaClass) { it.superclass }.any { it.name == "$MARKER_CLASS" }

            if (project.path == ":") {
                dependsOn(gradle.includedBuilds.map { it.task(":$androidMarkerTaskName") })
            }

            doLast {
                println("+${MARKER_CLASS}=${'$'}isAndroid")
            }
        }
    }

    gradle.afterProject {
        val parent = parent ?: return@afterProject
        parent.tasks.named("$androidMarkerTaskName") {
            dependsOn(
                tasks.named("$androidMarkerTaskName")
            )
        }
    }
  """.trimIndent()

private val logger by lazy { KLoggers.logger {} }
