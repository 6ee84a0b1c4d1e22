package org.dalreza.server.document.process;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.UUID;

import org.dalreza.common.business.document.Document;
import org.dalreza.common.business.document.DocumentStreamer;
import org.dalreza.server.document.dataaccess.DocumentDA;
import org.dalreza.server.process.RefProcess;

/**
 * Classe base che si occupa della gestione del trasferimento online di documenti
 * tra il server e il client.
 */
public abstract class ProcessManageDocument extends RefProcess{
	
	private static final long serialVersionUID = -6512552343499194823L;
	/**
	 * Dimensione preferenziale dei chunk in trasferimento.
	 */
	final static int UPLOAD_DOWNLOAD_CHUNK_DIMENSION=256000;
	/**
	 * Transient, so open transfers are not serialized with the process. Hashtable synchronizes
	 * each single call, not a sequence of calls.
	 */
	transient Hashtable<String,DocumentUDDescription> transfertDescription =new Hashtable<String,DocumentUDDescription>();
	
	public ProcessManageDocument() {
		super();
	}
	
	/**
	 * Inizio di un upload di un documento. 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public abstract DocumentStreamer initDocumentUpload(Document newDocument) throws IllegalArgumentException, IllegalAccessException, SQLException;

	/**
	 * Inizio di un upload di un documento. 
	 * Genera il DocumentUDDescription nella tabella di trasferimento e ritorna il {@link DocumentStreamer} pronto
	 * per il client.
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public DocumentStreamer initDocumentUpload(Document newDocument,Field field,DocumentDA da) throws IllegalArgumentException, IllegalAccessException, SQLException{

		// The random UUID is the only handle the client receives. Every later chunk and close call
		// finds the description through it.
		String uuploadUUID=UUID.randomUUID().toString();
		DocumentStreamer documentStreamer=new DocumentStreamer();
		DocumentUDDescription uploadDescription=da.getDocumentUDDescriptionForUpload(newDocument, field);
		uploadDescription.setUpload(true);
		uploadDescription.setReferDocument(newDocument);
		// imposta la dimensione del chunk
		documentStreamer.setChunkLenght(UPLOAD_DOWNLOAD_CHUNK_DIMENSION);
		// imposto l' uuid di transfert
		documentStreamer.setUuidTransfertKey(uuploadUUID);
		// metto nelle tabella
		transfertDescription .put(uuploadUUID, uploadDescription);
		return documentStreamer;
	}
	
	public void closeDocumentUpload(DocumentStreamer ds) throws IOException {
		// The entry is removed before close, so it leaves the table even if close throws. An
		// unknown key gives null and a NullPointerException.
		DocumentUDDescription uploadDescription=transfertDescription .remove(ds.getUuidTransfertKey());
		uploadDescription.getUploadStream().close();
	}
	
	public abstract DocumentStreamer initDocumentDownload(Document newDocument) throws IllegalArgumentException, IllegalAccessException, SQLException;

	/**
	 * Inizio di un download di un {@link Document}. 
	 * Genera il DocumentUDDescription nella tabella di trasferimento e ritorna il {@link DocumentStreamer} pronto
	 * per il client.
	 * Per gestione segue lo stesso schema di upload
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public DocumentStreamer initDocumentDownload(Document newDocument,Field field,DocumentDA da) throws IllegalArgumentException, IllegalAccessException, SQLException{

		String downloadUUID=UUID.randomUUID().toString();
		DocumentStreamer documentStreamer=new DocumentStreamer();
		DocumentUDDescription downloadDescription=da.getDocumentUDDescriptionForDownload(newDocument, field);
		downloadDescription.setUpload(false);
		downloadDescription.setReferDocument(newDocument);
		// imposta la dimensione del buffer
		documentStreamer.setChunkLenght(UPLOAD_DOWNLOAD_CHUNK_DIMENSION);
		// imposto l' uuid di transfert
		documentStreamer.setUuidTransfertKey(downloadUUID);
		// metto nelle tabella
		transfertDescription .put(downloadUUID, downloadDescription);
		return documentStreamer;
	}
	
	public void closeDocumentDownload(DocumentStreamer ds) throws IOException {
		DocumentUDDescription downloadDescription=transfertDescription .remove(ds.getUuidTransfertKey());
		downloadDescription.getDownloadStream().close();
	}
	
	/**
	 * Trasferisce una porzione di documento sul server o sul client.
	 * Utilizza nell operazione di trasferimento, il contenuto del {@link DocumentStreamer} ds
	 */
	public DocumentStreamer transferChunk(DocumentStreamer ds) throws IOException {
		// The key must come from an init call, and its transfer must not be closed yet. Otherwise
		// get returns null and isUpload throws NullPointerException.
		DocumentUDDescription udDescription=transfertDescription.get(ds.getUuidTransfertKey());
		if (udDescription.isUpload()) {
			udDescription.getUploadStream().write(ds.getChunk(),0,ds.getChunkLenght());
			// The total is the size declared by the client with each chunk. Reaching it closes the
			// stream and removes the entry, so a further chunk with the same key fails.
			udDescription.setDocumentSize(ds.getDimension());
			udDescription.addTransferedSize(ds.getChunkLenght());
			// verifica se le dimensioni sono uguali a quelle del documento
			if (udDescription.isCompleted()) {
				//chiudi esplicitamente lo stream a trasferimento completato
				this.closeDocumentUpload(ds);
			}
			// Clears the chunk so the returned streamer does not carry the uploaded bytes back to
			// the client.
			ds.setChunkLenght(0);
			ds.setChunk(null);
		}
		else {
			// A new buffer is used on each call because it is handed to the streamer.
			byte[] downloadBuffer=new byte[UPLOAD_DOWNLOAD_CHUNK_DIMENSION];
			int byteReaded=udDescription.getDownloadStream().readNBytes(downloadBuffer,0,UPLOAD_DOWNLOAD_CHUNK_DIMENSION);
			ds.setDimension(udDescription.getDocumentSize());
			ds.setChunk(downloadBuffer);
			ds.setChunkLenght(byteReaded);
			// The buffer is filled up to the end of the data, so a short chunk is the last one: a
			// 600000-byte blob gives 256000, 256000 and 88000, and the third read closes the stream.
			// An exact multiple of 256000 ends on the next call, with a chunk of 0 bytes.
			ds.setLastChunk(byteReaded<UPLOAD_DOWNLOAD_CHUNK_DIMENSION);
			if (ds.isLastChunk()) {
				//chiudi esplicitamente lo stream, ovvero quando ho raggiunto EOF
				this.closeDocumentDownload(ds);
			}
		}
		return ds;
	}
}
