package app.ui

import com.cyrorix.linktosailgcs.MainActivity

/**
 * The [Runnable] run on the UI thread to show the write result of a parameter
 */
class ParamWriteUpdater(private val activity: MainActivity,
                        private val success: Boolean,
                        private val paraName: String,
                        private val value: Float?
): Runnable {
    /**
     * Sets a view, so it must run on the UI thread; a null value shows as "null".
     */
    override fun run() {
        activity.binding.paramResultText
            .text = if (success)
            // For success action
            "写入 ${paraName}=${value}" + " 成功"
        else
            // For failure action
            "写入 ${paraName}=${value}" + " 失败"
    }
}
