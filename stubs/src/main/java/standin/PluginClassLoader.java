// Stand-in for the host (not the real API): a plug-in's class loader. The plug-in's own classes and
// bundled libraries come first; everything else comes from the parent (the host, or the plug-in it
// builds on).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public PluginClassLoader(Path plugin, ClassLoader parent) throws IOException {
        super(urls(plugin), parent);
    }

    /** The plug-in (a jar or a folder of classes) and the libraries under its META-INF/lib. */
    private static URL[] urls(Path plugin) throws IOException {
        List<URL> urls = new ArrayList<>();
        urls.add(plugin.toUri().toURL());
        if (Files.isDirectory(plugin)) {
            Path lib = plugin.resolve("META-INF/lib");
            if (Files.isDirectory(lib)) {
                try (Stream<Path> jars = Files.list(lib)) {
                    for (Path jar : (Iterable<Path>) jars.sorted()::iterator) {
                        urls.add(jar.toUri().toURL());
                    }
                }
            }
        } else {
            Path dir = Files.createTempDirectory("standin-plugin-lib");
            try (JarFile jar = new JarFile(plugin.toFile())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith("META-INF/lib/") && name.endsWith(".jar")) {
                        Path target = dir.resolve(name.substring("META-INF/lib/".length()));
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                        target.toFile().deleteOnExit();
                        urls.add(target.toUri().toURL());
                    }
                }
            }
            dir.toFile().deleteOnExit();
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Unlike URLClassLoader, which asks the parent first, this looks in the plug-in and
            // its libraries first and goes to the parent only for java.* names or classes the
            // plug-in lacks.
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = null;
                }
            }
            if (c == null) {
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        // Resources also come from the plug-in first, unlike URLClassLoader; getResources is not
        // overridden and so still lists the parent's first.
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }
}
