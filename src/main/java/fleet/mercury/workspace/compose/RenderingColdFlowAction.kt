/*
 * Streams Compose preview progress into a producer channel, gated on smart mode: each smart-mode
 * state is checked, and only while it is RUNNING does the action wait for the entity's target
 * info, pick a renderer for it and forward every progress value to the channel.
 */
package fleet.mercury.workspace.compose

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.withoutBuildStatus
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.supervisorScope

class RenderingColdFlowAction(
  private val channelFlow: ProducerScope<PreviewProgressState>,
  private val renderingEntity: ComposePreviewRenderingEntity,
) {
  /**
   * supervisorScope keeps one failing child coroutine from cancelling its siblings or this scope.
   */
  suspend fun CoroutineScope.invoke(dbid: Long) = supervisorScope {
    query { smartModeState() }.collect { smartModeState ->
      if (smartModeState != SmartModeState.RUNNING) {
        channelFlow.send(PreviewProgressState.SmartModeNotRunning)
        return@collect
      }

      // The writer and cache are shared by every render started for this RUNNING state, and use
      // closes the writer when the block exits.
      composePreviewBuildOutputWriter().use { buildOutputWriter ->
        val previewsCache = withInstanceCache()
        channelFlow.send(PreviewProgress.WaitingForTargetInfo.withoutBuildStatus())

        queryNotNull { renderingEntity.targetInfo }.collect {
          durable {
            getPreviewRendererBasedOn(it).renderPreviews(it, queryNotNull { renderingEntity.imageDimensions }.asValuesFlow(), buildOutputWriter, previewsCache)
              .collect { value -> channelFlow.send(value) }
          }
        }
      }
    }
  }
}
