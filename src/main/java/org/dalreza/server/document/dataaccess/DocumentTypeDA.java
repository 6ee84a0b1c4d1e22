package org.dalreza.server.document.dataaccess;

import java.util.Vector;

import org.dalreza.common.business.document.DocumentType;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.DataAccess;

public abstract class DocumentTypeDA extends DataAccess{

	/**
	 * Inserisce il tipo documento nel database
	 * @param dt il tipo documento da salvare
	 * @return il tipo documento salvato, oppure null se il salvataggio non e' riuscito
	 */
	public DocumentType insertDocumentType(DocumentType dt) throws RefException{
		// On success the same dt instance is returned rather than a reloaded copy. On failure the
		// result is null, not an exception.
		DocumentType result=null;
		if (saveBusinessClass(dt)){
			result=dt;
		}
		return result;
	}
	
	/**
	 * Ritorna il documentType a partire dai suoi id utilizzati in businessPresencePersistence 
	 * @param documentType il documentType di riferimento (con BusinessPresencePersistence popolato)
	 */
	public DocumentType getDocumentType(DocumentType documentType) throws Throwable{
		return (DocumentType) fillBusinessClassByPK(documentType);
	}
	
	public abstract Vector<? extends DocumentType> getAllType();
}
