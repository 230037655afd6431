/*
 * Builds a Reflections index of subtype and type-annotation data once and answers queries for
 * implementations, assignable types and annotated types, optionally narrowed by the Guava
 * predicates declared here. getInstance creates the single instance under double-checked locking,
 * and the constructor runs the full scan, so the first caller blocks until it ends;
 * backgroundInitialize moves that first call onto a new thread. The scan covers either the
 * packages named in the base-packages property or the directories and jar/zip files from the Java
 * class path and class loader URLs. reinit replaces the package list and drops the instance so the
 * next getInstance scans again.
 */
package de.zalronix.commons.classpath.reflect;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily built singleton index of subtypes and type annotations. When the system property
 * de.zalronix.typeindex.basepackages is set, only those packages are scanned.
 */
public class TypeIndex {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(TypeIndex.class);
    
    /**
     * Volatile so that a thread seeing a non-null value outside the lock also sees the fully built
     * index, not a half-initialized object.
     */
    private static volatile TypeIndex INSTANCE;
    
    /**
     * Read once when the class loads and changed afterwards only by reinit; a null or blank value
     * means the whole class path is scanned.
     */
    private static String basePackages = System.getProperty("de.zalronix.typeindex.basepackages");
    
    public static TypeIndex getInstance() {
        
        // The first check skips the lock once the index exists; the second, inside the lock, stops
        // a thread that waited on the monitor from building a second index. Because the scan runs
        // while the lock is held, concurrent first callers wait for it instead of scanning twice.
        if (INSTANCE == null) {
            synchronized (TypeIndex.class) {
                
                if (INSTANCE == null) {
                    INSTANCE = new TypeIndex();
                }
                
            }
        }
        
        return INSTANCE;
    }
    
    public static final Predicate<Class<?>> IsInterface = new Predicate<Class<?>>() {
        @Override
        public boolean apply(Class<?> clazz) {
            return clazz.isInterface();
        }
    };
    
    public static final Predicate<Class<?>> NoInterface = Predicates.not(IsInterface);
    
    public static final Predicate<Class<?>> IsAbstract = new Predicate<Class<?>>() {
        
        @Override
        public boolean apply(Class<?> clazz) {
            return Modifier.isAbstract(clazz.getModifiers());
        }
    };
    
    public static final Predicate<Class<?>> NotAbstract = Predicates.not(IsAbstract);
    
    /**
     * True only for a concrete class with at least one public constructor; interfaces,
     * annotations, enums, primitives, arrays and abstract classes are rejected first, and a class
     * whose only constructor is private yields false.
     */
    public static final Predicate<Class<?>> IsInstantiatable = new Predicate<Class<?>>() {
        
        @Override
        public boolean apply(Class<?> clazz) {
            
            if (clazz.isInterface()) {
                return false;
            }
            if (clazz.isAnnotation()) {
                return false;
            }
            if (clazz.isEnum()) {
                return false;
            }
            if (clazz.isPrimitive()) {
                return false;
            }
            if (clazz.isArray()) {
                return false;
            }
            if (Modifier.isAbstract(clazz.getModifiers())) {
                return false;
            }
            
            Constructor<?>[] constructors = clazz.getConstructors();
            for (Constructor<?> constructor : constructors) {
                if (Modifier.isPublic(constructor.getModifiers())) {
                    return true;
                }
            }
            
            return false;
        }
    };
    
    public static void backgroundInitialize() {
        
        // A getInstance call that arrives while this thread is scanning waits on the lock in
        // getInstance and then receives the same index.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                TypeIndex.getInstance();
                
            }
        }).start();
    }
    
    private Reflections reflections;
    
    /**
     * Initializes the type index on first class search. This will take a while. To do it during startup just call getInstance().
     */
    private TypeIndex() {
        init();
    }
    
    /**
     * Takes effect on the next getInstance call only; an index already handed out keeps answering
     * from its old scan.
     */
    static void reinit(String basepackages) {
        basePackages = basepackages;
        INSTANCE = null;
    }
    
    private void init() {
        
        LOGGER.info("Initializing TypeIndex...");
        
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.useParallelExecutor();
        // These two scanners supply the data behind getSubTypesOf and getTypesAnnotatedWith.
        builder.setScanners(new SubTypesScanner(), new TypeAnnotationsScanner());
        
        if ((basePackages != null) && (!basePackages.trim().isEmpty())) {
            
            LOGGER.debug("Using 'basePackages' [{}]", basePackages);
            
            Collection<URL> urls = new HashSet<URL>();
            // Splits on a single whitespace, semicolon or comma; the reluctant quantifiers let a
            // space after a comma form its own match, so "a.b, c.d" yields "a.b", "" and "c.d",
            // and the trim check below skips the empty piece.
            String[] splitted = basePackages.split("\\s*?[\\s;,]\\s*?");
            for (String split : splitted) {
                
                if (split.trim().length() > 0) {
                    
                    try {
                        
                        Set<URL> baseURLs = ClasspathHelper.forPackage(split);
                        
                        for (URL baseURL : baseURLs) {
                            
                            // The package path is resolved against each root that forPackage
                            // reports, so "com.example" under file:/app/classes/ becomes
                            // file:/app/classes/com/example and only that subtree is scanned.
                            URL url = new URL(baseURL, resourceName(split));
                            LOGGER.debug("Adding url [{}]", url.toExternalForm());
                            urls.add(url);
                            
                        }
                        
                    } catch (MalformedURLException e) {
                        // A bad URL drops only that root; the other packages and roots are still
                        // added.
                        LOGGER.error("Error in URL", e);
                    }
                    
                }
                
            }
            builder.setUrls(urls);
            
        } else {
            
            LOGGER.debug("No 'basePackage' configured.");
            
            Set<URL> set = ClasspathHelper.forClassLoader();
            
            {
                // Keep only directories and zip/jar files of the class path and class loader urls
                Set<URL> classpath = ClasspathHelper.forJavaClassPath();
                classpath.addAll(set);
                Set<URL> toRemove = new HashSet<URL>();
                for (URL url : classpath) {
                    
                    try {
                        
                        File f = new File(url.toURI());
                        
                        boolean valid = true;
                        // Directories stay; other files stay only if their name ends with .zip or
                        // .jar in any letter case, so LIB.JAR is kept and any other file is
                        // removed.
                        if (!f.isDirectory()) {
                            if (f.getName().toLowerCase().endsWith(".zip") || f.getName().toLowerCase().endsWith(".jar")) {
                                valid = true;
                            } else {
                                valid = false;
                            }
                        }
                        
                        if (valid) {
                            continue;
                        }
                        
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        // Invalid URIs and URLs that are no local files are removed
                    }
                    
                    // Reached for non-archive files and for URLs that threw above; removal waits
                    // for the second loop so the set is not changed while being iterated.
                    toRemove.add(url);
                }
                
                for (URL url : toRemove) {
                    classpath.remove(url);
                }
                
                LOGGER.debug("Adding urls [{}]", set);
                builder.setUrls(classpath);
            }
            
        }
        
        reflections = builder.build();
        // The parallel executor's threads would keep the JVM alive after main returns.
        builder.getExecutorService().shutdown();
    }
    
    /**
     * Turns a dotted package into a relative resource path: "com.example" gives "com/example",
     * backslashes become slashes and one leading slash is dropped; null is returned as is.
     */
    private static String resourceName(String name) {
        
        if (name != null) {
            
            String resourceName = name.replace(".", "/");
            resourceName = resourceName.replace("\\", "/");
            if (resourceName.startsWith("/")) {
                resourceName = resourceName.substring(1);
            }
            
            return resourceName;
            
        }
        
        return name;
    }
    
    /**
     * Find all non-abstract classes that have the given interface anywhere in their hierarchy.
     * 
     * @param clazz
     *        Interface to find implementations for.
     * @return All classes that implements the interface anywhere.
     */
    public <T> Set<Class<? extends T>> getImplementations(final Class<T> clazz) {
        
        // Annotation types are interfaces too, so they pass this check and are rejected by the
        // next; both throw before the index is queried.
        if (!clazz.isInterface() || !Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException("Class [" + clazz + "] is not an interface or is not abstract!");
        }
        if (clazz.isAnnotation()) {
            throw new IllegalArgumentException("Class [" + clazz + "] is an annotation!");
        }
        
        // Keeps only concrete classes, dropping subinterfaces and abstract classes from the
        // subtypes.
        return getAssignableTypes(clazz, Predicates.and(NoInterface, NotAbstract));
    }
    
    public <T> Set<Class<? extends T>> getAssignableTypes(final Class<T> clazz) {
        
        Set<Class<? extends T>> subTypesOf = reflections.getSubTypesOf(clazz);
        
        LOGGER.debug("Found [{}] matches for class [{}]", subTypesOf.size(), clazz);
        
        return subTypesOf;
    }
    
    public <T> Set<Class<? extends T>> getAssignableTypes(final Class<T> clazz, final Predicate<Class<?>> predicate) {
        
        Set<Class<? extends T>> subTypesOf = getAssignableTypes(clazz);
        
        // Sets.filter returns a live view, so the size logged below is counted by running the
        // predicate over every subtype.
        Set<Class<? extends T>> found = Sets.filter(subTypesOf, predicate);
        
        LOGGER.debug("Filter returns [{}] matches for class [{}]", found.size(), clazz);
        
        return found;
    }
    
    public Set<Class<?>> getAnnotatedTypes(final Class<? extends Annotation> annotationClass) {
        
        Set<Class<?>> typesAnnotatedWith = reflections.getTypesAnnotatedWith(annotationClass);
        
        LOGGER.debug("Found [{}] classes annotated with [{}]", typesAnnotatedWith.size(),
            annotationClass);
        
        return typesAnnotatedWith;
        
    }
    
    public Set<Class<?>> getAnnotatedTypes(final Class<? extends Annotation> annotationClass,
        final Predicate<Class<?>> predicate) {
        
        // Queries the index directly rather than through the one-argument overload, so only the
        // filtered count is logged.
        Set<Class<?>> typesAnnotatedWith = reflections.getTypesAnnotatedWith(annotationClass);
        typesAnnotatedWith = Sets.filter(typesAnnotatedWith, predicate);
        
        LOGGER.debug("Filter returns [{}] classes annotated with [{}]", typesAnnotatedWith.size(),
            annotationClass);
        
        return typesAnnotatedWith;
    }
    
}
