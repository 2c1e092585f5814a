package fleet.mercury.protocol.compose

data class ImageDimensions(val width: Int, val height: Int)

/**
 * What the previews of a file are rendered for: the platform picks the renderer.
 */
data class PreviewTargetInfo(val platform: String, val module: String)

sealed class PreviewProgress {
  data object WaitingForTargetInfo : PreviewProgress()

  data class Rendered(val targetInfo: PreviewTargetInfo, val imageDimensions: ImageDimensions) : PreviewProgress()
}

sealed class PreviewProgressState {
  data object SmartModeNotRunning : PreviewProgressState()

  data class InProgress(val progress: PreviewProgress) : PreviewProgressState()
}

fun PreviewProgress.withoutBuildStatus(): PreviewProgressState = PreviewProgressState.InProgress(this)
