package org.dalreza.server.report;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.dalreza.server.process.RefProcess;

/**
 * Process that fills Jasper reports using its own database connection.
 */
public class RefReportProcess extends RefProcess {
	
	/**
	 * Generated serial ID
	 */
	private static final long serialVersionUID = -5231937547006561820L;

	/**
	 * @param jasperFileName the relative location of the file jasper file, relative to the directory where this class is
	 * @param param HashMap with the parameters send from the client application in order to fill the report. The format of the map is the followed:
	 * 		2 items: 
	 * 			name -> Name of the parameter as it was set in the Ireport
	 * 			value -> Value for the parameter
	 * @return An java object of the type JasperPrint that can be used for render pdf, excel and other formats.
	 * @throws JRException if there is a problem filling the report
	 */
	public JasperPrint getReportJSPrint(String jasperFileName,HashMap<?, ?> param) throws JRException{
		// The template is resolved with getResourceAsStream on the runtime class, so a subclass in
		// another package looks in its own package; a name starting with "/" is absolute. A
		// missing file gives a null stream and the error surfaces from the fill.
		return ReportManager.getInstance().getJasperPrintReport(getClass().getResourceAsStream(jasperFileName), param, getConnection());
	}
	
	/**
	 * Generate the content of a pdf file which graphically represents the report
	 * @param jasperFileName the relative location of the file jasper file, relative to the directory where this class is
	 * @param param HashMap with the parameters send from the client application in order to fill the report. The format of the map is the followed:
	 * 		2 items: 
	 * 			name -> Name of the parameter as it was set in the Ireport
	 * 			value -> Value for the parameter
	 * @return a byte[] containing the data in pdf format
	 * @throws JRException if there is a problem filling or exporting the report
	 */
	public byte[] getPDFReportOS(String jasperFileName,HashMap<?, ?> param) throws JRException{
		// The template stream opened here is not closed by this method.
		return ReportManager.getInstance().getPdfReport(getClass().getResourceAsStream(jasperFileName), param, getConnection());
	}
}
