/*
 * A process-wide singleton runs Initializer classes listed in a metadata Bundle. A key is picked
 * when its value equals the androidx_startup string resource. Each picked class is built through
 * its no-argument constructor, its dependencies are initialized depth-first before its own create
 * runs, and each result is cached by class. A set of classes still in progress detects dependency
 * cycles.
 */
package i1;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.cyrorix.linktosailgcs.R;


import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class AppInitializer {

    /**
     * volatile ensures that a thread reading a non-null instance without the lock sees a fully
     * constructed object.
     */
    public static volatile AppInitializer instance;

    public static final Object lock = new Object();

    public final Context context;

    /**
     * Only ever grows, and each discoverAndInitialize call walks the whole set again. Classes
     * already done return their cached result.
     */
    public final HashSet discovered;

    /**
     * Maps each class to its create result. A class found here is never constructed again.
     */
    public final HashMap initialized;

    public AppInitializer(Context ctx) {
        // Only the application context is kept, never the passed one. Every create receives it.
        this.context = ctx.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * The first caller's context fixes the instance, and contexts passed later are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverAndInitialize(Bundle metadata) {
        String startupValueFromResource = this.context.getString(R.string.androidx_startup);
        // With null metadata nothing is discovered or initialized.
        if (metadata != null) {
            try {
                Set<String> keys = metadata.keySet();
                // One set is shared by the whole pass, so a cycle is caught even when it starts
                // from different top-level classes.
                HashSet initializing = new HashSet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Missing or non-string values come back null, never match, and are skipped.
                    String value = metadata.getString(key, null);
                    if (startupValueFromResource.equals(value)) {
                        // The key must be a fully qualified class name. An unknown name raises
                        // ClassNotFoundException, which becomes StartupException and stops the
                        // scan of later keys. Classes that do not implement Initializer are
                        // skipped silently.
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discovered.add(clazz);
                        }
                    }
                }
                // HashSet order is unspecified, so the order of independent initializers is not
                // fixed, though dependencies still run first.
                Iterator it3 = discovered.iterator();
                while (it3.hasNext()) {
                    Class clazz3 = (Class) it3.next();
                    initializeComponent(clazz3, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final Object initializeComponent(Class clazz, HashSet initializing) {
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(clazz.getSimpleName());
            }
            // If A depends on B and B on A, A and then B enter the set, and B's request for A
            // throws here. A's own catch then wraps that in StartupException.
            if (initializing.contains(clazz)) {
                throw new IllegalStateException("Cannot initialize " + clazz.getName() + ". Cycle detected.");
            } else if (!initialized.containsKey(clazz)) {
                initializing.add(clazz);
                try {
                    // Every initializer needs a no-argument constructor. Any failure here,
                    // including a cycle found deeper down, reaches the caller wrapped in StartupException.
                    Constructor declaredConstructor = clazz.getDeclaredConstructor(new Class[0]);
                    Object instance = declaredConstructor.newInstance(new Object[0]);
                    Initializer initializer = (Initializer) instance;
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class cls2 = (Class) it.next();
                            // Dependencies already cached are skipped, and the rest are
                            // initialized with the same in-progress set.
                            if (!initialized.containsKey(cls2)) {
                                initializeComponent(cls2, initializing);
                            }
                        }
                    }
                    Object create = initializer.create(context);
                    // The class leaves the in-progress set only on success. A failure aborts the
                    // whole pass anyway.
                    initializing.remove(clazz);
                    initialized.put(clazz, create);
                    return create;
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                // Returns the cached result without constructing the class again.
                return initialized.get(clazz);
            }
        } finally {
            Trace.endSection();
        }

    }
}
