// Stand-in for the diagnosis library's entities, written from their callers in this project.
package org.jetbrains.kotlin.doctor.entity

import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

data class ProcessResult(val code: Int, val fullOutput: String?, val errorOutput: String?) {
  companion object {
    val error = ProcessResult(-1, null, null)
  }
}

/**
 * The machine that the diagnostics look at.
 */
interface System {
  fun homeDir(): String
  fun pwd(): String
  suspend fun execute(command: String, vararg args: String): ProcessResult
  fun readArchivedFile(pathToArchive: String, pathToFile: String): String?
  fun retrieveUrl(url: String): String
  suspend fun findAppsPathsInDirectory(prefix: String, directory: String): List<String>
  suspend fun findFiles(glob: String, directory: String): List<String>
  suspend fun writeTempFile(content: String): String
  suspend fun download(url: String, targetPath: String)
}

open class LoggingSystem(private val logger: KdoctorLogger, private val parent: System) : System by parent {
  override suspend fun execute(command: String, vararg args: String): ProcessResult =
    parent.execute(command, *args).also { logger.d { "$command exited with ${it.code}" } }
}

enum class Conclusion { OK, WARNING, ERROR }

interface Conclusive {
  val conclusion: Conclusion
}

class Diagnosis(val title: String, override val conclusion: Conclusion, val messages: List<String>) : Conclusive {
  override fun toString(): String = "[$conclusion] $title: ${messages.joinToString("; ")}"

  class Builder(private val title: String) {
    private var conclusion = Conclusion.OK
    private val messages = mutableListOf<String>()

    fun addSuccess(vararg text: String) = add(Conclusion.OK, text)

    fun addWarning(vararg text: String) = add(Conclusion.WARNING, text)

    fun addFailure(vararg text: String) = add(Conclusion.ERROR, text)

    fun build(): Diagnosis = Diagnosis(title, conclusion, messages.toList())

    private fun add(level: Conclusion, text: Array<out String>) {
      conclusion = maxOf(conclusion, level)
      messages += text
    }
  }
}

/**
 * Known problems, by the title of the diagnostic they belong to.
 */
class Compatibility(val problems: Map<String, List<String>> = emptyMap())
