/*
 * Runs one vehicle command picked by branch inside a suspending call, doing the blocking work on
 * Dispatchers.IO and then reporting through speech, toasts and views on the activity. Branches 0
 * to 2 invoke ArmActionLambda, and branch 2 is bounded by a 3-second timeout. Branch 3 passes a
 * given code straight to handleCalibrationResult. Any other branch asks the bridge to start
 * compass calibration and handles the result on Main. Branches 0, 2 and 3 touch views and toasts
 * after withContext returns, so the caller must already be on the main thread.
 */
package app.ui

import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cyrorix.linktosailgcs.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * branch selects the action in run. code is read only by branch 3 and defaults to 0, which
 * handleCalibrationResult treats as a successfully started calibration.
 */
class CommandCoroutine(
    private val branch: Int , private val activity: MainActivity,
    private val code: Int = 0
) {

    /**
     * Only branch 1 returns the lambda's result; every other branch falls through to return Unit.
     */
    suspend fun run(): Any? {
        when (branch) {
            0 -> {
                    // 在 IO 线程执行
                    val success = withContext(Dispatchers.IO) {
                        // The cast requires the action-0 lambda to yield a Boolean; any other
                        // result type throws ClassCastException before speech is attempted.
                        ArmActionLambda(
                            activity, null, 0
                        ).invoke(this, null) as Boolean
                    }

                    if (success) {
                        // QUEUE_FLUSH drops any speech still queued, so the outcome is announced
                        // at once.
                        activity. tts.  speak("操作成功", TextToSpeech.QUEUE_FLUSH, null, "arm_ok")
                    } else {
                        activity. tts.  speak("操作失败，请检查安全开关与推进器状态", TextToSpeech.QUEUE_FLUSH, null, "arm_fail")
                    }
            }

            1 -> {
                // The raw result is handed back unchecked, leaving its meaning to the caller.
                return withContext(Dispatchers.IO) {
                    ArmActionLambda(
                        activity, null, 1
                    ).invoke(this, null)
                }
            }

            2 -> {
                // The finally block re-enables the loiter button when the block ends by success,
                // failure, timeout or a thrown exception, so the button cannot stay disabled.
                try {
                    // 设定 3000 毫秒的硬超时时间
                    val success = withTimeoutOrNull(3000L) {
                        // 转入 IO 线程
                        withContext(Dispatchers.IO) {
                            ArmActionLambda(activity, null, 1).invoke(this, null)
                        }
                    }

                    // success is null after a timeout and could be a non-Boolean result, so only
                    // an exact true counts as success; null, false or anything else takes the
                    // failure path.
                    if (success == true) {
                        android.util.Log.i("MavsdkBridge", "切换到 Loiter 成功")
                        activity.tts.speak("切换到定点顶流模式成功", TextToSpeech.QUEUE_FLUSH, null, "mode_ok")
                        android.widget.Toast.makeText(activity, "切换到定点顶流模式成功", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        // 业务逻辑返回 false 或超时 3 秒
                        android.util.Log.e("MavsdkBridge", "切换模式失败或超时")
                        activity.tts.speak("推进器切换顶流模式失败，请检查卫星定位信息，并在推进器启动三分钟后使用此功能", TextToSpeech.QUEUE_FLUSH, null, "mode_fail")
                        android.widget.Toast.makeText(activity, "推进器切换顶流模式失败，请检查卫星定位信息，并在推进器启动三分钟后使用此功能", android.widget.Toast.LENGTH_LONG).show()
                    }
                } finally {
                    // 保证不管发生任何情况，按钮都会被恢复可点
                    activity.binding.rcRow5Loit. setEnabled(true)
                }
            }

            // Skips the bridge call so that a result obtained elsewhere gets the same UI handling
            // as a fresh start.
            3 ->
                handleCalibrationResult(code)

            else -> {
                // Runs on the caller's dispatcher; only the result handling is forced onto Main.
                val result = activity.bridge.startCompassCalibration()
                // result 切回主线程刷新 UI
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    handleCalibrationResult(result)
                }
            }
        }
        return Unit
    }



    /**
     * Maps a calibration start result to the UI. 0 shows the progress views, resets them and
     * starts polling. -1, -3, 1, 2, 3 and every other value show a matching toast and restore the
     * start button. This touches views directly, so it must run on the main thread.
     */
    private fun handleCalibrationResult(result: Int) {

        when (result) {
            0 -> {
                activity.  binding.progressBarMag  . visibility  = android.view.View.VISIBLE
                activity. binding. tvMagProgress  . visibility  = android.view.View.VISIBLE

                // 进度条归零
                activity. binding. progressBarMag  . progress  = 0

                activity. binding. tvMagProgress  . text  = "请开始在各轴向缓慢旋转顶流机..."

                // Polls the calibration until CompassCalibrationUpdate reports success or failure.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // Polling runs on IO in the activity's lifecycleScope, so the coroutine is
                    // cancelled when that lifecycle is destroyed. Each report passes percent,
                    // status code and running flag to CompassCalibrationUpdate.
                    RotateCalibrationTask().pollCompassProgress(activity) { pct, code, running ->
                        activity.CompassCalibrationUpdate(pct, code, running)
                    }
                }
            }
            -1 -> {
                Toast.makeText(activity, "通信超时无响应", Toast.LENGTH_LONG).show()
                // Resetting both enabled and visible lets the user start calibration again; every
                // failure branch below does the same.
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE // 失败了恢复按钮可见并可按
            }

            -3 -> {
                Toast.makeText(
                    activity,
                    "指令被拒绝: 请确保动力未解锁,GPS信号良好等或者重启后重试！",
                    Toast.LENGTH_LONG
                ).show()
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE
            }

            1 -> {
                Toast.makeText(
                    activity,
                    "1-暂时拒绝: 主控芯片正在忙碌，请稍后再试",
                    Toast.LENGTH_LONG
                ).show()
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE
            }

            2 -> {
                Toast.makeText(
                    activity,
                    "2-拒绝执行: 请检查是否完全上锁，或罗盘是否正在校准中",
                    Toast.LENGTH_LONG
                ).show()
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE
            }

            3 -> {
                Toast.makeText(
                    activity,
                    "3-不支持该指令: 检查罗盘已经启用，且罗盘不能为行驶中学习",
                    Toast.LENGTH_LONG
                ).show()
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE
            }

            else -> {
                // Any unlisted code, including negative values other than -1 and -3, lands here
                // with the raw number shown in the text.
                Toast.makeText(
                    activity,
                    "校准启动失败 (错误码: $result)，请重试",
                    Toast.LENGTH_LONG
                ).show()
                activity. binding. btnStartCompassCal  . isEnabled  = true
                activity. binding. btnStartCompassCal  . visibility  = android.view.View.VISIBLE
            }
        }
    }
}
