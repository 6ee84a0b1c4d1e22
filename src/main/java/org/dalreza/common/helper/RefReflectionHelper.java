package org.dalreza.common.helper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helper: calls a method by name and lists the classes of a package.
 */
public class RefReflectionHelper {

	private static final RefReflectionHelper instance = new RefReflectionHelper();

	public RefReflectionHelper() {
	}

	public static RefReflectionHelper getInstance() {
		return instance;
	}

	/**
	 * Calls the public method of the target with the given name whose parameters accept the
	 * arguments.
	 * 
	 * @param args
	 *            the arguments, null for none
	 * @return the value returned by the method
	 * @throws NoSuchMethodException
	 *             when no such method accepts the arguments
	 * @throws java.lang.reflect.InvocationTargetException
	 *             wrapping what the method threw
	 */
	public Object executeMethod(Object target, String method, Object[] args) throws Throwable {
		Object[] callArgs = (args == null) ? new Object[0] : args;
		for (Method candidate : target.getClass().getMethods()) {
			if (candidate.getName().equals(method) && acceptsArguments(candidate.getParameterTypes(), callArgs)) {
				return candidate.invoke(target, callArgs);
			}
		}
		throw new NoSuchMethodException(String.format("%s.%s", target.getClass().getName(), method));
	}

	/**
	 * @return true if each argument can be passed to the parameter at the same position
	 */
	private boolean acceptsArguments(Class<?>[] parameterTypes, Object[] args) {
		if (parameterTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> type = parameterTypes[i];
			if (args[i] == null) {
				if (type.isPrimitive()) {
					return false;
				}
			} else if (!wrap(type).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the wrapper class of a primitive type, the type itself otherwise
	 */
	private Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}

	/**
	 * Lists the classes of a package and of its sub-packages, found in directories and jars of
	 * the context class loader.
	 * 
	 * @param pkg
	 *            package name, e.g. "org.dalreza.server.event"
	 */
	public Class<?>[] getClasses(String pkg) throws IOException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String path = pkg.replace('.', '/');
		Vector<String> classNames = new Vector<String>();

		Enumeration<URL> resources = loader.getResources(path);
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();
			if ("jar".equals(resource.getProtocol())) {
				JarFile jar = ((JarURLConnection) resource.openConnection()).getJarFile();
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(path + "/") && name.endsWith(".class")) {
						classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
				}
			} else {
				addDirectoryClasses(new File(URLDecoder.decode(resource.getFile(), "UTF-8")), pkg, classNames);
			}
		}

		Class<?>[] result = new Class<?>[classNames.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Class.forName(classNames.get(i), false, loader);
		}
		return result;
	}

	/**
	 * Adds the class names found in the directory of the package, walking sub-directories.
	 */
	private void addDirectoryClasses(File directory, String pkg, Vector<String> classNames) {
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				addDirectoryClasses(file, pkg + "." + file.getName(), classNames);
			} else if (file.getName().endsWith(".class")) {
				classNames.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
			}
		}
	}
}
