package org.dalreza.server.document.dataaccess;

import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import org.dalreza.common.business.DBStreamable;
import org.dalreza.common.business.document.Document;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.reflection.AnnotationUtils;
import org.dalreza.server.data.DataAccess;
import org.dalreza.server.document.process.DocumentUDDescription;

/**
 * Classe che si occupa della gestione del salvataggio a database
 * dei documenti (con BLOB)
 */
public abstract class DocumentDA extends DataAccess{

	/**
	 * Inserisce il documento nel database
	 * @param document il documento da salvare
	 * @return true se il salvataggio e' riuscito
	 */
	public boolean createDocumentEntry(Document document) throws RefException {
		boolean result=false;
		String tableName=getTableName(document);
		// Returns false without writing anything when no table name is resolved for the document.
		if (tableName==null) {
			return false;
		}
		result=saveBusinessClass(document);
		if (!result){
			return result;
		}
		// Each DBStreamable column is set to EMPTY_BLOB() only after the row is saved, because the
		// update finds the row by its primary key. result reflects only saveBusinessClass; an
		// update touching no rows does not change it.
		for (Field field:AnnotationUtils.getInstance().getFieldForAnnotation(DBStreamable.class, document)) {
			emptyBlobField(tableName, field.getAnnotation(DBStreamable.class).name(), document);
		}		
		
		return result;
	}
	
	/**
	 * Ritorna un documento con tutti i dati compreso i blob e gli id di BusinessPresencePersistence. 
	 * Identifica il documento attraverso i suoi id presenti in businessPresencePersistence
	 */
	public Document getFullDocument(Document document) throws Throwable{
		return (Document) fillBusinessClassByPK(document);
	}
	
	
	/**
	 * Chiamato dopo la creazione del documento, imposta ad empty blob() la data.
	 * Questo per consentire una scrittura successiva da stream.
	 * @param tableName
	 * @param name
	 * @param document
	 * @return true se almeno una riga e' stata aggiornata
	 * @throws RefException
	 */
	protected boolean emptyBlobField(String tableName,String name,Document document) throws RefException {
		StringBuilder sb=new StringBuilder();
		Vector<Object> keyValue=new Vector<Object>();
		sb.append("update ");
		sb.append(tableName);
		sb.append(" set ");
		// The column name comes from the DBStreamable annotation and is appended as given.
		sb.append(name);
		sb.append("=EMPTY_BLOB()");
		sb.append(" where ");
		try{
			// The where clause comes from the document's primary key, and keyValue collects its
			// values in placeholder order. Binding starts at index 1 because no other placeholder
			// precedes them.
			sb.append(getSqlColValueForBusinessObjectPK(null,document,keyValue));
			PreparedStatement ps=getPreparedStatementForSQLCommand(sb.toString());
			setPreparedStatementValue(ps, keyValue, 1);
			if (executeInsertUpdateAndClose(ps)>0) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (IllegalArgumentException iae) {
			// Codes 1, 2 and 3 tell the cause apart: argument, access and SQL.
			throw new RefException(iae.getMessage(),Integer.valueOf(1),"DocumentDA::emptyBlobField");
		}
		catch (IllegalAccessException iae) {
			throw new RefException(iae.getMessage(),Integer.valueOf(2),"DocumentDA::emptyBlobField");
		}
		catch (SQLException iae) {
			throw new RefException(iae.getMessage(),Integer.valueOf(3),"DocumentDA::emptyBlobField");
		}
	}	
	/**
	 * Returns one Blob per DBStreamable field, in the order AnnotationUtils yields them, and an
	 * empty array when there are none.
	 */
	protected Blob[] getInputStreamForDocument(Document document) throws IllegalArgumentException, IllegalAccessException, SQLException{
		Vector<Blob> resultVector =new Vector<Blob>();
		for (Field field:AnnotationUtils.getInstance().getFieldForAnnotation(DBStreamable.class, document)) {
			resultVector.add(getBlobByFiled(field, document));
		}
		return resultVector.toArray(new Blob[resultVector.size()]);
	}
	/**
	 * Ritorna il valore da utilizzare per riempire il documento
	 * @param document il documento di riferimento 
	 * @param field  campo in cui recuperare
	 * @throws SQLException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public DocumentUDDescription getDocumentUDDescriptionForUpload(Document document,Field field) throws IllegalArgumentException, IllegalAccessException, SQLException{
		// Writes into the field's Blob. The row is expected to hold an EMPTY_BLOB() written by
		// createDocumentEntry.
		DocumentUDDescription result=new DocumentUDDescription();
		Blob blob=getBlobByFiled(field, document);
		/** 
		 * Recupero lo stream di scrittura del blob.
		 */
		result.setUploadStream(blob.setBinaryStream(1));
		return result;
	}
	
	public DocumentUDDescription getDocumentUDDescriptionForDownload(Document document,Field field) throws IllegalArgumentException, IllegalAccessException, SQLException{
		DocumentUDDescription result=new DocumentUDDescription();
		Blob blob=getBlobByFiled(field, document);
		/** 
		 * Recupero lo stream di lettura del blob.
		 */
		result.setDownloadStream(blob.getBinaryStream());
		result.setDocumentSize(blob.length());
		return result;
	}
}
