/*
 * Pairs a business class with the field names to select from its table; SQLFactory turns each pair
 * into "table.field" strings using the class's DBTable name.
 */
package org.dalreza.server.db.sqlbuilder;

import java.util.Arrays;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;

/**
 * 
 * Definisce Le colonne di una tabella associata a una classe da selezionare
 * 
 */
public class ColumnToSelectForClass {
	
	private Class<? extends BusinessObject> classToSelect = null;
	private Vector<String> filedToSelect = new Vector<String>();
	
	
	public ColumnToSelectForClass(Class<? extends BusinessObject> classToSelect, String... field){
		this.classToSelect = classToSelect;
		// Copies the varargs into the vector; with no names the list stays empty.
		this.filedToSelect.addAll(Arrays.asList(field));
	}
	
	public void setClassToSelect(Class<? extends BusinessObject> classToSelect) {
		this.classToSelect = classToSelect;
	}
	
	public Class<? extends BusinessObject> getClassToSelect() {
		return classToSelect;
	}
	
	/**
	 * Returns the live vector, so callers can add names to it.
	 */
	public Vector<String> getFiledToSelect() {
		return filedToSelect;
	}
	
	

}
