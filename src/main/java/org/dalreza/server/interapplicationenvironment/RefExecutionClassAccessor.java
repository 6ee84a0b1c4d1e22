package org.dalreza.server.interapplicationenvironment;

/**
 * Questa interfaccia deve essere implementata per estendere il mapping
 * delle classi della REFServer.
 *
 * Un accessor puo' delegare ad un accessor padre le chiavi che non conosce.
 */
public interface RefExecutionClassAccessor {

	/**
	 * The parent resolves keys this accessor does not know. Null means there is no fallback.
	 */
	public void setExecutionClassAccessorParen(RefExecutionClassAccessor executionClassAccessorParent ) ;

	/**
	 * Returns null when no parent is set.
	 */
	public RefExecutionClassAccessor getExecutionClassAccessorParen() ;
	
	/**
	 * Restituisce il nome  completo della classe  definita secondo il nome
	 * della chiave di definizione.
	 *
	 * @param classKeyParent - Tipo del processo padre, se presente
	 * @param classKey - Chiave di definizione della classe
	 * @return nome completo della classe, oppure null
	 */
	public  String getClassFullName(String classKeyParent,String classKey);



	/**
	 * Restituisce il nome del metodo corrispondente al nome dato per l'azione .
	 *
	 * @param classKey - Nome dell'istanza del processo
	 * @param classAction - Nome del'azione
	 * @return nome del metodo, oppure null
	 */
	public String getClassMethodName(String classKey,String classAction);
}
