package de.zalronix.commons.compiler;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A compilation unit whose java code is held in a string.
 */
public class SourceFileObject extends SimpleJavaFileObject {
    
    private final String code;
    
    public SourceFileObject(final String classname, final String code) {
        // javac checks a public class against the file name, taken from the path of this URI.
        super(URI.create("string:///" + classname.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        this.code = code;
    }
    
    @Override
    public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
        return code;
    }
    
}
