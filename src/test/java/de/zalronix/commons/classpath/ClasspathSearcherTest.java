/*
 * Checks that ClasspathSearcher finds binary class names by regular expression, both in a
 * directory and in a jar named on java.class.path.
 */
package de.zalronix.commons.classpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClasspathSearcherTest {
    
    /**
     * A fresh temporary folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    @Test
    public void findsClassesInDirectoryAndJarByPattern() throws Exception {
        
        File dir = folder.newFolder("classes");
        assertTrue(new File(dir, "x/y").mkdirs());
        // Empty files are enough, because only the names are searched; Other.txt checks that files
        // without the class extension are ignored.
        assertTrue(new File(dir, "x/y/Found.class").createNewFile());
        assertTrue(new File(dir, "x/y/Other.txt").createNewFile());
        File jar = folder.newFile("lib.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("j/k/InJar.class"));
            // Entries without content; Outer$Inner checks that nested class names keep the $.
            out.putNextEntry(new ZipEntry("j/k/Outer$Inner.class"));
        }
        
        String classpath = System.getProperty("java.class.path");
        // The searcher is pointed at the directory and the jar through the system property, and
        // finally restores the old value so other tests keep their class path.
        System.setProperty("java.class.path", dir + File.pathSeparator + jar);
        try {
            Set<String> found = new HashSet<String>(Arrays.asList(ClasspathSearcher.findClassesByPattern("(x\\.y|j\\.k)\\..*")));
            assertEquals(new HashSet<String>(Arrays.asList("x.y.Found", "j.k.InJar", "j.k.Outer$Inner")), found);
            // "InJar" alone finds nothing, so a pattern has to match the whole binary name, not
            // just a part of it.
            assertArrayEquals(new String[] {}, ClasspathSearcher.findClassesByPattern("InJar"));
        } finally {
            System.setProperty("java.class.path", classpath);
        }
    }
    
}
