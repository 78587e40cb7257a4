/*
 * Once the engine reports successful initialization, sets the activity's speech language to
 * Chinese, switching to English when Chinese data is missing or unsupported. On a failed init, no
 * language is set.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity
import java.util.Locale

class TtsInitListener(
    private  val activity: MainActivity
) : android.speech.tts.TextToSpeech. OnInitListener {
    override fun onInit(status: Int) {
        if (status == android.speech.tts.TextToSpeech.SUCCESS) {
            val result = activity.tts.setLanguage(Locale.CHINESE)
            if (result  == android.speech.tts.TextToSpeech.LANG_MISSING_DATA ||
                result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED ) {
                // 中文语音包异常，回退到英文
                activity. tts.  setLanguage(Locale.ENGLISH)
            }

        }
    }
}
