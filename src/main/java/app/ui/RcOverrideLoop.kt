/*
 * Holds two MainActivity extensions. One loops, sending an RC override throttle derived from the
 * minimum-throttle parameter and responseLevel. The other shows compass calibration progress; on a
 * success or failure code it restores the start button and clears the shared in-calibration flag.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun MainActivity.RcOverrideLoop() {
    // Falls back to 15 when the parameter is missing or not numeric.
    val minThr = bridge.readParam("MOT_THR_MIN")?.toFloatOrNull()?.toInt() ?: 15

    while (kotlin.coroutines.coroutineContext.isActive) {
        val thr = if (responseLevel > 0) {
            // Example: minThr 15 gives baseThr 75; responseLevel 40 adds 0.4 * 425 = 170, so thr =
            // 75 + 170 + 1500 = 1745, kept within 1000..2000.
            val baseThr = ((minThr / 100f) * 500).toInt()
            (baseThr + ((responseLevel / 100f) * (500 - baseThr)).toInt() + 1500).coerceIn(1000, 2000)
        } else  1500
        try {
            bridge.sendRcOverrideOnce(thr, 1500)
        } catch (_: Throwable) {}
        // A 50 ms pause gives about twenty sends per second.
        delay(50L)
    }
}


fun MainActivity.CompassCalibrationUpdate(pct: Int, code:Int, isInCal : Ref.BooleanRef) {
    binding.progressBarMag.setProgress(pct)
    binding.tvMagProgress.text =
        "校准进度: ${pct}%  请在各个轴上缓慢旋转顶流机,直至校准完成！"
    // Success needs code 4 and 100 percent together; codes below 5 otherwise only update the
    // progress display.
    if (code == 4 && pct == 100) {
        // 校准成功，立刻弹出醒目的提示窗
        Toast.makeText(
            this,
            "罗盘校准成功！已自动保存, 正在重启智能推进器系统...",
            Toast.LENGTH_LONG
        ).show()
        if (bridge.resetGyroAndEKFWithAck()) {
            Toast.makeText(this, "主控芯片重启指令已发送", Toast.LENGTH_SHORT)
                .show()
        }
        MainActivity.hideLoadingState(this)
        binding.btnStartCompassCal.isEnabled = true
        binding.btnStartCompassCal.visibility = View.VISIBLE
        isInCal.element = false
    } else if (code >= 5) {
        // 如果校准失败，弹出错误原因
        val errorMsg = when (code) {
            5 -> "校准失败: 干扰过大或数据不完整"
            6 -> "校准失败: 姿态方向错误"
            7 -> "校准失败: 半径误差过大 (附近有磁场干扰)"
            else -> "校准异常中断 (错误码: $code)"
        }
        Toast.makeText(
            this,
            errorMsg,
            Toast.LENGTH_LONG
        ).show()
        MainActivity.hideLoadingState(this)
        binding.btnStartCompassCal.isEnabled = true
        binding.btnStartCompassCal.visibility = View.VISIBLE
        isInCal.element = false
    }
}
