/*
 * Exercises AppInitializer's metadata pass with small Initializer classes: two that record their
 * creation in the shared created list, one of them depending on the other, and a pair that depend
 * on each other. The tests check dependency order, single creation, skipping of entries not marked
 * androidx.startup, cycle reporting, and failure on a class that does not exist.
 */
package i1

import android.content.Context
import android.os.Bundle
import androidx.startup.Initializer
import androidx.startup.StartupException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Shared by all tests but cleared only by the first, so any new test that asserts on it must clear
 * it too.
 */
val created = ArrayList<String>()

class First : Initializer<String> {
    override fun create(context: Context): String { created.add("First"); return "first" }
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}

class Second : Initializer<String> {
    override fun create(context: Context): String { created.add("Second"); return "second" }
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(First::class.java)
}

class CycleA : Initializer<Unit> {
    override fun create(context: Context) {}
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleB::class.java)
}

class CycleB : Initializer<Unit> {
    override fun create(context: Context) {}
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleA::class.java)
}

@RunWith(RobolectricTestRunner::class)
class AppInitializerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun runsListedInitializersOnceDependenciesFirst() {
        created.clear()
        val init = AppInitializer(context)
        // Second is listed before First and CycleA carries another value, so the expected [First,
        // Second] shows that dependencies run first and that only androidx.startup entries count.
        val metadata = Bundle().apply {
            putString(Second::class.java.name, "androidx.startup")
            putString(First::class.java.name, "androidx.startup")
            putString(CycleA::class.java.name, "something else")
        }
        init.discoverAndInitialize(metadata)
        assertEquals(listOf("First", "Second"), created)
        // Asking again must return the instance held in initialized and create nothing new.
        assertSame(init.initialized[Second::class.java], init.initializeComponent(Second::class.java, HashSet<Any>()))
        assertEquals(listOf("First", "Second"), created)
    }

    @Test
    fun cycleFailsWithItsMessage() {
        val metadata = Bundle().apply { putString(CycleA::class.java.name, "androidx.startup") }
        val e = runCatching { AppInitializer(context).discoverAndInitialize(metadata) }.exceptionOrNull()
        assertTrue(e is StartupException)
        var cause: Throwable? = e
        // The message is looked for on the innermost cause, since the StartupException may wrap
        // the one that names the cycle.
        while (cause?.cause != null) cause = cause.cause
        assertTrue(cause!!.message!!.contains("Cycle detected."))
    }

    @Test(expected = StartupException::class)
    fun missingClassFailsThePass() {
        AppInitializer(context).discoverAndInitialize(Bundle().apply { putString("no.such.Initializer", "androidx.startup") })
    }
}
