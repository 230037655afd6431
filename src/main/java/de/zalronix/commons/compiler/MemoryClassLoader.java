/*
 * Serves classes from compiled bytes held in a name-keyed map, defining each one in findClass once
 * the parent delegation of loadClass has failed to find it. A map passed to a constructor is kept
 * as the same object, so entries its owner adds later become loadable too; addClasses merges more
 * entries but refuses any name already present.
 */
package de.zalronix.commons.compiler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class MemoryClassLoader extends ClassLoader {
    
    private HashMap<String, MemoryClassFileObject> classes;
    
    MemoryClassLoader() {
        super();
        classes = new HashMap<String, MemoryClassFileObject>();
    }
    
    MemoryClassLoader(final ClassLoader parent) {
        super(parent);
        classes = new HashMap<String, MemoryClassFileObject>();
    }
    
    MemoryClassLoader(final HashMap<String, MemoryClassFileObject> classes) {
        super();
        this.classes = classes;
    }
    
    MemoryClassLoader(final ClassLoader parent, final HashMap<String, MemoryClassFileObject> classes) {
        super(parent);
        this.classes = classes;
    }
    
    void addClasses(final HashMap<String, MemoryClassFileObject> classes) {
        
        // Cannot re-define existing class
        Set<Map.Entry<String, MemoryClassFileObject>> entrySet = classes.entrySet();
        for (Map.Entry<String, MemoryClassFileObject> entry : entrySet) {
            // Every name is checked before putAll, so one clash throws LinkageError and none of
            // the new entries is added.
            if (this.classes.containsKey(entry.getKey())) {
                throw new LinkageError("Cannot redefine class " + entry.getKey()
                    + "! Use a fresh Classloader instance instead.");
            }
        }
        
        // Add
        this.classes.putAll(classes);
    }
    
    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        
        MemoryClassFileObject fo = classes.get(name);
        if (fo != null) {
            
            // Get class code
            byte[] bytes = fo.getBytes();
            // Return loaded class
            return defineClass(name, bytes, 0, bytes.length);
            
        }
        
        // Not compiled in memory
        return super.findClass(name);
    }
    
}
