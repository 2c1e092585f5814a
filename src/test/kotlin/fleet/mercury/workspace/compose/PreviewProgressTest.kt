/*
 * Runs the preview action against a blank desktop renderer and checks the order of the states it
 * reports. progress() clears the provided services and sets smart mode in one change, registers
 * the renderer, and forwards every state into an unbounded channel that the body reads in turn.
 * The body has ten seconds, so a missing state fails the test instead of hanging it. The action is
 * cancelled afterwards.
 */
package fleet.mercury.workspace.compose

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.hostSmartModeState
import fleet.common.topology.provide
import fleet.common.topology.providedServices
import fleet.kernel.change
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import fleet.mercury.protocol.compose.withoutBuildStatus
import fleet.mercury.stubs.BlankPreviewRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PreviewProgressTest {
  private val entity = ComposePreviewRenderingEntity()
  private val states = Channel<PreviewProgressState>(Channel.UNLIMITED)

  private fun progress(smartMode: SmartModeState, body: suspend CoroutineScope.() -> Unit) = runBlocking {
    change {
      // Earlier tests share the kernel, so their services are removed before this renderer is
      // added.
      providedServices.clear()
      hostSmartModeState = smartMode
    }
    provide(PreviewRenderer, BlankPreviewRenderer("desktop"))
    val action = launch {
      channelFlow { with(RenderingColdFlowAction(this, entity)) { invoke(1L) } }.collect { states.send(it) }
    }
    withTimeout(10_000) { body() }
    action.cancel()
  }

  @Test
  fun `previews render once the target info arrives`() = progress(SmartModeState.RUNNING) {
    assertEquals(PreviewProgress.WaitingForTargetInfo.withoutBuildStatus(), states.receive())
    val target = PreviewTargetInfo("desktop", "app")
    change {
      entity.targetInfo = target
      entity.imageDimensions = ImageDimensions(10, 20)
    }
    assertEquals(PreviewProgress.Rendered(target, ImageDimensions(10, 20)).withoutBuildStatus(), states.receive())
  }

  @Test
  fun `nothing renders until smart mode runs`() = progress(SmartModeState.STOPPED) {
    // While smart mode is stopped, the first state is SmartModeNotRunning. Turning it on is
    // expected to lead to the waiting state.
    assertEquals(PreviewProgressState.SmartModeNotRunning, states.receive())
    change { hostSmartModeState = SmartModeState.RUNNING }
    assertEquals(PreviewProgress.WaitingForTargetInfo.withoutBuildStatus(), states.receive())
  }
}
