/*
 * Fills a compiled Jasper report from a template stream and a parameter map, with data from either
 * a JDBC connection or a JRDataSource. It then exports the result as HTML text, as PDF bytes, or
 * as PDF written to a caller's stream, or it returns the filled JasperPrint unchanged. One shared
 * instance serves all callers, and every method is synchronized on it, so only one fill or export
 * runs at a time. The methods never close the template stream, the connection, the data source or
 * the output stream, so the caller owns them.
 */
package org.dalreza.server.report;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class ReportManager {
	/**
	 * Created lazily by getInstance on first use.
	 */
	private static ReportManager instance= null;
	private ReportManager(){
		
	}
	
	public static ReportManager getInstance(){
		if (instance==null) instance= new ReportManager();
		return instance;
	}
	

    /**
     * The exported HTML bytes become a String through the platform default charset.
     */
    public synchronized String getHtmlReport(InputStream jasperIS,Map<?, ?> paramMap,Connection dbConnection) throws JRException {
    	ByteArrayOutputStream baos= new ByteArrayOutputStream();
    	JasperPrint jsPrint=null;
    	JRHtmlExporter exporter=null;	

    	// With a connection, the fill runs the query stored in the template over that connection.
    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,dbConnection);
 		
    	exporter=new JRHtmlExporter();
    	
    	exporter.setParameter(JRHtmlExporterParameter.JASPER_PRINT, jsPrint);		
    	// The output is buffered in memory, so a large report is held in full before it is
    	// returned.
    	exporter.setParameter(JRHtmlExporterParameter.OUTPUT_STREAM, baos);		
    	
    	exporter.exportReport();
    	
    	return new String(baos.toByteArray());
    }	
	
    /**
     * Same fill as getHtmlReport, but the result is returned as raw PDF bytes with no charset
     * conversion.
     */
    public synchronized byte[] getPdfReport(InputStream jasperIS,Map<?, ?> paramMap,Connection dbConnection) throws JRException {
    	ByteArrayOutputStream baos= new ByteArrayOutputStream();
    	JasperPrint jsPrint=null;
    	JRPdfExporter exporter=null;    	

    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,dbConnection);
 		
    	exporter=new JRPdfExporter();
    	exporter.setParameter(JRPdfExporterParameter.JASPER_PRINT, jsPrint);
    	exporter.setParameter(JRPdfExporterParameter.OUTPUT_STREAM, baos);		
    	    	
    	exporter.exportReport();
    	
    	return baos.toByteArray();
    }	
	
    /**
     * Writes the PDF straight to the caller's stream with no buffer copy; the stream is neither
     * flushed nor closed here.
     */
    public synchronized void getPdfReport(InputStream jasperIS,Map<?, ?> paramMap,Connection dbConnection,OutputStream os) throws JRException {
    	JasperPrint jsPrint=null;
    	JRPdfExporter exporter=null;    	

    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,dbConnection);
 		
    	exporter=new JRPdfExporter();

    	exporter.setParameter(JRPdfExporterParameter.JASPER_PRINT, jsPrint);		
    	exporter.setParameter(JRPdfExporterParameter.OUTPUT_STREAM, os);		

    	exporter.exportReport();
    	
    }	
    
    /**
     * Takes rows from the data source instead of a connection, so any query in the template is not
     * run.
     */
    public synchronized byte[] getPdfReport(InputStream jasperIS,Map<?, ?> paramMap,JRDataSource ds) throws JRException {
    	ByteArrayOutputStream baos= new ByteArrayOutputStream();
    	JasperPrint jsPrint=null;
    	JRPdfExporter exporter=null;    	

    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,ds);
 		
    	exporter=new JRPdfExporter();

    	exporter.setParameter(JRPdfExporterParameter.JASPER_PRINT, jsPrint);		
    	exporter.setParameter(JRPdfExporterParameter.OUTPUT_STREAM, baos);		

    	exporter.exportReport();
    	
    	return baos.toByteArray();
    }	
    
    /**
     * Data source variant that streams the PDF to the caller instead of returning bytes.
     */
    public synchronized void getPdfReport(InputStream jasperIS,Map<?, ?> paramMap,JRDataSource ds,OutputStream os) throws JRException {
    	JasperPrint jsPrint=null;
    	JRPdfExporter exporter=null;    	

    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,ds);
 		
    	exporter=new JRPdfExporter();

    	exporter.setParameter(JRPdfExporterParameter.JASPER_PRINT, jsPrint);		
    	exporter.setParameter(JRPdfExporterParameter.OUTPUT_STREAM, os);		

    	exporter.exportReport();
    	
    }    
    
    /**
     * No export; the filled print is returned so the caller can render other formats from it.
     */
    public synchronized JasperPrint getJasperPrintReport(InputStream jasperIS,Map<?, ?> paramMap,Connection dbConnection) throws JRException{
    	JasperPrint jsPrint=null;
    	jsPrint=JasperFillManager.fillReport(jasperIS, paramMap,dbConnection);
    	return jsPrint;
    }
}
