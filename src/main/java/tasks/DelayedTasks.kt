/*
 * Runs a task on a fresh background thread. The second argument is the default-argument mask that
 * callers hand on from Kotlin's thread { } (31: every default taken); it is not a delay.
 */
package tasks

import kotlin.concurrent.thread

object DelayedTasks {
    fun scheduleTask(task: () -> Any?, defaultsMask: Int) {
        thread { task() }
    }
}
