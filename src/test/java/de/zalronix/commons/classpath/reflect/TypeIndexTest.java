/*
 * Tests TypeIndex, a shared instance that lists types assignable to, or annotated with, a given
 * type. The nested Marked, SubProgressor and AbstractProgressor add an annotated interface and an
 * abstract class. The four concrete Progressor types in PROGRESSORS are what the queries must
 * return. Tests that call reinit restore the default with reinit(null) in finally, so the shared
 * instance is the same for later tests. main runs in a separate JVM to check that a program using
 * the index ends by itself.
 */
package de.zalronix.commons.classpath.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalronix.commons.progress.Progressor;
import de.zalronix.commons.progress.implementation.ConsoleProgressor;
import de.zalronix.commons.progress.implementation.NullProgressor;
import de.zalronix.commons.progress.implementation.ProgressorDialog;
import de.zalronix.commons.progress.implementation.SLF4JProgressor;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TypeIndexTest {
    
    /**
     * Runtime retention is needed for the annotation to be visible through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marked {
    }
    
    /**
     * Assignable to Progressor but not instantiable, so it shows up only in the unfiltered
     * queries.
     */
    @Marked
    interface SubProgressor extends Progressor {
    }
    
    @Marked
    abstract static class AbstractProgressor implements SubProgressor {
    }
    
    /**
     * The four concrete Progressor types; results are compared as sets, so order does not matter.
     */
    private static final Set<Class<?>> PROGRESSORS = new HashSet<Class<?>>(Arrays.asList(ConsoleProgressor.class,
        NullProgressor.class, ProgressorDialog.class, SLF4JProgressor.class));
    
    /** A program that uses the index: it must end by itself. */
    public static void main(final String[] args) {
        // Prints the implementation count, which programUsingIndexEnds expects to be "4".
        System.out.println(TypeIndex.getInstance().getImplementations(Progressor.class).size());
    }
    
    @Test
    public void programUsingIndexEnds() throws Exception {
        
        // Starts a new JVM with this class on the same class path; stderr is discarded so an
        // unread pipe cannot hold up the child.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), TypeIndexTest.class.getName()).redirectError(
                ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to 60 seconds; a JVM still alive then fails the test.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            // Kills a child that is still running so it does not outlive the test.
            process.destroyForcibly();
        }
        assertTrue("the JVM is still running", ended);
        // stdout is read only after the process ended, so it holds the whole output.
        assertEquals("4", new String(process.getInputStream().readAllBytes()).trim());
    }
    
    @Test
    public void findsImplementationsOfInterfacesOnly() {
        
        assertEquals(PROGRESSORS, new HashSet<Class<?>>(TypeIndex.getInstance().getImplementations(Progressor.class)));
        // Object is a class and Marked an annotation type; both are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TypeIndex.getInstance().getImplementations(Object.class));
        assertThrows(IllegalArgumentException.class, () -> TypeIndex.getInstance().getImplementations(Marked.class));
    }
    
    @Test
    public void predicatesFilterAssignableAndAnnotatedTypes() {
        
        TypeIndex index = TypeIndex.getInstance();
        // Without a predicate the interface and the abstract class are included too.
        Set<Class<? extends Progressor>> all = index.getAssignableTypes(Progressor.class);
        assertTrue(all.contains(SubProgressor.class) && all.contains(AbstractProgressor.class));
        // IsInstantiatable leaves exactly the four concrete types.
        assertEquals(PROGRESSORS, new HashSet<Class<?>>(index.getAssignableTypes(Progressor.class, TypeIndex.IsInstantiatable)));
        
        assertTrue(index.getAnnotatedTypes(Marked.class).contains(AbstractProgressor.class));
        // IsInterface keeps only SubProgressor of the two Marked types.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(SubProgressor.class)),
            new HashSet<Class<?>>(index.getAnnotatedTypes(Marked.class, TypeIndex.IsInterface)));
    }
    
    @Test
    public void loaderUrlThatIsNoFileIsSkipped() throws Exception {
        
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // An http URL on the context loader; reinit(null) rebuilds the index with it, and the
        // result must be unchanged, so such a URL is skipped.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { new URL("http://localhost/lib.jar") }, previous));
        TypeIndex.reinit(null);
        try {
            assertEquals(PROGRESSORS, new HashSet<Class<?>>(TypeIndex.getInstance().getImplementations(Progressor.class)));
        } finally {
            // The loader is restored before reinit, so the rebuilt index sees the original loader.
            thread.setContextClassLoader(previous);
            TypeIndex.reinit(null);
        }
    }
    
    @Test
    public void basePackagesLimitScan() {
        
        // Base packages are comma-separated, with space allowed. SubProgressor lies in the test's
        // own package outside both, so it is not found, while the four types under progress still
        // are.
        TypeIndex.reinit("de.zalronix.commons.progress, de.zalronix.commons.memory");
        try {
            Set<Class<? extends Progressor>> found = TypeIndex.getInstance().getAssignableTypes(Progressor.class);
            assertEquals(PROGRESSORS, new HashSet<Class<?>>(found));
            assertFalse(found.contains(SubProgressor.class));
        } finally {
            TypeIndex.reinit(null);
        }
    }
    
}
