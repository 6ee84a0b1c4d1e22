/*
 * Holds a single process mapping built from one XML file and answers the sandbox's class and
 * method lookups. initProcessMap parses the file once through ConfigProcessDefaultHandler and adds
 * the ClassLoaderService entries; getInstance returns null until that call. Keys it cannot resolve
 * are passed to an optional parent accessor.
 */
package org.dalreza.server.interapplicationenvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dalreza.server.classloader.ClassLoaderService;

/**
 * Questa classe gestisce il mapping dei processi contenuti nel file di
 * inizializzazione XML.
 *
 * Registra inoltre internamente il servizio ClassLoaderService con la sua
 * azione getClass.
 */

public class  ConfigProcessHandler implements RefExecutionClassAccessor {

    private static ConfigProcessHandler instance = null;


    /**
     * Stays null when the path is null or parsing throws.
     */
    private Hashtable<String , String> configurazione=null ;

    private RefExecutionClassAccessor parentAccessor=null;
    
    private ConfigProcessHandler(String file) {
	init(file) ;
   }

    public synchronized static ConfigProcessHandler getInstance() {
	return instance ;
    }
    
    public static ConfigProcessHandler initProcessMap( String path ) {
	// Only the first call builds the instance; paths passed in later calls are ignored.
	if (instance == null)  {
	    instance = new ConfigProcessHandler(path);
	}
	return instance ;
    }

    private void init(String file){
	try  {
	    if (file==null) return ;
	    // use the default (non-validating) parser, without external entities
	    ConfigProcessDefaultHandler handler = new ConfigProcessDefaultHandler();
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // External entities are turned off, so the XML cannot pull in outside files.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser saxParser = factory.newSAXParser();
	    File fileXml = new File(file);
	    saxParser.parse(new FileInputStream(fileXml), handler);
	    configurazione = handler.getConfigurazione() ;
	    // Put after parsing, so they override any file entries with the same keys.
	    configurazione.put("ClassLoaderService", ClassLoaderService.class.getName());
	    configurazione.put("ClassLoaderService.getClass", "getClass");
	} catch (Exception e) {
	    e.printStackTrace();
	}
   }


 	/**
 	 * classKeyParent is not used here; it is only forwarded to the parent accessor.
 	 */
 	public  String getClassFullName(String classKeyParent,String classKey){
 		String result =  configurazione.get(classKey) ;

 		if (result == null){
 			if (getExecutionClassAccessorParen() != null){
 				result = getExecutionClassAccessorParen().getClassFullName(classKeyParent, classKey) ;
 			}
 		}
 		return result;
 	}

 	
 	public String getClassMethodName(String classKey,String classAction){
 		// classKey is an instance name such as FooProcess_<uuid>; the part before the first '_'
 		// gives the lookup key FooProcess.run. A name without '_' makes substring throw
 		// StringIndexOutOfBoundsException.
 		String result =  configurazione.get(classKey.substring(0,classKey.indexOf('_'))+"."+classAction) ;
 		if (result == null){
 			if (getExecutionClassAccessorParen() != null){
 				result = getExecutionClassAccessorParen().getClassMethodName(classKey, classAction) ;
 			}
 		}
 		return result;
 	}

	
	public RefExecutionClassAccessor getExecutionClassAccessorParen() {
		return this.parentAccessor ;
	}

	
	public void setExecutionClassAccessorParen(
			RefExecutionClassAccessor parentAccessor) {
		this.parentAccessor =  parentAccessor;
	}



 }
