package org.dalreza.server.wscallinterface.rest;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.dalreza.server.slfservletadaptor.RefWSApiCallInterface;
import org.dalreza.server.wscallinterface.RefSchemaOutputResolver;

@Path("/serialization")
public class REFWSBusinessSerialization {
	
	@GET
	@Produces("text/plain")
	public String getSerializationXSD() throws JAXBException, IOException{
		String result =null;
		
		//genero la stringa del package per la generazione del contesto
		JAXBContext jaxbContext = JAXBContext.newInstance(this.getContextPackage());
		/*
		 * dichiaro un oggetto resolver per la scrittura dello schema xsd 
		 */	
		RefSchemaOutputResolver sor = new RefSchemaOutputResolver();
		// genero l'xsd in un stream separato
		jaxbContext.generateSchema(sor);
		// estrao il risultato
		result = sor.toString();
		return result;
		
	}
	
	/**
	 * genera una stringa con i package java, separati da ':', da usare per il contesto JAXB
	 */
	private String getContextPackage(){
		// Each package is followed by ':', and the last one is then cut. With ws packages a.b and
		// c.d the result is org.dalreza.common.wscallinterface:a.b:c.d.
		StringBuffer packageResult=new StringBuffer();
		packageResult.append("org.dalreza.common.wscallinterface");
		packageResult.append(":");
		for (String packagePath:RefWSApiCallInterface.getWsPackage()){
			packageResult.append(packagePath);
			packageResult.append(":");
		}
		// Never underflows, because the fixed package and its ':' are always appended. With no ws
		// packages only the fixed package remains.
		packageResult.setLength(packageResult.length()-1);
		return packageResult.toString();
	}



}
