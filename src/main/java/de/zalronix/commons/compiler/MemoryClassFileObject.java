package de.zalronix.commons.compiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A class file that javac writes into memory. Later compilations of the same MemoryCompiler read it
 * back as a class path entry.
 */
class MemoryClassFileObject extends SimpleJavaFileObject {
    
    private final String binaryName;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    
    MemoryClassFileObject(final String binaryName) {
        super(URI.create("mem:///" + binaryName.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        this.binaryName = binaryName;
    }
    
    String getBinaryName() {
        return binaryName;
    }
    
    byte[] getBytes() {
        return bytes.toByteArray();
    }
    
    @Override
    public OutputStream openOutputStream() {
        bytes.reset();
        return bytes;
    }
    
    @Override
    public InputStream openInputStream() {
        return new ByteArrayInputStream(getBytes());
    }
    
}
