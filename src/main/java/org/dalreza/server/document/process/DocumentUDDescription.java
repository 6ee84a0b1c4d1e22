package org.dalreza.server.document.process;

import java.io.InputStream;
import java.io.OutputStream;

import org.dalreza.common.business.document.Document;

/**
 * Classe di servizio per la gestione del download/upload dei documenti 
 * (BLOB). Questa classe non dovrebbe essere utilizzata al di fuori del 
 * processo standard per l'uploadDocument/downloadDocument, ma solo all' 
 * interno dei metodi in quanto gli oggetti contenuti sono validi solo 
 * all' interno del metodo stesso. 
 * Gli oggetti OutputStream, InputStream contenuti sono richiesti attraverso
 * DocumentDA per agevolare l'astrazione attraverso la classe base. In questo modo
 * il processo genere dovrebbe saper gestire solo l'oggetto {@link DocumentUDDescription} 
 * delegando a {@link DocumentDA} la sua preparazione.
 */
public class DocumentUDDescription {
	private Document referDocument=null;// classe verso cui si crea la descrizione
	/**
	 * True when data flows from the client into the database. It selects which stream
	 * transferChunk uses.
	 */
	private boolean upload=false; //semaforo per richiesta da db oppure upload verso db
	private OutputStream uploadStream=null;	//stream di upload
	private InputStream downloadStream=null;// stream di download
	/**
	 * Kept separately from documentSize; neither value limits the other here.
	 */
	private long chunkSize=0; //grandezza chunk trasmessi (effettivi)
	private long documentSize=0; // dimensione totale del documento 
	private long transferedSize=0;//byte totali trasferiti fino all'iterazione corrente
	
	public DocumentUDDescription() {
		super();
		
	}

	/**
	 * @return Returns the referDocument.
	 */
	public Document getReferDocument() {
		return referDocument;
	}

	/**
	 * @param referDocument The referDocument to set.
	 */
	public void setReferDocument(Document referDocument) {
		this.referDocument = referDocument;
	}

	/**
	 * @return Returns the upload.
	 */
	public boolean isUpload() {
		return upload;
	}

	/**
	 * @param upload The upload to set.
	 */
	public void setUpload(boolean upload) {
		this.upload = upload;
	}

	/**
	 * @return Returns the uploadStream.
	 */
	public OutputStream getUploadStream() {
		return uploadStream;
	}

	/**
	 * @param uploadStream The uploadStream to set.
	 */
	public void setUploadStream(OutputStream uploadStream) {
		this.uploadStream = uploadStream;
	}

	/**
	 * @return Returns the downloadStream.
	 */
	public InputStream getDownloadStream() {
		return downloadStream;
	}

	/**
	 * @param downloadStream The downloadStream to set.
	 */
	public void setDownloadStream(InputStream downloadStream) {
		this.downloadStream = downloadStream;
	}

	/**
	 * @return Returns the chunkSize.
	 */
	public long getChunkSize() {
		return chunkSize;
	}

	/**
	 * @param chunkSize The chunkSize to set.
	 */
	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * @return Returns the documentSize.
	 */
	public long getDocumentSize() {
		return documentSize;
	}

	/**
	 * @param documentSize The documentSize to set.
	 */
	public void setDocumentSize(long documentSize) {
		this.documentSize = documentSize;
	}

	/**
	 * @return Returns the transferedSize.
	 */
	public long getTransferedSize() {
		return transferedSize;
	}

	/**
	 * @param transferedSize The transferedSize to set.
	 */
	public void setTransferedSize(long transferedSize) {
		this.transferedSize = transferedSize;
	}
	
	/**
	 * Adds to the running total. Callers pass the length of each chunk received, e.g. 256000 +
	 * 256000 + 88000 = 600000.
	 */
	public void addTransferedSize(long transferedSize) {
		this.transferedSize = this.transferedSize+transferedSize;
	}
	/**
	 * Verifica se il trsferimento è stato completato
	 * @return true se il trasferimento e' completato
	 */
	public boolean isCompleted() {
		// Requires exact equality: a total that overshoots documentSize never counts as complete.
		// A fresh description, with both values at 0, already reports completed.
		if (this.transferedSize==this.documentSize) {
			return true;
		}
		else {
			return false;
		}
	}
	
}
