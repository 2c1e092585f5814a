/*
 * Filters path and type pairs to directories whose name starts with the prefix and ends in .app,
 * emitting each match's joined path string during collection.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileType
import fleet.api.ProtocolPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefixedAppPathFlow(
  private val flow: Flow<Pair<ProtocolPath, FileType>>,
  private val prefix: String,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect { (path, fileType) ->
      if (fileType == FileType.Directory && path.name.startsWith(prefix) && path.name.endsWith(".app")) {
        collector.emit(path.joinToString())
      }
    }
  }
}
