/*
 * Read-only DataSource over an in-memory byte array with a fixed name and content type, used to
 * supply mail attachments.
 */
package org.dalreza.server.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class RefIODS  implements DataSource {
	private byte[]  attachment    =  null;
	private String name           =  null;
	private String contType       =  null;
	
	
	public RefIODS(byte[]  attachment,String name,String contType){
		this.attachment = attachment;
		this.name       = name;
		this.contType  = contType;
	}
	
	@Override
	public String getContentType() {
		return contType;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// Each call wraps the same array in a fresh stream, so the content can be read any number
		// of times.
		InputStream iStream = new ByteArrayInputStream(attachment);
		return iStream;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Returns null, so nothing can be written through this source.
		return null;
	}
	
	
	protected byte[] getAttachment() {
		return attachment;
	}

	protected void setAttachment(byte[] attachment) {
		this.attachment = attachment;
	}

}
