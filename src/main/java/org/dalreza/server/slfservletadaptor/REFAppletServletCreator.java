/*
 * Servlet that reads its three init parameters once into instance fields and, on every GET or
 * POST, builds an HTML page that embeds the configured applet and writes it to the response. The
 * page wraps two nested object elements, an outer one for non-IE browsers and an inner ActiveX one
 * for IE. Each carries the archive list and the APP_ARGS params, since each browser reads only one
 * of them. makeHTMLFile is synchronized and only reads the fields, which init fills before
 * requests are served.
 */
package org.dalreza.server.slfservletadaptor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dalreza.common.xml.XmlWriter;

/**
 * Servlet che genera una pagina html di caricamento
 * dell'applet con il giusto nome della classe. I parametri di
 * configurazione sono INFO_TITLE (il nome della classe dell'applet),
 * RESOURCE_JARS (i jar separati da virgola, senza estensione) e
 * APP_ARGS (coppie nome,valore separate da virgola).
 */
public class REFAppletServletCreator  extends HttpServlet {
	private String classId = null;
	/**
	 * Jar base names; ".jar" is appended when the page is written.
	 */
	private Vector<String> jars = new Vector<String>();
	/**
	 * Applet parameter names mapped to values, repeated as param nodes in both object elements.
	 */
	private Hashtable<String, String> parameters = new Hashtable<String, String>(); 

	private static final long serialVersionUID = 1L;
	public REFAppletServletCreator() {
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Calling super stores the config, so getServletConfig and getInitParameter keep working
		// for this servlet.
		super.init(config);
		
		String tmpValue = null;
		StringTokenizer tmpTokenizer = null; 
		
		String tmpString = config.getInitParameter("INFO_TITLE");
		// Without INFO_TITLE, classId stays null.
		if (tmpString != null) setClassId(tmpString);
		
		tmpString = config.getInitParameter("RESOURCE_JARS");
		if (tmpString != null){
			// StringTokenizer drops empty tokens, so "core,,ui" yields two jars.
			tmpTokenizer = new StringTokenizer(tmpString, ",");
			while (tmpTokenizer.hasMoreTokens()) {
				tmpValue = tmpTokenizer.nextToken();
				jars.add(tmpValue);
			}
		}
		
		
		tmpString = config.getInitParameter("APP_ARGS");
		if (tmpString != null){
			tmpTokenizer = new StringTokenizer(tmpString, ",");
			// Only an even token count is accepted, e.g. "user,guest,mode,ro" gives {user=guest,
			// mode=ro}; an odd count such as "a,b,c" leaves parameters empty, and a repeated name
			// keeps its last value.
			if ((tmpTokenizer.countTokens() % 2) == 0){
				while (tmpTokenizer.hasMoreTokens()) {
					tmpValue = tmpTokenizer.nextToken();
					// Two tokens are read per pass; the even check guarantees the second nextToken
					// call has a token.
					parameters.put(tmpValue, tmpTokenizer.nextToken());
				}
			}
		}	
	}
	
	/**
	 * genera la pagina html di caricamento dell'applet e la scrive nella response
	 * @param response
	 * @throws IOException
	 */
	private synchronized void makeHTMLFile(HttpServletRequest request, 
			HttpServletResponse response) throws IOException{
		XmlWriter xmlWriter = new XmlWriter(false);
		// One attribute table is reused for each node, so it is cleared after every use to keep
		// attributes from leaking into the next element.
		Hashtable<String, Object> nodeParam = new Hashtable<String, Object>();
		
		xmlWriter.addStringWhithoutCheck("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//IT\">");
		xmlWriter.openNode("html");
		
		// genera l'head con i tag meta
		xmlWriter.openNode("head");
		nodeParam.put("http-equiv", "expires");
		nodeParam.put("content", "0");
		xmlWriter.openClosedNode("meta", nodeParam);
		nodeParam.clear();
		nodeParam.put("http-equiv", "Content-Type");
		nodeParam.put("content", "text/html; charset=UTF-8");
		xmlWriter.openClosedNode("meta", nodeParam);
		nodeParam.clear();
		nodeParam.put("http-equiv", "Content-Type");
		nodeParam.put("content", "text/html; charset=ISO-8859-1");
		xmlWriter.openClosedNode("meta", nodeParam);
		nodeParam.clear();
		nodeParam.put("http-equiv", "Cache-Control");
		nodeParam.put("content", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
		xmlWriter.openClosedNode("meta", nodeParam);
		nodeParam.clear();
		
		xmlWriter.openNode("style");
		StringBuilder style = new StringBuilder();
		style.append("#bodyContainer { position: absolute; left: 0px; top: 0px; width: 100%;\n");
		style.append("height: 100%;}\n");
		style.append("body {\n");
		style.append("	background-color: #999999;\n");
		style.append("}\n");
		xmlWriter.addString(style.toString());
		xmlWriter.closeNode("style");
		
		xmlWriter.openNode("title");
		xmlWriter.addString("Gestione Ospiti ACME");
		xmlWriter.closeNode("title");
		
		xmlWriter.closeNode("head");
		xmlWriter.openNode("body");

		// genero la parte del corpo relativa all'apple dell'applet in oggetto
		nodeParam.put("id", "bodyContainer");
		xmlWriter.openNode("div", nodeParam);
		nodeParam.clear();
		xmlWriter.addStringWhithoutCheck("<!--[if !IE]> Firefox and others will use outer object -->\n");
		nodeParam.put("classid", ("java:" +getClassId()));
		nodeParam.put("type", "application/x-java-applet");
		
		// compilo la stringa con i nomi dei jar utilizzati nella generazione del nodo
		StringBuilder jar = new StringBuilder();
		// Builds the comma list, e.g. jars [core, ui] give "core.jar,ui.jar"; the size check keeps
		// setLength from going negative when there are no jars.
		if (getJars().size() > 0){
			for (String jarName: getJars()){
				jar.append(jarName);
				jar.append(".jar,");
			}
			jar.setLength(jar.length()-1);
		}

		// With no jars, the archive attribute is left out entirely.
		if (jar.length() > 0)
			nodeParam.put("archive", jar.toString());
		
		nodeParam.put("height", "100%");
		nodeParam.put("width", "100%");
		
		xmlWriter.openNode("object", nodeParam);
		
		nodeParam.clear();
		xmlWriter.addStringWhithoutCheck("<!-- Konqueror browser needs the following param -->\n");
		
		if (jar.length() > 0){
			nodeParam.put("name", "archive");
			nodeParam.put("value", jar.toString());
			xmlWriter.openClosedNode("param", nodeParam);
			nodeParam.clear();
		}
		
		// Params are written into both objects because each browser reads only the object it
		// renders.
		writeAppletParams(xmlWriter);
		xmlWriter.addStringWhithoutCheck("<!--<![endif]-->\n");

		// MSIE parameters
		xmlWriter.addStringWhithoutCheck("<!-- MSIE (Microsoft Internet Explorer) will use inner object -->\n");
		nodeParam.put("classid", "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93");
		nodeParam.put("codebase", "http://java.sun.com/update/1.5.0/jinstall-1_5_0-windows-i586.cab");
		nodeParam.put("height", "100%");
		nodeParam.put("width", "100%");
		xmlWriter.openNode("object", nodeParam);
		nodeParam.clear();
		
		// primo parametro
		nodeParam.put("name", "code");
		nodeParam.put("value", getClassId());
		xmlWriter.openClosedNode("param", nodeParam);
		nodeParam.clear();
		
		nodeParam.put("name", "archive");
		// With no jars, the archive param is written with a name only.
		if (jar.length() > 0)
			nodeParam.put("value", jar.toString());
		xmlWriter.openClosedNode("param", nodeParam);
		nodeParam.clear();
		writeAppletParams(xmlWriter);
		
		xmlWriter.closeNode("object");
		xmlWriter.addStringWhithoutCheck("<!--[if !IE]> close outer object -->\n");
		
		// fine di object per FireFox & Konqueror
		xmlWriter.closeNode("object");
		xmlWriter.closeNode("div");
		xmlWriter.closeNode("body");
		xmlWriter.closeNode("html");
	
		// Set response content type
		response.setContentType("text/html");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setDateHeader("Expires", 0);
		
		
		String htmlFile = xmlWriter.getXML();

		// The writer uses the JVM's default charset, since none is given.
		OutputStreamWriter out = new OutputStreamWriter(
				response.getOutputStream());
		out.write(htmlFile);
		out.flush();
		// Closing the stream completes the response; nothing more can be written to it.
		out.close();
	}

	/**
	 * scrive un nodo param per ogni coppia nome,valore di APP_ARGS
	 */
	private void writeAppletParams(XmlWriter xmlWriter) {
		// Hashtable enumeration order is unspecified, so params may appear in a different order
		// than in APP_ARGS.
		Enumeration<String> keys = getParameters().keys();
		while(keys.hasMoreElements()) {
		    String key = keys.nextElement();
		    Hashtable<String, Object> appletParam = new Hashtable<String, Object>();
		    appletParam.put("name", key);
		    appletParam.put("value", getParameters().get(key));
		    xmlWriter.openClosedNode("param", appletParam);
		}
	}

	/**
	 * GET and POST produce the same page; the request is not read.
	 */
	protected void doGet(HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException {
		makeHTMLFile(request, response);
	}
	
	protected void doPost(HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException {
		makeHTMLFile(request, response);
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	/**
	 * Returns the live vector, so changes to it affect later pages.
	 */
	public Vector<String> getJars() {
		return jars;
	}

	/**
	 * Replaces the list read by every later request.
	 */
	public void setJars(Vector<String> jars) {
		this.jars = jars;
	}

	public Hashtable<String, String> getParameters() {
		return parameters;
	}
}
