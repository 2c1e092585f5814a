// Stand-in for the host platform's topology (fleet.common.topology): this machine as the one host, its
// file system, its directory watch and the registry of services that the host provides.
package fleet.common.topology

import fleet.api.DownloadResult
import fleet.api.FileType
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.SyntheticFsEvent
import fleet.api.exec.ExecApi
import fleet.kernel.change
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class Host(val id: String) {
  val exec = ExecApi
  val fs = Filesystem()
  val os: String = System.getProperty("os.name")

  companion object {
    val local = Host("local")
  }
}

class Filesystem {
  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode) {
    withContext(Dispatchers.IO) { Files.move(from.toPath(), to.toPath()) }
  }

  fun list(path: ProtocolPath, recursive: Boolean = false): Flow<Pair<ProtocolPath, FileType>> = flow {
    val start = path.toPath()
    Files.walk(start, if (recursive) Int.MAX_VALUE else 1).use { paths ->
      for (p in paths.iterator()) {
        if (p == start) continue
        emit(ProtocolPath(p.toString()) to if (Files.isDirectory(p)) FileType.Directory else FileType.Regular)
      }
    }
  }.flowOn(Dispatchers.IO)

  fun writeTempFile(content: String): ProtocolPath =
    ProtocolPath(Files.writeString(Files.createTempFile("mercury", ".tmp"), content).toString())

  fun download(url: String): Flow<DownloadResult> = flow {
    val target = Files.createTempFile("download", null)
    URL(url).openStream().use { input ->
      Files.newOutputStream(target).use { output ->
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          output.write(buffer, 0, read)
          total += read
          emit(DownloadResult.Downloading(total))
        }
      }
    }
    emit(DownloadResult.Done(ProtocolPath(target.toString())))
  }.catch { if (it is IOException) emit(DownloadResult.Failed(it)) else throw it }.flowOn(Dispatchers.IO)

  companion object {
    fun lookup(hostId: String): Filesystem? = Host.local.fs.takeIf { hostId == Host.local.id }
  }
}

class Fsdaemon {
  val syntheticWatch = SyntheticWatch()

  companion object {
    private val local = Fsdaemon()

    fun lookup(hostId: String): Fsdaemon? = local.takeIf { hostId == Host.local.id }
  }
}

/**
 * Reports what changes under a watched folder, its subfolders included, until the channel closes.
 */
class SyntheticWatch {
  internal val watchers = CopyOnWriteArrayList<Pair<Path, SendChannel<SyntheticFsEvent>>>()

  @OptIn(DelicateCoroutinesApi::class)
  fun watch(path: ProtocolPath, events: SendChannel<SyntheticFsEvent>) {
    val root = path.toPath()
    val service = root.fileSystem.newWatchService()
    register(service, root)
    watchers += root to events
    thread(isDaemon = true, name = "watch $root") {
      service.use {
        while (!events.isClosedForSend) {
          val key = service.poll(100, TimeUnit.MILLISECONDS) ?: continue
          for (event in key.pollEvents()) {
            val changed = (key.watchable() as Path).resolve(event.context() as? Path ?: continue)
            val changedPath = ProtocolPath(changed.toString())
            when (event.kind()) {
              ENTRY_CREATE -> {
                if (Files.isDirectory(changed)) register(service, changed)
                events.trySendBlocking(SyntheticFsEvent.Created(changedPath))
              }
              ENTRY_DELETE -> events.trySendBlocking(SyntheticFsEvent.Removed(changedPath))
              ENTRY_MODIFY -> events.trySendBlocking(SyntheticFsEvent.ContentsChanged(changedPath))
              else -> events.trySendBlocking(SyntheticFsEvent.UserDropped)
            }
          }
          key.reset()
        }
      }
      watchers.removeIf { it.second === events }
    }
  }

  /**
   * Events that the host makes itself, such as a rename or copy done in the IDE, reach every watch
   * of a folder that holds the path.
   */
  fun post(path: ProtocolPath, event: SyntheticFsEvent) {
    watchers.filter { path.toPath().startsWith(it.first) }.forEach { it.second.trySendBlocking(event) }
  }

  private fun register(service: WatchService, folder: Path) {
    Files.walk(folder).use { paths ->
      paths.filter { Files.isDirectory(it) }.forEach { it.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY) }
    }
  }
}

open class ServiceKey<T>

class ProvidedService<T>(val api: T, val provider: Any)

internal val providedServices = CopyOnWriteArrayList<Pair<ServiceKey<*>, ProvidedService<*>>>()

fun <T : Any> provide(key: ServiceKey<T>, api: T) = change { providedServices += key to ProvidedService(api, api) }

@Suppress("UNCHECKED_CAST")
fun <T> all(key: ServiceKey<T>): List<ProvidedService<T>> =
  providedServices.filter { it.first === key }.map { it.second as ProvidedService<T> }
