/*
 * Consumes the events of one download: progress updates are logged, a finished download is moved
 * to the target path and a failure ends collection with an exception.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.DownloadResult
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import java.net.ConnectException
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadCollector<T>(
  private val host: Host,
  private val targetPath: String,
  private val owner: MacosSystemImpl,
  private val url: String,
) : FlowCollector<DownloadResult> {
  override suspend fun emit(value: DownloadResult) {
    when (value) {
      is DownloadResult.Done -> {
        // The downloaded file is moved from the path the result reports to targetPath on this
        // host's operating system.
        host.fs.moveFile(value.path, ProtocolPath.of(targetPath, host.os), OpenMode.New)
      }
      is DownloadResult.Failed -> throw ConnectException(value.failure.toString())
      is DownloadResult.Downloading -> {
        // The message is passed as a lambda, so it is built only when the logger asks for it.
        owner.logger.d { "Downloading from $url: ${value.progress}" }
      }
    }
  }
}
