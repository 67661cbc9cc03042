/*
 * Reports whether a capture result shows exposure, focus and white balance all settled, with each
 * state converged, focused or locked.
 */
package checks

import android.hardware.camera2.CaptureResult

class ResultCheck(val kind: Int)
{
    /**
     * A missing key reads as null and fails the check; AE SEARCHING with AF FOCUSED_LOCKED and AWB
     * CONVERGED gives false.
     */
    fun test(result: CaptureResult): Boolean =
        result.get(CaptureResult.CONTROL_AE_STATE) in listOf(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_LOCKED) &&
            result.get(CaptureResult.CONTROL_AF_STATE) in listOf(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED,
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) &&
            result.get(CaptureResult.CONTROL_AWB_STATE) in listOf(CaptureResult.CONTROL_AWB_STATE_CONVERGED, CaptureResult.CONTROL_AWB_STATE_LOCKED)
}
