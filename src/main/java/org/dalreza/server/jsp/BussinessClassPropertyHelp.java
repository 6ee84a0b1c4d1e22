package org.dalreza.server.jsp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalreza.common.helper.DateHelper;

/**
 * Singleton helper for rendering property values into pages and converting dates by pattern. The
 * readOnly flag is kept per thread, so a request's setting does not reach requests served on
 * other threads.
 */
public class BussinessClassPropertyHelp {
	
	private static BussinessClassPropertyHelp instance = null;
	private static final ThreadLocal<Boolean> readOnly = ThreadLocal.withInitial(() -> false);

    private BussinessClassPropertyHelp() {
        super();        
    }
    
    /**
     * The instance is created lazily on the first call and reused after that.
     */
    public static BussinessClassPropertyHelp getInstance() {
        if (instance == null) {
            instance = new BussinessClassPropertyHelp();
        }
        return instance;
    }

    public String readOnlyIfSet(String stringPropery){
    	// Null or empty input gives "" with no readonly suffix. Otherwise the value is returned,
    	// followed by " readonly " when readOnly is set. For example, "abc" with readOnly true
    	// gives "abc readonly ".
    	return (stringPropery == null || stringPropery.equals("")) ? "" : stringPropery + (readOnly.get() ? " readonly ":"");
    }
    
    public String readOnlyIfSet(Date datePropery){
    	// A null date gives "". A non-null date is rendered through DateHelper and then gets the
    	// same readonly suffix as the string overload.
    	return (datePropery == null || datePropery.equals("")) ? "" : DateHelper.getInstance().getString(datePropery) + (readOnly.get() ? " readonly ":"");
    }   
    
    /**
     * The format uses SimpleDateFormat pattern syntax. A null date formats the current time rather
     * than returning an empty string.
     */
    public String printDateByFormat(Date date, String format){
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	if(date != null){
    		return sdf.format(date);
    	}
    	return sdf.format(new java.util.Date());  
    }
    
    /**
     * Throws ParseException when the start of the text does not match the pattern.
     */
    public Date getDateByFormat(String date, String format) throws ParseException{
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.parse(date);  
    }
    
	public boolean isReadOnly() {
		return readOnly.get();
	}

	public void setReadOnly(boolean readOnly) {
		BussinessClassPropertyHelp.readOnly.set(readOnly);
	}
	
	/*
	 * public String legalizeDateFormat (String sFormat) throws Throwable 
	 * Scope: Da un formato data passato dall'utente (tipo dd/MM/yyyy) restituisce una stringa valida per la conversione nelle classi che trattano Date (es: %d/%m/%y).
	 * Params: sFormat: Formato Data 
	 * Returns: La stringa valida da usare per il formato.** 
	 */
	public String legalizeDateFormat (String sFormat) throws Throwable {
		String sGiorno = "";
		String sMese = "";
		String sAnno = "";

		String sNewFormat = "";

		// Only formats 7 to 10 characters long are accepted, from "d/MM/yy" (7) to "dd/MM/yyyy"
		// (10). Any other length throws.
		if (sFormat.length() >= 7 && sFormat.length() <= 10) {

			//valido il formato 'dd/MM/yyyy' o simili

			//verifico se i caratteri separatori sono quelli ammessi
			//i caratteri ammessi sono / - e \

			if (sFormat.indexOf("/") != -1 ) {
				// The separators are tried in the order /, -, \ and the first one found picks the
				// branch. The day is the text before the first separator: "d" maps to %e and "dd"
				// maps to %d.
				sGiorno = sFormat.substring(0,sFormat.indexOf("/")); 
				//il formato in input diventa 'dd'
				if (sGiorno.equals("d")) 
					sNewFormat = "%e/"; //passo a sNewFormat il valore formattato
				else if (sGiorno.equals("dd")) 
					sNewFormat = "%d/"; //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				// The month is the text between the first and last separator and must be exactly
				// "MM". With only one separator the start index passes the end index and substring
				// throws.
				sMese = sFormat.substring(sFormat.indexOf("/") + 1, sFormat.lastIndexOf("/")); 
				//il formato in input diventa 'MM'
				if (sMese.equals("MM")) 
					sNewFormat = sNewFormat.concat("%m/"); //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				// The year is the text after the last separator: "yy" maps to %y and "yyyy" maps
				// to %Y. For example, "dd/MM/yyyy" becomes "%d/%m/%Y".
				sAnno = sFormat.substring(sFormat.lastIndexOf("/") + 1, sFormat.length()); 
				//il formato in input diventa 'yyyy'
				if (sAnno.equals("yy"))
					sNewFormat = sNewFormat.concat("%y"); //passo a sNewFormat il valore formattato
				else if (sAnno.equals("yyyy"))
					sNewFormat = sNewFormat.concat("%Y"); //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

			} else if (sFormat.indexOf("-") != -1) { 

				sGiorno = sFormat.substring(0, sFormat.indexOf("-")); 
				//il formato in input diventa 'dd'
				if (sGiorno.equals("d")) 
					sNewFormat = "%e-"; //passo a sNewFormat il valore formattato
				else if (sGiorno.equals("dd")) 
					sNewFormat = "%d-"; //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				sMese = sFormat.substring(sFormat.indexOf("-") + 1, sFormat.lastIndexOf("-"));  //il formato in input diventa 'MM'
				if (sMese.equals("MM"))
					sNewFormat = sNewFormat.concat("%m-"); //passo a sNewFormat il valore formattato
				else 
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				sAnno = sFormat.substring(sFormat.lastIndexOf("-") + 1, sFormat.length());  //il formato in input diventa 'yyyy'
				if (sAnno.equals("yy"))
					sNewFormat = sNewFormat.concat("%y"); //passo a sNewFormat il valore formattato
				else if (sAnno.equals("yyyy"))
					sNewFormat = sNewFormat.concat("%Y"); //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

			} else if (sFormat.indexOf("\\") != -1) {

				// The separator here is a single backslash, written "\\" in the source. The output
				// keeps the same separator.
				sGiorno = sFormat.substring(0, sFormat.indexOf("\\"));  
				//il formato in input diventa 'dd'
				if (sGiorno.equals("d"))
					sNewFormat = "%e\\";     //passo a sNewFormat il valore formattato
				else if (sGiorno.equals("dd")) 
					sNewFormat = "%d\\";     //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				sMese = sFormat.substring(sFormat.indexOf("\\") + 1, sFormat.lastIndexOf("\\"));  
				//il formato in input diventa 'MM'
				if (sMese.equals("MM")) 
					sNewFormat = sNewFormat.concat("%m\\");  //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

				sAnno = sFormat.substring(sFormat.lastIndexOf("\\") + 1, sFormat.length());  
				//il formato in input diventa 'yyyy'
				if (sAnno.equals("yy")) 
					sNewFormat = sNewFormat.concat("%y");      //passo a sNewFormat il valore formattato
				else if (sAnno.equals("yyyy")) 
					sNewFormat = sNewFormat.concat("%Y"); //passo a sNewFormat il valore formattato
				else
					throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");
			} 

		} else
			throw new Throwable("Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)");

		// If none of the three separators appears, sNewFormat is still "" and is returned without
		// an error.
		return sNewFormat;
	}
}
