// Stand-in for the host platform's process API (fleet.api.exec): runs a real process on this machine.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

object ExecApi

class ProcessEnvironment(internal val values: MutableMap<String, String>) {
  fun mergedWith(other: Map<String, String>) {
    values.putAll(other)
  }
}

class ProcessSpec(internal val builder: ProcessBuilder) {
  val environment = ProcessEnvironment(builder.environment())

  fun setWorkingDirectory(path: ProtocolPath) {
    builder.directory(path.toPath().toFile())
  }
}

class ProcessOutput(val exitStatus: ExitStatus, private val stdout: String, private val stderr: String) {
  fun stdoutString(): String = stdout

  fun stderrString(): String = stderr
}

/**
 * Output goes to temporary files, so a full pipe never blocks the process; cancellation kills it.
 */
suspend fun ExecApi.processOutput(command: String, vararg args: String, configure: ProcessSpec.() -> Unit): ProcessOutput {
  val out = File.createTempFile("process", ".out")
  val err = File.createTempFile("process", ".err")
  try {
    val spec = ProcessSpec(ProcessBuilder(command, *args).redirectOutput(out).redirectError(err)).apply(configure)
    val process = spec.builder.start()
    try {
      val code = runInterruptible(Dispatchers.IO) { process.waitFor() }
      return ProcessOutput(ExitStatus(code), out.readText(), err.readText())
    }
    finally {
      process.destroyForcibly()
    }
  }
  finally {
    out.delete()
    err.delete()
  }
}
