/*
 * Serves the raw bytes of a class file visible on the server. getClass loads and initializes the
 * named class, then reads its .class resource into a byte array.
 */
package org.dalreza.server.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dalreza.server.process.RefProcess;

/**
 * Esegue il download delle definizioni delle classi dal server al client
 *
 */
public class ClassLoaderService extends RefProcess 
{
	
	
	private static final long serialVersionUID = -5540546991935946266L;

	public byte[] getClass(String className) throws IOException,ClassNotFoundException 
	{
		int readed = 0;
		byte[] buff = new byte[512];
		Class<?> targetClass = Class.forName(className);
		
		// Builds an absolute resource path, e.g. org.a.Foo becomes /org/a/Foo.class; nested
		// classes keep their $ suffix.
		String classFileName = new StringBuilder("/").append(targetClass.getName().replace('.', '/')).append(".class").toString();

		InputStream in = targetClass.getResourceAsStream(classFileName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
		try (in) {
			while ((readed = in.read(buff)) != -1) {
				baos.write(buff, 0, readed);
			}
		}
		
		return baos.toByteArray();
	}

}
