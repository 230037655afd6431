/*
 * Compiles Java source in memory with the system compiler and hands out class loaders for the
 * result. The constructor wraps the given loader, obtains the compiler and builds a file manager
 * around output, the map that createClassLoader later shares with each MemoryClassLoader it
 * creates. compile can be called repeatedly; each call gets fresh diagnostics and closes the file
 * manager afterwards, and a failed compile throws with one diagnostic per line.
 */
package de.zalronix.commons.compiler;

import de.zalronix.commons.compiler.exception.CompilationFailedException;
import de.zalronix.commons.compiler.exception.CompilerException;
import de.zalronix.commons.compiler.exception.CompilerNotProvidedException;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryCompiler {
    
    private final static Logger LOG = LoggerFactory.getLogger(MemoryCompiler.class);
    
    private final JavaCompiler compiler;
    private final JavaFileManager fileManager;
    private DiagnosticCollector<JavaFileObject> diagnostics;
    private final HashMap<String, MemoryClassFileObject> output;
    private final ClassLoader classLoader;
    
    public MemoryCompiler() throws CompilerException {
        this(Thread.currentThread().getContextClassLoader());
    }
    
    public MemoryCompiler(final ClassLoader classLoader) throws CompilerException {
        LOG.debug("Using Classloader: {}", classLoader);
        
        // An empty URLClassLoader child of the given loader is the parent both for compilation
        // lookups and for every loader from createClassLoader.
        this.classLoader = new URLClassLoader(new URL[] {}, classLoader);
        compiler = ToolProvider.getSystemJavaCompiler();
        // ToolProvider returns null when the runtime has no compiler, for example a JRE without
        // javac.
        if (compiler == null) {
            throw new CompilerNotProvidedException();
        }
        
        output = new HashMap<String, MemoryClassFileObject>();
        StandardJavaFileManager standardJavaFileManager = compiler.getStandardFileManager(diagnostics, null, null);
        fileManager = new ClassloaderJavaFileManager(this.classLoader, standardJavaFileManager, output);
        
    }
    
    public void compile(final String classname, final String code) throws CompilerException {
        compile(new SourceFileObject(classname, code));
    }
    
    public void compile(final JavaFileObject... fileObjects) throws CompilerException {
        
        ArrayList<JavaFileObject> compilationUnits = new ArrayList<JavaFileObject>();
        for (JavaFileObject fileObject : fileObjects) {
            compilationUnits.add(fileObject);
        }
        
        // A new collector per call keeps diagnostics of an earlier compile out of this call's
        // error message.
        diagnostics = new DiagnosticCollector<JavaFileObject>();
        
        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, null, null,
            compilationUnits);
        
        boolean success = task.call();
        try {
            // Closes the archives javac opened; the next compile opens them again.
            fileManager.close();
        } catch (IOException e) {
            throw new CompilerException(e);
        }
        // Checked only after closing, so the archives are closed after a failed compile as well.
        if (!success) {
            throw new CompilationFailedException(createErrorMessage());
        }
        
    }
    
    private String createErrorMessage() {
        StringBuilder sb = new StringBuilder();
        
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            sb.append(d + "\n");
        }
        
        return sb.toString();
    }
    
    public ClassLoader createClassLoader() {
        
        // Each call creates a new loader over the same output map, so two loaders can each define
        // their own copy of one compiled class.
        return new MemoryClassLoader(classLoader, output);
    }
    
}
