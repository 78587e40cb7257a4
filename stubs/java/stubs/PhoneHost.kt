/*
 * Stands in for the phone: the Android host that runs MainActivity (under Robolectric) with its
 * radio played by Phone, the boat-owner service and the flight controller started in-process
 * (unless -Dphone.stubs=false), and a user reading the screen as text and typing commands on
 * standard input until EOF or "quit". Run by stubs/run-app.sh; its name keeps surefire from running it.
 * The app's shared preferences outlive a start as a phone keeps them: put back from -Dphone.data
 * (default target/phone-data) before MainActivity is created, saved there after each command and
 * when the process ends (the exit button calls System.exit). Deleting the folder makes a new phone.
 */
package stubs

import com.cyrorix.linktosailgcs.MainActivity
import android.app.QueuedWork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneConnectivityShadow::class])
class PhoneHost {
    @Test
    fun run() {
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
        val stubs = System.getProperty("phone.stubs", "true") != "false"
        var service: BoatServiceStub? = null
        var controller: FlightControllerStub? = null
        if (stubs) {
            service = BoatServiceStub(Paths.get("stubs/boat-service-data.json"), Paths.get("target/stub-tls/server.p12"), "changeit", 443,
                Paths.get("target/boat-service-state.json"))
            service.start()
            controller = FlightControllerStub()
            controller.start()
        }
        val prefs = File(RuntimeEnvironment.getApplication().dataDir, "shared_prefs")
        val kept = File(System.getProperty("phone.data", "target/phone-data"))
        kept.listFiles()?.forEach { it.copyTo(File(prefs, it.name), true) }
        val savePrefs = {
            QueuedWork.waitToFinish()
            prefs.listFiles()?.forEach { it.copyTo(File(kept, it.name), true) }
        }
        Runtime.getRuntime().addShutdownHook(Thread { runCatching(savePrefs) })
        try {
            Phone.radioFromProperties()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Phone.waitReal(1000)
            var last = Phone.screen(activity, activity.tts)
            out.println()
            out.print(last)
            val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
            while (true) {
                val line = input.readLine() ?: break
                if (line.isBlank()) continue
                if (line.trim() == "quit") break
                out.println("> $line")
                Phone.command(activity, line)?.let { out.println(it) }
                savePrefs()
                val now = try {
                    Phone.waitReal(300)
                    Phone.screen(activity, activity.tts)
                } catch (e: Exception) {
                    "error: $e\n"
                }
                if (now != last || line.trim() == "show") out.print(now) else out.println("(screen unchanged)")
                last = now
            }
        } finally {
            controller?.stop()
            service?.stop()
        }
    }
}
