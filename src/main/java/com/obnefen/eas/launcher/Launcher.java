package com.obnefen.eas.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The Launcher is a replacement
 * for the java command-line launcher.
 * <p>
 * Once the launcher has been configured, it can be used as
 * either part of a jar-based classpath or in a standard
 * classpath-based launcher. It creates an "extended"
 * JarClassLoader, then manually adds the current classpath
 * to this classloader, before loading and running the main
 * class, name of which is obtained via a supplied manifest.
 * <p>
 * * May be used one of two ways:
 * <pre>
 *     launcher -jar myjar.jar arg1 arg2 arg3 ...
 * </pre>
 * <pre>
 *     launcher -classpath path com.mydomain.MyClass arg1 arg2 arg3 ...
 * </pre>
 */
public class Launcher
{

    static JarClassLoader kernelJarClassLoader; ///< The extended classloader used to invoke the eas application, with preloaded libaries
    static ClassLoader launcherJarClassLoader; ///< The classloader used to load launcher code
    static ClassLoader easClassLoader; ///< The class loader used to load EAS main classes. Is used when the other loaders cannot find a class
    static ClassLoader clientAppClassLoader; ///< The class loader for the application that uses this EAS instance. May be null when unknown
    private static boolean shutdownHookInstalled = false;
    /**
     * Handlers are kept per order value in ascending key order, so lower order values run first at
     * shutdown. A set per key means the same runnable added twice at one order is kept once, and
     * handlers sharing an order run in no fixed sequence.
     */
    private static TreeMap orderedShutdownHandlers = new TreeMap();

    static void usage()
    {
        // Never returns: it prints both forms and exits the JVM with -1.
        System.err.println("usage: java " + ((launcherClass == null) ? (launcherClass = forName("com.obnefen.eas.launcher.Launcher")) : launcherClass).getName() + " -jar foo.jar args...\n" +
                "   or: java " + ((launcherClass == null) ? (launcherClass = forName("com.obnefen.eas.launcher.Launcher")) : launcherClass).getName() + " -classpath path mainclass args...\n");
        System.exit(-1);
    }

    public static synchronized void addOrderedShutdownHook(Runnable runnable, int order)
    {
        // The JVM hook is registered only once, on the first call, and it runs every handler
        // through shutdown().
        if (!shutdownHookInstalled)
        {
            // Ensure that the shutdown hook is installed
            shutdownHookInstalled = true;
            Thread hook = new Thread()
            {
                public void run()
                {
                    shutdown();
                }
            };
            Runtime.getRuntime().addShutdownHook(hook);
        }

        // Register the runnable with the handlers
        Set set = (Set)orderedShutdownHandlers.get(order);
        if (set == null)
        {
            set = new HashSet();
            orderedShutdownHandlers.put(order, set);
        }
        set.add(runnable);
    }

    public static synchronized void removeOrderedShutdownHook(Runnable runnable)
    {
        for (Iterator iterator = orderedShutdownHandlers.values().iterator(); iterator.hasNext();)
        {
            Set set = (Set)iterator.next();
            // Stops at the first set that held the runnable, so a runnable registered under
            // several order values stays under the higher ones.
            if (set.remove(runnable))
            {
                break;
            }
        }
    }

    protected static synchronized void shutdown()
    {
        for (Iterator iterator = orderedShutdownHandlers.values().iterator(); iterator.hasNext();)
        {
            Set set = (Set)iterator.next();
            // The set is copied first, so a handler on this thread that adds to or removes from it
            // re-enters the lock without disturbing this loop.
            final Runnable[] runnables = new Runnable[set.size()];
            set.toArray(runnables);
            for (int i = 0; i < runnables.length; i++)
            {
                Runnable runnable = runnables[i];
                try
                {
                    // A failing handler is swallowed so the remaining handlers still run.
                    runnable.run();
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
            // Emptying the set means a later call to shutdown() will not run these handlers again.
            set.clear(); // no need to iterate again
        }
    }

    static Class launcherClass;
    static Class objectClass;
    static Class stringArrayClass;

    // Loads a class by name, turning a missing class into a NoClassDefFoundError
    private static Class forName(String className)
    {
        try
        {
            // A missing class becomes an unchecked error, so callers and static initialisers need
            // no try/catch.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static void main(String[] args)
    {

        if (args.length < 1)
        {
            usage();
        }

        // The loader that loaded Launcher becomes the parent of the JarClassLoader and is
        // registered as "main".
        launcherJarClassLoader = (launcherClass != null ? launcherClass : (launcherClass = forName("com.obnefen.eas.launcher.Launcher"))).getClassLoader();

        // Construct extended classloader
        kernelJarClassLoader = new JarClassLoader(launcherJarClassLoader);

        // Register the extended classloader under its own name
        kernelJarClassLoader.registerLoader(kernelJarClassLoader, "launcher");

        // Register the loader of the transaction extension classes,
        // if they are present (errors are ignored)
        try
        {
            // Used only as a presence check. If the class is absent, no "extension" loader is
            // registered.
            Class xidClass = Class.forName("javax.transaction.xa.Xid"); // Will fail if class is not present.
            kernelJarClassLoader.registerLoader(xidClass.getClassLoader(), "extension");
        }
        catch (Exception e)
        {
            // Not important
        }

        // Register the system classloaders with an explicit ID
        kernelJarClassLoader.registerLoader(launcherJarClassLoader, "main");
        // Object comes from the bootstrap loader, for which getClassLoader() returns null.
        kernelJarClassLoader.registerLoader((objectClass == null ? (objectClass = forName("java.lang.Object")) : objectClass).getClassLoader(), "system");

        // Set the extended classloader on the thread as the context classloader
        setupContextClassLoader(kernelJarClassLoader);

        String mainclassName = null;
        int index = 0;
        // "-jar" must be followed by a file, and the main class name comes from that file. A null
        // name is reported here, and loadClass below then fails.
        if (args[0].equals("-jar"))
        {
            mainclassName = kernelJarClassLoader.addFile(new File(args[index + 1]));
            if (mainclassName == null)
            {
                System.err.println("Cannot find main class in " + args[index + 1]);
            }
            index += 2;
        }
        else if (args[index].equals("-classpath"))
        {
            String path = args[index + 1];
            // Splits on the platform path separator and skips empty elements. Each element is
            // added whether or not it exists.
            StringTokenizer tok = new StringTokenizer(path, File.pathSeparator);
            while (tok.hasMoreTokens())
            {
                String elem = tok.nextToken();
                kernelJarClassLoader.addFile(new File(elem));
            }
            mainclassName = args[index + 2];
            index += 3;
        }
        else
        {
            usage();
            return;
        }

        // Remaining arguments go to the target main. Example: "-classpath a:b Foo x y" gives index
        // 3 and mainargs {"x", "y"}.
        String[] mainargs = new String[args.length - index];
        System.arraycopy(args, index, mainargs, 0, mainargs.length);
        Class main = null;

        try
        {
            main = kernelJarClassLoader.loadClass(mainclassName);
        }
        catch (Exception ex)
        {
            System.err.println("Unable to load main class: " + mainclassName);
            ex.printStackTrace();
            System.exit(-1);
        }

        // get a handle to the main() method...
        Method mainmethod = null;
        try
        {
            mainmethod = main.getMethod("main", new Class[]{stringArrayClass != null ? stringArrayClass : (stringArrayClass = forName("[Ljava.lang.String;"))});
        }
        catch (Exception ex)
        {
            System.err.println("Unable to locate static void main(String[]) method on class: " + mainclassName);
            System.exit(-1);
        }

        try
        {
            // The String[] is wrapped so it is passed as the single argument, not spread as the
            // argument list.
            mainmethod.invoke(null, new Object[]{mainargs});
        }
        catch (InvocationTargetException ex)
        {
            // An exception thrown by the target main is printed and exits with -1. Other
            // reflection failures are only printed.
            Throwable cause = ex.getTargetException();
            cause.printStackTrace();
            System.exit(-1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void setupContextClassLoader(ClassLoader newCtxLoader)
    {
        Thread.currentThread().setContextClassLoader(newCtxLoader);
    }

    /**
     * Returns the loader that loaded Launcher, not the JarClassLoader.
     */
    public static ClassLoader getMainClassLoader()
    {
        return launcherJarClassLoader;
    }

    /**
     * Returns the JarClassLoader, which is null until main() has run.
     */
    public static ClassLoader getLauncherClassLoader()
    {
        return kernelJarClassLoader;
    }

    public static void setEASClassLoader(ClassLoader loader)
    {
        easClassLoader = loader;
    }

    /**
     * Sets the class loader of the application that is using this EAS instance.
     * @param loader Any loader that is capable of loading client class used for initializing the EAS module
     */
    public static void setClientAppClassLoader(ClassLoader loader)
    {
        clientAppClassLoader = loader;
    }

    /**
     * Ensures that the context class loader is the same as the application using this EAS module instance.
     */
    public static void ensureClientAppClassLoader()
    {
        // Leaves the context loader unchanged when no client loader has been set.
        if (clientAppClassLoader != null)
            Thread.currentThread().setContextClassLoader(clientAppClassLoader);
    }

    /**
     * Tries the JarClassLoader, then the thread context loader, then the EAS loader. Returns null
     * when none of them finds the class.
     */
    public static Class loadEASClass(String className)
    {
        if (kernelJarClassLoader != null)
        {
            try
            {
                return kernelJarClassLoader.loadClass(className);
            }
            catch (ClassNotFoundException ignore)
            {
            }
        }

        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        if (ctxLoader != null)
        {
            try
            {
                return ctxLoader.loadClass(className);
            }
            catch (ClassNotFoundException ignore)
            {
            }
        }

        if (easClassLoader != null)
        {
            try
            {
                return easClassLoader.loadClass(className);
            }
            catch (ClassNotFoundException ignore)
            {
            }
        }

        return null;
    }

    /**
     * Uses the no-arg constructor. Returns null when the class is not found or cannot be
     * instantiated.
     */
    public static Object newEASClass(String className)
    {
        try
        {
            Class clazz = loadEASClass(className);
            if (clazz != null)
            {
                return clazz.newInstance();
            }
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
        catch (InstantiationException e)
        {
            return null;
        }
        return null;
    }
}
