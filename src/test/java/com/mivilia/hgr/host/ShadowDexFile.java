package com.mivilia.hgr.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvik.system.DexFile;

/**
 * Stands in for the device's dex reader (dalvik.system.DexFile, whose natives the host lacks):
 * on the host the app's classes are not in a dex but on the class path, so the classes listed for
 * the app are those of the class-path directory or jar that holds its Application class. Sugar ORM
 * finds its record classes through it.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected static String[] getClassNameList(Object cookie) throws Exception {
        String app = RuntimeEnvironment.getApplication().getClass().getName().replace('.', '/') + ".class";
        URL url = ShadowDexFile.class.getClassLoader().getResource(app);
        Stream<String> paths;
        if (url.openConnection() instanceof JarURLConnection) {
            paths = ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName());
        } else {
            String s = url.toString();
            Path root = Paths.get(URI.create(s.substring(0, s.length() - app.length())));
            paths = Files.walk(root).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'));
        }
        try (Stream<String> p = paths) {
            List<String> names = p.filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                    .collect(Collectors.toList());
            return names.toArray(new String[0]);
        }
    }
}
