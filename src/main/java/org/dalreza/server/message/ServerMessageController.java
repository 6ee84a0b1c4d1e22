/*
 * Walks a configured base class path through FileUtility, which calls back workOnFile for each
 * file; every .class file reached is loaded with Class.forName, so its static initialization runs.
 * The controller is a lazily created singleton, and init starts the inherited server.
 * setBaseClassPath must be called before scanForServiceClass. scanPath stores the directory being
 * walked in currentPath, and workOnFile depends on that value to turn file paths into class names.
 */
package org.dalreza.server.message;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dalreza.common.file.FileAction;
import org.dalreza.common.file.FileUtility;
import org.dalreza.common.message.RefInterprocessMessageController;

public class ServerMessageController extends RefInterprocessMessageController implements FileAction {
    private static ServerMessageController instance = null;
    private String baseClassPath = null;
	private Vector<String> extensionClassPath = new Vector<String>();
	private String currentPath = null;
    
    public static ServerMessageController getInstance() throws Throwable {
        if (instance == null) {
            instance = new ServerMessageController();
        }
        return instance;
    }
    
    public void init() throws Throwable {
    	this.startServer();
    }
    
    public byte[] getClassDescription(String className) {
        return null;
    }

    public void scanForServiceClass() throws Throwable {
        this.scanPath(this.baseClassPath);
    }
    
    private void scanPath(String classPath) throws Throwable {
        FileUtility instance = FileUtility.getInstance();
        this.currentPath = classPath;
        instance.scanDirectory(classPath, true, this);
    }

    protected void addExtensionClassPath(String extensionPath) {
        this.extensionClassPath.addElement(extensionPath);
    }
    
    /**
     * Runs once for each file the scan reports. Directories are skipped. Failures to load a class
     * or read a jar are printed instead of propagated, and result is never changed, so the method
     * returns true.
     */
    public boolean workOnFile(File file) {
        boolean result = true;
        String fileName = file.getName();
        String classFileName = null;

        try {
            if (!file.isDirectory()) {
                if (fileName.endsWith(".class")) {
                    classFileName = this.convertFilePathToClassName(file.getPath());
                    Class.forName(classFileName);
                } else if (file.getName().endsWith(".jar")) {
                    this.scanJarFile(file);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Drops the scanned root and its trailing separator, drops the .class suffix, then turns
     * separators into dots. For example, root /app/classes and file /app/classes/org/x/Foo.class
     * give org.x.Foo. The file path must begin with the root in the form File.getPath produces.
     */
    private String convertFilePathToClassName(String fileName) {
        return fileName.substring(new File(this.currentPath).getPath().length() + 1, fileName.length() - ".class".length()).replace(File.separatorChar, '.');
    }

    private void scanJarFile(File file) throws IOException {
        JarFile jFile = new JarFile(file);
        Enumeration<JarEntry> entries = jFile.entries();
        
        while(entries.hasMoreElements()) {
            entries.nextElement();
        }
        jFile.close();
    }

    protected String getBaseClassPath() {
        return baseClassPath;
    }

    protected void setBaseClassPath(String baseClassPath) {
        this.baseClassPath = baseClassPath;
    }
}
