/*
 * A servlet that answers every GET and POST with a generated JNLP launch descriptor. init reads
 * optional init parameters into fields, splitting the comma-separated argument, jar and extension
 * lists into vectors. makeJNLPFile then reads those fields in a fixed order through an XmlWriter:
 * the jnlp root, information, resources, security, and finally either application-desc or
 * component-desc. It sends the result with no-cache headers. The writer and the attribute table
 * are locals created for each request, while the configured fields are shared by all requests to
 * this servlet instance.
 */
package org.dalreza.server.slfservletadaptor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dalreza.common.xml.XmlWriter;

public class REFJnlpServletCreator extends HttpServlet {

  /**
   * Href of the splash image, emitted as an icon element with kind="splash" when not null.
   */
  private String splashHRER = null;
    
  private String infoTitle = null;
  private String infoVendor = null;
  private String infoDescription = null;
  private String infoDescriptionTooltip = null;
  private String infoHomepage = null;

  private String applicationMainClass = null;
  /**
   * Kept in parameter order; each entry becomes one argument element inside application-desc.
   */
  private Vector<String> applicationArguments;

  private Vector<String> resourceJars;
  /**
   * Built from name/href pairs; each pair becomes one extension element under resources.
   */
  private Vector<JNLPExtensionResource> resourceExtensions; 
  private String resourcej2seVersionString = null;
  private String resourcej2seDownloadURL = null;
  private String resourceHref = null;

  /**
   * Chooses component-desc instead of application-desc; it defaults to false and changes only
   * through setComponent.
   */
  private boolean isComponent = false;

  /**
   * The vectors are created here so that init can append to them and makeJNLPFile can iterate them
   * when a list parameter is absent; an empty vector simply produces no elements.
   */
  public REFJnlpServletCreator() {
    applicationArguments = new Vector<String>();
    resourceJars = new Vector<String>();
    resourceExtensions = new Vector<JNLPExtensionResource>();  
  }
  
  /**
   * Every parameter is optional; a missing one leaves its field null, and makeJNLPFile then omits
   * the matching element.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    
    String tmpKey = null;
    String tmpValue = null;
    StringTokenizer tmpTokenizer = null;
    
    String tmpString = null;

    tmpString = config.getInitParameter("INFO_TITLE");
    if (tmpString != null) {
      this.setInfoTitle(tmpString);
    }
    
    tmpString = config.getInitParameter("INFO_VENDOR");
    if (tmpString != null) {
      this.setInfoVendor(tmpString);
    }
    
    tmpString = config.getInitParameter("INFO_DESCRIPTION");
    if (tmpString != null) {
      this.setInfoDescription(tmpString);
    }
    
    tmpString = config.getInitParameter("INFO_DESCRIPTION_TOOLTIP");
    if (tmpString != null) {
      this.setInfoDescriptionTooltip(tmpString);
    }
    
    tmpString = config.getInitParameter("INFO_HOMEPAGE");
    if (tmpString != null) {
      this.setInfoHomepage(tmpString);
    }
    
    tmpString = config.getInitParameter("APP_CLASS");
    if (tmpString != null) {
      this.setApplicationMainClass(tmpString);
    }
    
    tmpString = config.getInitParameter("SPLASH_IMAGE");
    if (tmpString != null) {
      this.setSplashHRER(tmpString);
    }
    
    tmpString = config.getInitParameter("APP_ARGS");
    if (tmpString != null) {
      // StringTokenizer drops empty tokens but keeps spaces, so "a,,b" yields two arguments, a and
      // b, and "a, b" yields "a" and " b".
      tmpTokenizer = new StringTokenizer(tmpString,",");
      while (tmpTokenizer.hasMoreTokens()) {
        tmpValue = tmpTokenizer.nextToken();
        this.applicationArguments.add(tmpValue);
      }
    }
    
    tmpString = config.getInitParameter("RESOURCE_JARS");
    if (tmpString != null) {
      tmpTokenizer = new StringTokenizer(tmpString,",");
      while (tmpTokenizer.hasMoreTokens()) {
        tmpValue = tmpTokenizer.nextToken();
        this.resourceJars.add(tmpValue);
      }
    }
    
    tmpString = config.getInitParameter("RESOURCE_EXTENSIONS");
    if (tmpString != null) {
      tmpTokenizer = new StringTokenizer(tmpString,",");
      // Tokens are read as name,href pairs, so an odd count discards the whole parameter:
      // "core,core.jnlp,ui,ui.jnlp" gives two extensions, while "core,core.jnlp,ui" gives none.
      if ( (tmpTokenizer.countTokens() % 2) == 0) {
        while (tmpTokenizer.hasMoreTokens()) {
          tmpKey = tmpTokenizer.nextToken();
          tmpValue = tmpTokenizer.nextToken();
          resourceExtensions.add(new JNLPExtensionResource(tmpKey,tmpValue));
        }
      }
    }    
    
    tmpString = config.getInitParameter("RESOURCE_HREF");
    if (tmpString != null) {
      this.setResourceHref(tmpString);
    }
    
    tmpString = config.getInitParameter("J2SE_VERSION");
    if (tmpString != null) {
      this.setResourcej2seVersionString(tmpString);
    }
    
    tmpString = config.getInitParameter("J2SE_DOWNLOAD_URL");
    if (tmpString != null) {
      this.setResourcej2seDownloadURL(tmpString);
    }    
    
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    this.makeJNLPFile(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
    this.makeJNLPFile(request, response);
  }

  private void makeJNLPFile(HttpServletRequest request, HttpServletResponse response) throws IOException {

    XmlWriter xmlWriter = new XmlWriter(true);

    Hashtable<String,Object> nodeParam = new Hashtable<String,Object>();

    // codebase and href come from this request's URL (up to and after its last '/'); they stay
    // local, since concurrent requests share the servlet.
    String reqUrl = request.getRequestURL().toString();
    
    /*
     * jnlp
     */
    nodeParam.put("spec", "1.0+");
    nodeParam.put("codebase", reqUrl.substring(0,reqUrl.lastIndexOf('/')));
    nodeParam.put("href", reqUrl.substring(reqUrl.lastIndexOf('/')+1,reqUrl.length()));

    xmlWriter.openNode("jnlp",nodeParam);
    // The one table is reused for every element's attributes, so it is cleared after each use;
    // leftover keys would show up on the next element.
    nodeParam.clear();

    /*
     * information
     */
    xmlWriter.openNode("information");
    
    if (this.getInfoTitle() != null) {
      this.openCloseWithString(xmlWriter, "title", this.getInfoTitle(), null);
    }
    if (this.getInfoVendor() != null) {
      this.openCloseWithString(xmlWriter, "vendor", this.getInfoVendor(), null);
    }
    if (this.getInfoDescription() != null) {
      this.openCloseWithString(xmlWriter, "description", this.getInfoDescription(), null);
    }
    // Adds a second description element, told apart from the plain one by kind="tooltip".
    if (this.getInfoDescriptionTooltip() != null) {
      nodeParam.put("kind", "tooltip");
      this.openCloseWithString(xmlWriter, "description", this.getInfoDescriptionTooltip(), nodeParam);
      nodeParam.clear();
    }
    if (this.getInfoHomepage() != null) {
      nodeParam.put("href", this.getInfoHomepage());
      xmlWriter.openClosedNode("homepage", nodeParam);
      nodeParam.clear();
    }
    
    if (this.getSplashHRER() != null) {
      nodeParam.put("kind", "splash");
      nodeParam.put("href", this.getSplashHRER());
      
      xmlWriter.openClosedNode("icon", nodeParam);
      nodeParam.clear();      
    }
    
    xmlWriter.closeNode("information");

    /*
     * resources
     */
    
    xmlWriter.openNode("resources");
    
    // The j2se element is written only when both the download URL and the version are set; either
    // one alone is dropped.
    if ( (this.getResourcej2seDownloadURL() != null) && (this.getResourcej2seVersionString() != null)) {
      nodeParam.put("href", this.getResourcej2seDownloadURL());
      nodeParam.put("version", this.getResourcej2seVersionString());
      xmlWriter.openClosedNode("j2se", nodeParam);
      nodeParam.clear();
    }   
    
    // Each put replaces the single href key, so the table needs no clearing between jars; it is
    // cleared once after the loop.
    for (String jarName : this.getResourceJars()) {
      nodeParam.put("href", jarName);
      xmlWriter.openClosedNode("jar", nodeParam);
    }
    
    nodeParam.clear();  
    
    // A null name or href leaves out only that attribute, and clearing after each entry stops one
    // extension's values from carrying into the next.
    for (JNLPExtensionResource extension : this.getResourceExtensions()) {
      if (extension.getName() != null) {
        nodeParam.put("name", extension.getName());
      }
      if (extension.getHref() != null) {
        nodeParam.put("href", extension.getHref());
      }
      xmlWriter.openClosedNode("extension", nodeParam);
      nodeParam.clear();
    }
    
    xmlWriter.closeNode("resources");

    /*
     * security (closed node)
     */
    xmlWriter.openNode("security");
    // A null attribute table writes all-permissions as an empty element with no attributes.
    xmlWriter.openClosedNode("all-permissions", null);
    xmlWriter.closeNode("security");
    
    // nodeParam is empty at this point, so a null main class gives an application-desc with no
    // attributes at all.
    if (this.isComponent() == false) {
      //application desc
      //main class.
      if (this.getApplicationMainClass() != null) {
        nodeParam.put("main-class", this.getApplicationMainClass());
      }
      xmlWriter.openNode("application-desc", nodeParam);
      // Each argument is written as element text between an open and a close, in the order the
      // vector holds them.
      for (String argument : this.getApplicationArguments()) {
        xmlWriter.openNode("argument");
        xmlWriter.addString(argument);
        xmlWriter.closeNode("argument");
      }
      xmlWriter.closeNode("application-desc");
      
    } else {
      // A component descriptor carries no main class or arguments, so the argument list is ignored
      // in this branch.
      xmlWriter.openClosedNode("component-desc", null);
    }
    
    //end.
    xmlWriter.closeNode("jnlp");

    // The document is assembled fully in memory before any header or byte is sent to the client.
    String jnlpFile = xmlWriter.getXML();
    
    // The JNLP MIME type tells the client to hand the body to a Java Web Start launcher instead of
    // displaying it.
    response.setContentType("application/x-java-jnlp-file");
    response.setHeader("Pragma","no-cache"); //HTTP 1.0

    response.setHeader("Cache-Control","no-cache, no-store");  //HTTP 1.1
    
    response.setDateHeader("Expires",0); //Prevents caching at the proxy server

    // Without an explicit charset, OutputStreamWriter encodes with the JVM's default charset.
    OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream());
    out.write(jnlpFile);
    
    out.flush();
    // Closing the writer also closes the response output stream, which finishes the response.
    out.close();
  }
  

  /**
   * Writes value as the text of nodeName, using the attribute-less openNode when nodeParam is
   * null; a null value writes nothing. It is synchronized on the servlet instance, so concurrent
   * requests pass through it one at a time.
   */
  private synchronized void openCloseWithString(XmlWriter xmlWriter, String nodeName, String value, Hashtable<String,Object> nodeParam) {
    if (value != null) {
      if (nodeParam == null ) {
        xmlWriter.openNode(nodeName);
      } else {
        xmlWriter.openNode(nodeName,nodeParam);
      }
      xmlWriter.addString(value);
      xmlWriter.closeNode(nodeName);
    }
 
  }

  
  /**
   * Returns the same live Vector as getResourceJars; changes made through it appear in later
   * responses.
   */
  public Vector<String> getJarsResources() {
    return this.resourceJars;
  }
  
  /**
   * Returns the same live Vector as getResourceExtensions.
   */
  public Vector<JNLPExtensionResource> getExtensionResources() {
    return this.resourceExtensions;
  }
  
  public String getInfoTitle() {
    return infoTitle;
  }

  public void setInfoTitle(String infoTitle) {
    this.infoTitle = infoTitle;
  }

  public String getInfoVendor() {
    return infoVendor;
  }

  public void setInfoVendor(String infoVendor) {
    this.infoVendor = infoVendor;
  }

  public String getInfoDescription() {
    return infoDescription;
  }

  public void setInfoDescription(String infoDescription) {
    this.infoDescription = infoDescription;
  }


  public String getInfoHomepage() {
    return infoHomepage;
  }

  public void setInfoHomepage(String infoHomepage) {
    this.infoHomepage = infoHomepage;
  }

  public String getApplicationMainClass() {
    return applicationMainClass;
  }

  public void setApplicationMainClass(String applicationMainClass) {
    this.applicationMainClass = applicationMainClass;
  }

  public String getResourcej2seVersionString() {
    return resourcej2seVersionString;
  }

  public void setResourcej2seVersionString(String resourcej2seVersionString) {
    this.resourcej2seVersionString = resourcej2seVersionString;
  }

  public String getResourceHref() {
    return resourceHref;
  }

  public void setResourceHref(String resourceHref) {
    this.resourceHref = resourceHref;
  }

  /**
   * The live vector is returned, so callers that add to it change the arguments of every later
   * response.
   */
  public Vector<String> getApplicationArguments() {
    return applicationArguments;
  }

  public Vector<String> getResourceJars() {
    return resourceJars;
  }

  public Vector<JNLPExtensionResource> getResourceExtensions() {
    return resourceExtensions;
  }

  public String getInfoDescriptionTooltip() {
    return infoDescriptionTooltip;
  }

  public void setInfoDescriptionTooltip(String infoDescriptionTooltip) {
    this.infoDescriptionTooltip = infoDescriptionTooltip;
  }

  public String getResourcej2seDownloadURL() {
    return resourcej2seDownloadURL;
  }

  public void setResourcej2seDownloadURL(String resourcej2seDownloadURL) {
    this.resourcej2seDownloadURL = resourcej2seDownloadURL;
  }

  public boolean isComponent() {
    return isComponent;
  }

  public void setComponent(boolean isComponent) {
    this.isComponent = isComponent;
  }

  /**
   * Takes effect on the next request, because makeJNLPFile reads the field each time it builds a
   * descriptor.
   */
  public void setSplashHRER(String splashHRER) {
    this.splashHRER = splashHRER;
  }

  public String getSplashHRER() {
    return splashHRER;
  }
}
