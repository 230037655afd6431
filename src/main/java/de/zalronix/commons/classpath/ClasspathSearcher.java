package de.zalronix.commons.classpath;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for searching Class-files in the classpath. Can be used for all classes or using a java-regex it can be done for
 * specific classes only.
 */
public final class ClasspathSearcher {
    
    /**
     * Map for already found classes. Indexed by RegEx. Entry contains list of classnames.
     */
    private static Map<String, String[]> foundClasses = new WeakHashMap<String, String[]>();
    
    /**
     * Length of the postfix ".class".
     */
    private static final int CLASS_POSTFIX_LENGTH = 6;
    
    /**
     * Every element is a file or path pointing to a class, jar or zip archive. Parsed from system property
     * 'java.class.path'. Splitted using system property 'path.separator'.
     */
    private final String[] classpath;
    
    /**
     * Hide constructor. For searching one should use the static functions only.
     */
    private ClasspathSearcher() {
        // Get classpath
        classpath = System.getProperty("java.class.path", "").split(System.getProperty("path.separator"));
    }
    
    /**
     * For a given regex all classes are searched which name matches the regex. Directories as well as jar and zip
     * files of the classpath are searched.
     * 
     * @param pattern
     *        The java regular expression used for searching classes. This can be a classname or part of a classname. For
     *        retrieving a list of classes use a list/array notation - for example: "(MyClass1|MyClass2|MyClass3)"
     * @return The full (packaged) names matching the java regular expression.
     * @throws IOException
     *         When jars could be not opened.
     */
    public static String[] findClassesByPattern(String pattern) throws IOException {
        
        // Check if already found
        String[] cached = foundClasses.get(pattern);
        if (cached != null) {
            // The cached array instance is shared by every caller using the same pattern text. A
            // WeakHashMap entry can vanish once no strong reference to the key remains, and the
            // classpath is then scanned again.
            return cached;
        }
        
        // Searcher
        ClasspathSearcher searcher = new ClasspathSearcher();
        
        // Result set
        HashSet<String> classes = new HashSet<String>();
        
        // Make patten
        searcher.readClasses(classes, Pattern.compile(pattern));
        
        // Convert to string array
        String[] found = classes.toArray(new String[] {});
        
        // Cache
        foundClasses.put(pattern, found);
        
        // Done
        return found;
        
    }
    
    /**
     * Walks through the classpath and tries to find the class by the regex. The classpath is seperated by the system
     * property, the content can be a directory or a link to a file. In the first case the directory will be scanned for
     * class files. In the later case the file will be opened as zip or jar file.
     * 
     * @param classes
     *        Result set of classes.
     * @param pattern
     *        Compiled Java-RegEx.
     * @throws IOException
     *         On file errors.
     */
    private void readClasses(final HashSet<String> classes, final Pattern pattern) throws IOException {
        
        // For every classpath element
        for (String path : classpath) {
            
            // Opens the file
            File f = new File(path);
            
            // Jars
            if (!f.isDirectory()) {
                // Only names ending in lowercase ".jar" or ".zip" are opened. Other files and
                // nonexistent paths, which are not directories, are skipped silently.
                if (f.getName().endsWith(".jar") || f.getName().endsWith(".zip")) {
                    // A failing archive is reported on stderr and the remaining classpath entries
                    // are still scanned.
                    try {
                        findClassesInJar(classes, pattern, f);
                    } catch (IOException ex) {
                        // Don't care, continue.
                        System.err.println("Problems opening jar: " + f);
                        ex.printStackTrace();
                    }
                }
            } else {
                // Dir
                findClassesInDirectory(classes, pattern, f, f);
            }
            
        }
        
    }
    
    /**
     * Checks all files of the given directory for class files and tests the class name. Then starts next round in
     * sub-directories.
     * 
     * @param classes
     *        Result set.
     * @param pattern
     *        Compiled Java-RegEx.
     * @param base
     *        Original entry point of search, where the search started.
     * @param dir
     *        Current directory.
     */
    private void findClassesInDirectory(final HashSet<String> classes, final Pattern pattern, final File base,
        final File dir) {
        
        // Get the content of the directory
        File[] list = dir.listFiles();
        // A directory that cannot be read gives null and is skipped
        if (list == null) {
            return;
        }
        
        // And parse all the files of the dir
        for (File fl : list) {
            
            // On Dirs we need a recursive call
            if (fl.isDirectory()) {
                // Passes the original base, not the current directory, so class names stay
                // relative to the classpath root.
                findClassesInDirectory(classes, pattern, base, fl);
            } else {
                
                // We can check for class files
                if (fl.getName().endsWith(".class")) {
                    checkFileForClass(classes, pattern, base, fl);
                }
                
            }
            
        }
        
    }
    
    /**
     * Check if this file represents class file and is matching the regex. If then this classname will be added to the
     * classes list.
     * 
     * @param classes
     *        Result set.
     * @param pattern
     *        Compiled Java-RegEx.
     * @param base
     *        Base of class name (needed for converting the path of the class file to the class name).
     * @param fl
     *        File to check.
     */
    private void checkFileForClass(final HashSet<String> classes, final Pattern pattern, final File base, final File fl) {
        
        // Get the name of the file
        String name = fl.getAbsolutePath();
        
        // Remove the trailing path of the base
        String basename = base.getAbsolutePath();
        // Requires the file path to start with the base path. For example, base /app/classes and
        // file /app/classes/com/x/Foo.class give "/com/x/Foo.class", then "/com/x/Foo" after
        // dropping 6 characters.
        name = name.substring(basename.length());
        
        // Convert to classname
        String found = name.substring(0, name.length() - CLASS_POSTFIX_LENGTH);
        
        // Check the pattern
        checkClassByName(classes, pattern, found);
        
    }
    
    /**
     * Search for cand find all classes that belong to this regular expression. All found classes will be added to the
     * classes list.
     * 
     * @param classes
     *        Result set.
     * @param pattern
     *        Compiled Java-RegEx.
     * @param f
     *        File to test. Will be treaded as jar or zip file.
     * @throws IOException
     *         If the file can't be opened.
     */
    private void findClassesInJar(final HashSet<String> classes, final Pattern pattern, final File f)
        throws IOException {
        
        // Open the jar
        JarFile jf = new JarFile(f);
        
        // For every entry in the jar
        Enumeration<JarEntry> en = jf.entries();
        while (en.hasMoreElements()) {
            
            // Check every file for class file
            JarEntry entry = en.nextElement();
            // Every ".class" entry is tested, including nested classes. For example
            // "com/x/Outer$Inner.class" becomes "com.x.Outer$Inner".
            if (entry.getName().endsWith(".class")) {
                checkJarEntryForClass(classes, pattern, entry);
            }
            
        }
        
        // Jar close
        jf.close();
        
    }
    
    /**
     * Just converts the jar entry to a classname and checks classname. Modifies classes list (if classname matches).
     * 
     * @param classes
     *        Result set.
     * @param pattern
     *        Compiled Java-RegEx.
     * @param entry
     *        File (zip or so) as jar-entry containing the classname.
     */
    private void checkJarEntryForClass(final HashSet<String> classes, final Pattern pattern, final JarEntry entry) {
        
        // Get name
        String name = entry.getName();
        
        // Convert to classname
        String found = name.substring(0, name.length() - CLASS_POSTFIX_LENGTH);
        
        // Check the pattern
        checkClassByName(classes, pattern, found);
        
    }
    
    /**
     * Test the pattern against the classname.
     * 
     * @param classes
     *        List of classes.
     * @param pattern
     *        Compiled Java-RegEx.
     * @param clazz
     *        Classname to test with regex.
     */
    private void checkClassByName(final HashSet<String> classes, final Pattern pattern, final String clazz) {
        
        // Replace the folder seperators
        String name = clazz.replace('\\', '/');
        
        // Some dirs includes a leading path seperator.
        if (name.startsWith("/")) {
            // Names from directories keep the separator that follows the base path. Jar entry
            // names have none.
            name = name.substring(1);
        }
        
        // Dir to package
        name = name.replace("/", ".");
        
        // Check
        Matcher matcher = pattern.matcher(name);
        // matches() tests the entire qualified name. Pattern ".*\.Foo" matches "com.x.Foo", but
        // "Foo" alone does not.
        if (matcher.matches()) {
            // Found a class
            classes.add(name);
        }
        
    }
}
