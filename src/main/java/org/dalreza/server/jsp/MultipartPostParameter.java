/*
 * Collects the fields of one HTTP request into a name-to-value table and, for multipart posts,
 * writes each non-empty uploaded file into a given directory. parseParameter fills the table and
 * the file list, getParameter and validateForm read the table, and getFileResultList hands out the
 * written files. Every parse starts with clean, which deletes the files from the previous parse,
 * so callers must be done with those files before parsing again.
 */
package org.dalreza.server.jsp;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.dalreza.common.file.FileUtility;
import org.dalreza.common.log.RTTFLogManager;

public class MultipartPostParameter {

	/**
	 * Values are request attributes (any object) or strings; getParameter turns them into text
	 * with toString.
	 */
	private Hashtable<String, Object> paramHash   = new Hashtable<String, Object>();
	private Vector<java.io.File> fileResultList    = new Vector<File>(); 
	private HttpServletRequest request  = null;
	private boolean isMultipart = false;
	private Logger log = null;
	
	public MultipartPostParameter(HttpServletRequest request){
		this.request = request;
	}
	
	public MultipartPostParameter(HttpServletRequest request,Logger log){
		this.request = request;
		this.log = log;
	}	
	
	
	public String getParameter(String paramName){
		// Returns null for an unknown name; a file field maps to "FILE_PRESENTE" or an empty
		// string, never to its file name.
		return paramHash.get(paramName) != null ? paramHash.get(paramName).toString() : null ;
	}
	
	/**
	* Gestisce tutti i tipi di ricezione parametri dall'html a partire dalla request
	* In caso di form multipart o dalla request con l'insieme dei suoi attributi e parametri
	* @throws Throwable
	 */

	public void parseParameter(String uploadPath) throws Throwable{
		String name  = null;
		String value = null;
		// Resets the table and removes files left by an earlier call, so one object can be reused
		// for several parses.
		clean();
		ServletRequestContext src = new ServletRequestContext(request);
		isMultipart = ServletFileUpload.isMultipartContent(src);  
    	if (!isMultipart){
    		//leggo gli attributi della request
    		Enumeration<?> attributes = request.getAttributeNames();
    		RTTFLogManager.debug(log, "Ciclo gli attributi della request");
    		while (attributes.hasMoreElements()){
    			String attrName  =  attributes.nextElement().toString();
    			paramHash.put(attrName, request.getAttribute(attrName));
    			RTTFLogManager.debug(log, attrName + "=" + paramHash.get(attrName));
			}
    		
    		//leggo i parametri della request
    		attributes = request.getParameterNames();
    		RTTFLogManager.debug(log, "Ciclo i parametri della request");
    		while (attributes.hasMoreElements()){
    			String attrName  =  attributes.nextElement().toString();
    			paramHash.put(attrName, request.getParameter(attrName));
    			RTTFLogManager.debug(log, attrName + "=" + paramHash.get(attrName));
			}
    		
    		
    		return;
    	}
    	
    	FileItem item = null;
    	File tmpFile  = null;
    	DiskFileItemFactory fileFactory = new DiskFileItemFactory();
    	// Items up to 512000 bytes stay in memory; larger ones are spooled by the factory to a
    	// temporary file.
    	fileFactory.setSizeThreshold(512000); 
    	ServletFileUpload upload = new ServletFileUpload(fileFactory);
    	// In this branch only the multipart body is read; request attributes and query parameters
    	// are not added to the table.
    	List<?> items = upload.parseRequest(src);

    	Iterator<?> iter = items.iterator();
    	while (iter.hasNext()) {
    		item = (FileItem) iter.next();
    		if (item.isFormField()){
    			name = item.getFieldName();
    			value = item.getString();
    			// A repeated field name keeps only its last value.
    			paramHash.put(name, value);
    		}else{
    			name = item.getFieldName();  
    			if (item instanceof DiskFileItem)
    				value = ((DiskFileItem) item).getName();
    			else
    				value = "Immagine";
    			paramHash.put(name , item.getSize() > 0 ? "FILE_PRESENTE" : ""); 
    			// Empty file inputs write nothing, so fileResultList holds only files with
    			// content.
    			if(item.getSize() > 0) {
    				tmpFile = processUploadedFile(item,uploadPath);
    				fileResultList.addElement(tmpFile);
    				// Frees the item's memory or temporary file once its content has been copied
    				// out.
    				item.delete();
    			}
    		}
    		RTTFLogManager.debug(log, name + "=" + value);
    	}
	}
	
	
	private java.io.File processUploadedFile(FileItem item,String path) throws Throwable {
		File result = null;
		String fileName = "";
		if (item instanceof DiskFileItem)
			fileName =  ((DiskFileItem) item).getName();
		else
			fileName = item.getFieldName();
		// only the last path component of the client-supplied name is used
		fileName = FilenameUtils.getName(fileName);
		InputStream iStream = item.getInputStream();
		// The session id is appended to the bare name; for example, "a.pdf" with session "ABC"
		// becomes path/a.pdfABC. getSession creates a session if none exists.
		result = new File(path + "/" + fileName + request.getSession().getId());
		FileUtility.getInstance().writeStreamToFile(result, iStream);
		return result;
	}


	public void clean(){
		paramHash.clear();
		// Delete results are ignored; a file that cannot be deleted is still dropped from the
		// list.
		Iterator<File> iter = fileResultList.iterator();
		while (iter.hasNext()) {
			File fileItem = iter.next();
			fileItem.delete();
		}
		fileResultList.clear();
	}
	
	
	public boolean isMultipart(){
		return isMultipart;
	}
	
	
	public Vector<File> getFileResultList(){
		// The live vector is returned, so later clean or parse calls empty the caller's list too.
		return fileResultList;
	}
	
	
	public void validateForm(String[] fieldObbligatory) throws Throwable{
		for(int idx = 0;idx < fieldObbligatory.length;idx++){
			// Checks fields in array order and stops at the first one that is null or only
			// whitespace, throwing a NullPointerException whose message names it.
			if (getParameter(fieldObbligatory[idx].toString()) == null || getParameter(fieldObbligatory[idx].toString()).trim().equals(""))
				throw new NullPointerException("Il campo " + fieldObbligatory[idx].toString() + " e' obbligatorio!");
		}
		return;
	}
	
	
}
