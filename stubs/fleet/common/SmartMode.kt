// Stand-in for the host platform's smart mode (fleet.common.smartMode): the host sets it through the kernel.
package fleet.common.smartMode

enum class SmartModeState { RUNNING, STOPPED }

var hostSmartModeState = SmartModeState.STOPPED

fun smartModeState(): SmartModeState = hostSmartModeState
