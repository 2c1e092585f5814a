// Stand-in for the host platform's Gradle launcher (fleet.gradle.workspace): runs the Gradle command named by
// the system property fleet.gradle.command (default: gradle on the PATH) as a real process on this machine.
package fleet.gradle.workspace

import fleet.api.FileAddress
import fleet.gradle.protocol.GradleRunTask
import fleet.rpc.core.Blob
import java.io.InputStream
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class RunTask(val configuration: GradleRunTask, val displayName: String, val projectFolder: FileAddress)

class GradleProcess(private val process: Process) {
  val stdout: ReceiveChannel<Blob> = pump(process.inputStream)
  val stderr: ReceiveChannel<Blob> = pump(process.errorStream)

  fun destroy(force: Boolean) {
    process.descendants().forEach { if (force) it.destroyForcibly() else it.destroy() }
    if (force) process.destroyForcibly() else process.destroy()
  }

  private fun pump(stream: InputStream) = Channel<Blob>(Channel.UNLIMITED).also { channel ->
    thread(isDaemon = true) {
      stream.use {
        val buffer = ByteArray(8192)
        while (true) {
          val read = runCatching { it.read(buffer) }.getOrDefault(-1)
          if (read < 0) break
          channel.trySend(Blob(buffer.copyOf(read)))
        }
      }
      channel.close()
    }
  }
}

class GradleJob(val execApiProcess: GradleProcess)

class GradleLauncher {
  fun launch(task: RunTask): GradleJob {
    val scriptFolder = Files.createTempDirectory("init-scripts")
    val scripts = task.configuration.scripts.flatMap { (name, text) ->
      listOf("--init-script", Files.writeString(scriptFolder.resolve(name), text).toString())
    }
    val command = listOf(System.getProperty("fleet.gradle.command", "gradle")) +
                  task.configuration.gradleParams + scripts + task.configuration.tasks
    val process = ProcessBuilder(command).directory(task.projectFolder.path.toPath().toFile()).start()
    return GradleJob(GradleProcess(process))
  }

  companion object {
    private val local = GradleLauncher()

    fun all(): List<GradleLauncher> = listOf(local)
  }
}
