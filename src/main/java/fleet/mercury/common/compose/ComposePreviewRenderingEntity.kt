package fleet.mercury.common.compose

import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewTargetInfo

/**
 * The host sets both values through the kernel while the previews of a file are shown.
 */
class ComposePreviewRenderingEntity {
  var targetInfo: PreviewTargetInfo? = null
  var imageDimensions: ImageDimensions? = null
}
