/*
 * Keeps every class javac writes in memory and lets javac resolve classes that a given class
 * loader can reach. getJavaFileForOutput creates a MemoryClassFileObject for each class javac
 * writes and stores it in the shared output map. When javac lists class files on the class path,
 * list first takes what the wrapped standard manager finds. It then adds matching classes from the
 * output map, and finally the .class files under the loader's "file" and "jar" resources for that
 * package, each binary name at most once. inferBinaryName answers for both in-memory kinds of file
 * object, so javac can name everything list returned.
 */
package de.zalronix.commons.compiler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

/**
 * Writes every compiled class into the output map under its binary name. On the class path javac
 * also finds the classes of the output map and those in the directories and jars that the class
 * loader serves.
 */
class ClassloaderJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
    
    /**
     * The loader whose resources list searches, so directories and jars it serves become visible
     * to javac beyond the standard class path.
     */
    private final ClassLoader classLoader;
    /**
     * Shared with whoever created this manager and keyed by the class name javac passes for
     * output; list reads it back, so classes written earlier into the same map are offered to
     * javac.
     */
    private final HashMap<String, MemoryClassFileObject> output;
    
    ClassloaderJavaFileManager(final ClassLoader classLoader, final StandardJavaFileManager fileManager,
        final HashMap<String, MemoryClassFileObject> output) {
        // Everything not overridden here, such as sources, platform classes and options, goes to
        // the wrapped standard manager.
        super(fileManager);
        this.classLoader = classLoader;
        this.output = output;
    }
    
    @Override
    public JavaFileObject getJavaFileForOutput(final Location location, final String className, final Kind kind,
        final FileObject sibling) {
        
        // Output goes to memory whatever the location, kind or sibling; a second write of the same
        // class name replaces the map entry with a fresh, empty object.
        MemoryClassFileObject fileObject = new MemoryClassFileObject(className);
        output.put(className, fileObject);
        return fileObject;
    }
    
    @Override
    public String inferBinaryName(final Location location, final JavaFileObject file) {
        
        // Objects of the two nested or in-memory types are not files of the wrapped manager, so
        // they answer with the name they were created with.
        if (file instanceof MemoryClassFileObject) {
            return ((MemoryClassFileObject) file).getBinaryName();
        }
        if (file instanceof LoaderClassFileObject) {
            return ((LoaderClassFileObject) file).binaryName;
        }
        return super.inferBinaryName(location, file);
    }
    
    @Override
    public Iterable<JavaFileObject> list(final Location location, final String packageName, final Set<Kind> kinds,
        final boolean recurse) throws IOException {
        
        // The wrapped manager is always asked first; for any other location or kind its result is
        // returned unchanged.
        Iterable<JavaFileObject> listed = super.list(location, packageName, kinds, recurse);
        // Only class-file listings on the class path are extended; other locations and source-only
        // listings pass straight through.
        if (location != StandardLocation.CLASS_PATH || !kinds.contains(Kind.CLASS)) {
            return listed;
        }
        
        // Classes javac finds by itself come first; the others are added once each.
        List<JavaFileObject> files = new ArrayList<JavaFileObject>();
        // Holds every binary name already in files; Set.add returning false is what drops
        // duplicates in the later steps.
        Set<String> names = new HashSet<String>();
        for (JavaFileObject file : listed) {
            files.add(file);
            // super is correct here because listed holds only the wrapped manager's own objects.
            names.add(super.inferBinaryName(location, file));
        }
        
        for (MemoryClassFileObject file : output.values()) {
            // A class from memory is added only if its package matches and no class-path file of
            // that name came first, so the standard class path wins. Listing "m" without recurse
            // adds "m.First" but not "m.sub.X".
            if (inPackage(file.getBinaryName(), packageName, recurse) && names.add(file.getBinaryName())) {
                files.add(file);
            }
        }
        
        // Resource lookup uses slash paths: package "a.b" becomes "a/b", and the empty package
        // becomes the empty path.
        String path = packageName.replace('.', '/');
        // The loader can return several URLs for one package, for example a directory and a jar
        // that both hold "a.b" classes; each is scanned, names drops repeats, and URLs of other
        // protocols are skipped.
        for (URL url : Collections.list(classLoader.getResources(path))) {
            
            try {
                if ("file".equals(url.getProtocol())) {
                    // The file URL points at the package directory itself, so the files directly
                    // in it belong to packageName.
                    listDirectory(new File(url.toURI()), packageName, recurse, names, files);
                } else if ("jar".equals(url.getProtocol())) {
                    // The connection hands out the jar its handler keeps open, not a new one per package.
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // The whole jar is scanned and filtered by path, because the JarFile covers
                    // all entries, not just the one the URL names.
                    listJar(connection.getJarFile(), connection.getJarFileURL(), path, recurse, names, files);
                }
            } catch (URISyntaxException e) {
                // A file URL that is no valid URI is reported as the IOException that list may
                // throw.
                throw new IOException(e);
            }
            
        }
        
        // A new list on every call, so each listing reflects the output map as it was at that
        // moment.
        return files;
    }
    
    /**
     * Decides whether a binary name lies in packageName, or below it when recurse is set. "a.b.C"
     * has package "a.b": it matches "a.b", matches "a" only with recurse, and never matches
     * "a.bc". A plain "C" has package "", and the empty package with recurse takes every class.
     */
    private static boolean inPackage(final String binaryName, final String packageName, final boolean recurse) {
        
        int dot = binaryName.lastIndexOf('.');
        String classPackage = dot < 0 ? "" : binaryName.substring(0, dot);
        // The appended dot keeps "a.bc.D" from counting as a class below "a.b".
        return classPackage.equals(packageName)
            || (recurse && (packageName.isEmpty() || classPackage.startsWith(packageName + ".")));
    }
    
    /**
     * Walks one package directory. Each .class file becomes a LoaderClassFileObject named by the
     * package plus the file name without extension, and subdirectories are entered only when
     * recurse is set.
     */
    private static void listDirectory(final File dir, final String packageName, final boolean recurse,
        final Set<String> names, final List<JavaFileObject> files) {
        
        File[] list = dir.listFiles();
        // listFiles gives null when dir is no directory or cannot be read; such a URL then adds
        // nothing.
        if (list == null) {
            return;
        }
        
        // Under the empty package names get no leading dot, so "C.class" at the root becomes "C",
        // not ".C".
        String prefix = packageName.isEmpty() ? "" : packageName + ".";
        for (File f : list) {
            // A subdirectory extends the package name: under "a", the directory "b" is listed as
            // package "a.b".
            if (f.isDirectory() && recurse) {
                listDirectory(f, prefix + f.getName(), recurse, names, files);
            } else if (f.getName().endsWith(Kind.CLASS.extension)) {
                // "Outer$Inner.class" in package "a" gives "a.Outer$Inner"; nested classes keep
                // their $ as binary names do.
                String name = prefix + f.getName().substring(0, f.getName().length() - Kind.CLASS.extension.length());
                // A name already listed by javac, by memory or from an earlier loader URL is not
                // added twice.
                if (names.add(name)) {
                    files.add(new LoaderClassFileObject(f.toURI(), name));
                }
            }
        }
    }
    
    /**
     * Keeps the .class entries of a jar that lie under path, which is in slash form; jarUrl is the
     * URL of the jar file itself and is used to build one jar: URI per entry.
     */
    private static void listJar(final JarFile jar, final URL jarUrl, final String path, final boolean recurse,
        final Set<String> names, final List<JavaFileObject> files) {
        
        // The trailing slash keeps "a/bc/X.class" out of a listing of "a/b".
        String prefix = path.isEmpty() ? "" : path + "/";
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            
            String entry = entries.nextElement().getName();
            // An entry is direct when no slash follows the prefix. With prefix "a/", "a/C.class"
            // is direct, while "a/b/C.class" is not and is kept only with recurse.
            boolean direct = entry.indexOf('/', prefix.length()) < 0;
            if (entry.startsWith(prefix) && entry.endsWith(Kind.CLASS.extension) && (recurse || direct)) {
                // The entry path turns into the binary name: "a/b/C.class" becomes "a.b.C".
                String name = entry.substring(0, entry.length() - Kind.CLASS.extension.length()).replace('/', '.');
                if (names.add(name)) {
                    // jar:<url>!/<entry> is the standard jar URL form, so openInputStream can read
                    // the entry through URL.openStream.
                    files.add(new LoaderClassFileObject(URI.create("jar:" + jarUrl + "!/" + entry), name));
                }
            }
            
        }
    }
    
    /**
     * A class file served by the class loader, read when javac needs it.
     */
    private static final class LoaderClassFileObject extends SimpleJavaFileObject {
        
        /**
         * What inferBinaryName returns for this object.
         */
        private final String binaryName;
        /**
         * Where the bytes are actually read from, either a file: or a jar: URI.
         */
        private final URI location;
        
        LoaderClassFileObject(final URI location, final String binaryName) {
            // The superclass gets a separate loader: URI built from the binary name, which getName
            // and toUri report, while the real place is kept in location.
            super(URI.create("loader:///" + binaryName.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
            this.location = location;
            this.binaryName = binaryName;
        }
        
        @Override
        public InputStream openInputStream() throws IOException {
            // Each call opens a fresh stream and nothing is cached, so javac reads the class as it
            // is at that moment.
            return location.toURL().openStream();
        }
        
    }
    
}
