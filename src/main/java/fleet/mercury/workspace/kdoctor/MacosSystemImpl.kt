/*
 * Adapts the doctor's System interface to one host and project root. Commands go through the
 * execute helper for this environment, file listings go through the host's file system, and
 * archive reading and URL fetching go to package-level functions of the same name.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import java.nio.file.FileSystems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.jetbrains.kotlin.doctor.entity.System
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

/**
 * The doctor's view of a host: commands run in the project root with envOverride added to the
 * environment, and files are listed through the host's file system.
 */
internal class MacosSystemImpl(
  override val logger: KdoctorLogger,
  coroutineScope: CoroutineScope,
  private val envOverride: Map<String, String>,
  private val host: Host,
  private val root: FileAddress,
) : System, FleetMacosSystemEnvironment {
  override fun homeDir(): String = HomeDirFunction()

  override fun pwd(): String = root.path.joinToString()

  /**
   * Tests expect these results: a missing command gives ProcessResult.error, a non-zero exit keeps
   * its code and stdout, and envOverride reaches the command, so CODE=3 exits with 3.
   */
  override suspend fun execute(command: String, vararg args: String): ProcessResult =
    execute(logger, command, arrayOf(*args), host, root, envOverride)

  override fun readArchivedFile(pathToArchive: String, pathToFile: String): String? =
    fleet.mercury.workspace.kdoctor.readArchivedFile(pathToArchive, pathToFile)

  override fun retrieveUrl(url: String): String = fleet.mercury.workspace.kdoctor.retrieveUrl(url)

  override suspend fun findAppsPathsInDirectory(prefix: String, directory: String): List<String> =
    PrefixedAppPathFlow(host.fs.list(ProtocolPath.of(directory, host.os)), prefix).toList()

  override suspend fun findFiles(glob: String, directory: String): List<String> =
    GlobMatchedPathFlow(host.fs.list(ProtocolPath.of(directory, host.os)), FileSystems.getDefault().getPathMatcher("glob:$glob")).toList()

  override suspend fun writeTempFile(content: String): String {
    logger.d(null, WriteTempFileLabel)
    return host.fs.writeTempFile(content).joinToString().also { logger.d(null, TempFileLabel(it)) }
  }

  override suspend fun download(url: String, targetPath: String) {
    host.fs.download(url).collect(DownloadCollector<Unit>(host, targetPath, this, url))
  }
}
