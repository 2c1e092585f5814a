/*
 * Filters a stream of path and type pairs to regular files whose name matches the glob, emitting
 * each match's joined path string while the upstream flow is collected.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileType
import fleet.api.ProtocolPath
import java.nio.file.PathMatcher
import java.nio.file.Paths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GlobMatchedPathFlow(
  private val flow: Flow<Pair<ProtocolPath, FileType>>,
  private val globMatcher: PathMatcher,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect { (path, fileType) ->
      if (fileType == FileType.Regular && globMatcher.matches(Paths.get(path.name))) {
        collector.emit(path.joinToString())
      }
    }
  }
}
