/*
 * Tests CompilerTool's compile methods and MemoryCompiler: a class from a string, classes
 * reachable only through a given loader, several units in one loader, error messages and reuse of
 * output from an earlier call. Every compiled class implements Supplier, so call can run it
 * without looking up its methods by reflection.
 */
package de.zalronix.commons.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalronix.commons.compiler.exception.CompilationFailedException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompilerToolTest {
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Needs a public no-argument constructor and a Supplier implementation in the compiled class.
     */
    private static Object call(final Class<?> clazz) throws Exception {
        return ((Supplier<?>) clazz.getDeclaredConstructor().newInstance()).get();
    }
    
    @Test
    public void compilesClassFromString() throws Exception {
        
        String imports = CompilerTool.createImportString(Supplier.class, List.class);
        // One import line per class in argument order, each ending in a newline.
        assertEquals("import java.util.function.Supplier;\nimport java.util.List;\n", imports);
        String code = imports
            + "public class Hello implements Supplier<String> { public String get() { return List.of(\"hi\").get(0); } }";
        // Hello has no package, so its binary name is just "Hello".
        assertEquals("hi", call(CompilerTool.compile("Hello", code)));
    }
    
    @Test
    public void usesClassReachableOnlyThroughGivenLoader() throws Exception {
        
        File source = new File(folder.newFolder("src"), "Greeter.java");
        // Greeter is compiled into its own folder with the system compiler, so dep.Greeter is
        // reachable only through the URLClassLoader, not the test class path.
        Files.writeString(source.toPath(), "package dep; public class Greeter { public static String greet() { return \"hello\"; } }");
        File classes = folder.newFolder("classes");
        // run returns 0 when compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));
        
        // The test's loader is the parent, so Supplier still resolves; try-with-resources closes
        // the URLClassLoader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
            // Compiles against loader, so javac must see dep.Greeter through it.
            Class<?> clazz = CompilerTool.compile(loader, "p.UsesGreeter", "package p; public class UsesGreeter"
                + " implements java.util.function.Supplier<String> { public String get() { return dep.Greeter.greet(); } }");
            assertEquals("hello", call(clazz));
        }
    }
    
    @Test
    public void compilesSeveralUnitsIntoOneLoader() throws Exception {
        
        // Both units are compiled together, so Top can extend Base from the same call.
        ClassLoader loader = CompilerTool.compile(
            new SourceFileObject("a.Base", "package a; public class Base { public String name() { return \"base\"; } }"),
            new SourceFileObject("a.Top", "package a; public class Top extends Base"
                + " implements java.util.function.Supplier<String> { public String get() { return name() + \"!\"; } }"));
        assertEquals("base!", call(loader.loadClass("a.Top")));
        // Both classes come from the one returned loader.
        assertEquals("a.Base", loader.loadClass("a.Base").getName());
    }
    
    @Test
    public void compileErrorCarriesJavacMessage() {
        
        CompilationFailedException e = assertThrows(CompilationFailedException.class,
            () -> CompilerTool.compile("Broken", "public class Broken { Missing field; }"));
        // javac's diagnostic text must reach the exception message; passing it as the assertion
        // message shows it when the check fails.
        assertTrue(e.getMessage(), e.getMessage().contains("cannot find symbol"));
    }
    
    @Test
    public void memoryCompilerUsesClassOfEarlierCall() throws Exception {
        
        // Second uses First from the earlier call, so the compiler must keep that output: 7 * 6
        // gives 42.
        MemoryCompiler compiler = new MemoryCompiler();
        compiler.compile("m.First", "package m; public class First { public static int value() { return 7; } }");
        compiler.compile("m.Second", "package m; public class Second"
            + " implements java.util.function.Supplier<Integer> { public Integer get() { return First.value() * 6; } }");
        assertEquals(42, call(compiler.createClassLoader().loadClass("m.Second")));
    }
    
}
