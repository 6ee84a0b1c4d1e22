/*
 * Collects the XML schema that JAXB generates into one in-memory buffer. Every createOutput call
 * returns the same StreamResult, so with several namespaces all schemas are appended to that
 * buffer. Read it with toString after generateSchema has finished.
 */
package org.dalreza.server.wscallinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

public class RefSchemaOutputResolver extends SchemaOutputResolver {
	
	private ByteArrayOutputStream baos=null;
	private StreamResult result =null;
	
	public RefSchemaOutputResolver(){
		this.baos = new ByteArrayOutputStream();
		this.result = new StreamResult(baos);
		// JAXB requires a system id on the Result returned by createOutput, so one is set here.
		this.result.setSystemId("test");
	}

	@Override
	public Result createOutput(String namespaceURI, String suggestedFileName)throws IOException {
		return this.result;
	}
	
	@Override
	public String toString(){
		// JAXB writes the schema in UTF-8.
		return new String(this.baos.toByteArray(), StandardCharsets.UTF_8);
	}

}
