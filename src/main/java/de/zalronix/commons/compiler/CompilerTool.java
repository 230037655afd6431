package de.zalronix.commons.compiler;

import de.zalronix.commons.compiler.exception.CompilerException;

import javax.tools.JavaFileObject;

/**
 * Every call uses a fresh MemoryCompiler and loader. Compiling the same name twice yields two
 * distinct Class objects.
 */
public final class CompilerTool {
    
    private CompilerTool() {
        // hide
    }
    
    /**
     * Compiles the java code string and creates a class from that class data.
     * 
     * @param classname
     *        Classname of the class to be compiled and loaded
     * @param code
     *        Java code
     * @return Loaded class
     * @throws CompilerException
     *         In case of compilation error or class load error.
     */
    public static Class<?> compile(final String classname, final String code) throws CompilerException {
        
        // Without an explicit loader, dependencies resolve through the current thread's context
        // class loader.
        MemoryCompiler memoryCompiler = new MemoryCompiler();
        memoryCompiler.compile(classname, code);
        
        try {
            // loadClass asks the parent first, so if the parent can already load this name, that
            // class is returned instead of the one just compiled.
            return memoryCompiler.createClassLoader().loadClass(classname);
        } catch (ClassNotFoundException e) {
            // Thrown when the code compiled but defined no class under this name.
            throw new CompilerException(e);
        }
        
    }
    
    /**
     * Compiles the java code string and creates a class from that class data. All classes from classloader will be
     * available for compilation.
     * 
     * @param classloader
     *        Classloaders are checked if the compilation depends on an undefined class.
     * @param classname
     *        Classname of the class to be compiled and loaded
     * @param code
     *        Java code
     * @return Loaded class
     * @throws CompilerException
     *         In case of compilation error or class load error.
     */
    public static Class<?> compile(final ClassLoader classloader, final String classname, final String code)
        throws CompilerException {
        
        MemoryCompiler memoryCompiler = new MemoryCompiler(classloader);
        memoryCompiler.compile(classname, code);
        
        try {
            return memoryCompiler.createClassLoader().loadClass(classname);
        } catch (ClassNotFoundException e) {
            throw new CompilerException(e);
        }
        
    }
    
    /**
     * Compiles some source-files and return the generated ClassLoader serving all compiled classes.
     * 
     * @param fileObjects
     *        Compilation units to compile.
     * @return Classloader giving access to the generated compiled classes.
     * @throws CompilerException
     *         Errors on compilation.
     */
    public static ClassLoader compile(final JavaFileObject... fileObjects) throws CompilerException {
        
        MemoryCompiler memoryCompiler = new MemoryCompiler();
        memoryCompiler.compile(fileObjects);
        
        return memoryCompiler.createClassLoader();
    }
    
    /**
     * Compiles some source-files and return the generated ClassLoader serving all compiled classes. All classes from
     * classloader will be available for compilation.
     * 
     * @param classloader
     *        Classloaders to resolve the dependencies of the compilations.
     * @param fileObjects
     *        Compilation units to compile.
     * @return Classloader giving access to the generated compiled classes.
     * @throws CompilerException
     *         Errors on compilation.
     */
    public static ClassLoader compile(final ClassLoader classloader, final JavaFileObject... fileObjects)
        throws CompilerException {
        
        MemoryCompiler memoryCompiler = new MemoryCompiler(classloader);
        memoryCompiler.compile(fileObjects);
        
        return memoryCompiler.createClassLoader();
    }
    
    /**
     * Emits one line per class. For example java.util.List gives "import java.util.List;\n". An
     * empty argument list gives "".
     */
    public static String createImportString(final Class<?>... classes) {
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < classes.length; i++) {
            sb.append("import " + classes[i].getName() + ";\n");
        }
        
        return sb.toString();
    }
    
}
