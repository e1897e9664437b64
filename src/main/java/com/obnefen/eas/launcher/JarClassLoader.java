package com.obnefen.eas.launcher;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The "extended" class loader of the Launcher: jars and class folders are added to it one by one,
 * after its parent has been asked for a class. Other loaders are registered under an ID.
 */
public class JarClassLoader extends URLClassLoader
{
    private Map registeredLoaders = new HashMap();

    public JarClassLoader(ClassLoader parent)
    {
        super(new URL[0], parent);
    }

    /**
     * Registers a loader under an ID; the bootstrap loader is registered as null.
     */
    public void registerLoader(ClassLoader loader, String id)
    {
        registeredLoaders.put(id, loader);
    }

    /**
     * Adds a jar or a class folder to the search path.
     * @return the Main-Class of the jar's manifest, or null where there is none
     */
    public String addFile(File file)
    {
        try
        {
            addURL(file.toURI().toURL());
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        if (!file.isFile())
        {
            return null;
        }
        try (JarFile jar = new JarFile(file))
        {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
