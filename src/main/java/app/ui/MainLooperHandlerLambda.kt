/*
 * Function object that builds a new Handler on the main looper on each call.
 */
package app.ui

import android.os.Handler
import android.os.Looper

object MainLooperHandlerLambda : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
