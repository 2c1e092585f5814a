// Stand-in for the host platform's file API (fleet.api): paths, addresses and events of this machine.
package fleet.api

import fleet.common.topology.Filesystem
import fleet.rpc.core.Blob
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.channels.ReceiveChannel

data class ProtocolPath(private val path: String) {
  val name: String get() = path.substringAfterLast('/')

  fun joinToString(): String = path

  fun toPath(): Path = Path.of(path)

  companion object {
    fun of(path: String, os: String): ProtocolPath = ProtocolPath(if (os.startsWith("Windows")) path.replace('\\', '/') else path)
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

fun FileAddress.parent(): FileAddress? = path.toPath().parent?.let { FileAddress(hostId, ProtocolPath(it.toString())) }

data class ProjectRootId(val id: String)

enum class FileType { Regular, Directory }

class FileAttributes(val isDirectory: Boolean)

fun fileAttributes(fs: Filesystem, path: ProtocolPath): Result<FileAttributes> = runCatching {
  FileAttributes(Files.readAttributes(path.toPath(), BasicFileAttributes::class.java).isDirectory)
}

sealed class SyntheticFsEvent {
  data class Created(val path: ProtocolPath) : SyntheticFsEvent()
  data class ContentsChanged(val path: ProtocolPath) : SyntheticFsEvent()
  data class Copied(val oldPath: ProtocolPath, val newPath: ProtocolPath) : SyntheticFsEvent()
  data class Removed(val path: ProtocolPath) : SyntheticFsEvent()
  data class Renamed(val oldPath: ProtocolPath, val newPath: ProtocolPath) : SyntheticFsEvent()
  data class PropertyChanged(val path: ProtocolPath) : SyntheticFsEvent()
  data object UserDropped : SyntheticFsEvent()
}

sealed class DownloadResult {
  data class Done(val path: ProtocolPath) : DownloadResult()
  data class Failed(val failure: Throwable) : DownloadResult()
  data class Downloading(val progress: Long) : DownloadResult()
}

enum class OpenMode { New }

class ExitStatus(internal val code: Int?)

fun ExitStatus.getExitCode(): Int? = code

suspend fun ReceiveChannel<Blob>.readAllBytes(): ByteArray {
  val bytes = ByteArrayOutputStream()
  for (blob in this) bytes.write(blob.bytes)
  return bytes.toByteArray()
}
