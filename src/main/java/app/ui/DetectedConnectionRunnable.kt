/*
 * Sets the status text naming device.first when an existing connection is detected. Mode 0 picks
 * the message about connecting the thruster directly, and any other mode picks the one about
 * skipping the scan to bind.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity

class DetectedConnectionRunnable(
    private val activity: MainActivity,
    private val device: Pair<String, String>,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.binding.tvStatus.text = "状态: 检测到已连接 ${device.first}，直接连接推进器..."
            }
            else -> {
                activity.binding.tvStatus.text = "检测到已连接 ${device.first}，跳过扫描直接绑定..."
            }
        }
    }
}
