package com.hh.frame.mask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * 插件脱敏: loads className from the jars and class folders in pluginDir and calls it by
 * reflection, init(param) once and mask(value) for each value, as Constant does.
 */
public class HHMaskTool
{
    private Object plugin;
    private Method maskMethod;

    public HHMaskTool(String pluginDir, String className, String param) throws Exception
    {
        File dir = new File(pluginDir);
        List<URL> urls = new ArrayList<URL>();
        urls.add(dir.toURI().toURL());
        File[] entries = dir.listFiles(f -> f.isDirectory() || f.getName().endsWith(".jar"));
        if (entries != null)
        {
            for (File entry : entries)
            {
                urls.add(entry.toURI().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        Class<?> cls = loader.loadClass(className);
        plugin = cls.getDeclaredConstructor().newInstance();
        cls.getMethod("init", String.class).invoke(plugin, param);
        maskMethod = cls.getMethod("mask", String.class);
    }
    public Object mask(Object value) throws Exception
    {
        return maskMethod.invoke(plugin, value);
    }
}
