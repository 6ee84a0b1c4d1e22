/*
 * Builds INSERT or UPDATE statements from column/value pairs and binds them to a
 * PreparedStatement. The pairs are either added directly or read by reflection from the
 * DBColumn-annotated fields of a business object. Values live in columnValueHash, and columns to
 * be set to NULL, with their SQL type, live in columnNullableType. compile renders the value
 * columns first and the null columns after them, and fillPreparedStatement binds parameters in
 * that same order, so both hashtables must stay unchanged between the two calls. A String value
 * starting with "$" is written into the SQL without its prefix instead of as a "?", unless its
 * column was added as bound.
 */
package org.dalreza.server.db.sqlbuilder;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.business.DBUdtWrapper;
import org.dalreza.common.business.UserDefinedTypeWrapper;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.type.Timestamp;

/**
 * 
 * Creazione di statement per INSERT e UPDATE
 * 
 */
@SuppressWarnings("deprecation")
public class InsertUpdateBuilder extends SqlBuilder {
	
	//Le modalita' della classe INSERT
	public static final int MODE_INSERT = 0;
	//Le modalita' della classe UPDATE
	public static final int MODE_UPDATE = 1;
	
	
	/**
	 * Any value other than MODE_INSERT or MODE_UPDATE gives compile no header and no column list.
	 */
	private int mode = MODE_INSERT;
	
	/**
	 * Keys are upper-cased column names; values are never null, because addColumnAndValue ignores
	 * null.
	 */
	private final Hashtable<String, Object> columnValueHash = new Hashtable<String, Object>();
	/**
	 * Maps a column name to the java.sql.Types code passed to setNull. Keys are stored as given to
	 * addNullColumnAndType, while filling from a business class upper-cases them.
	 */
	private final Hashtable<String, Integer> columnNullableType = new Hashtable<String, Integer>();
	//Colonne valorizzate dalla classe business: sempre come parametro, anche con prefisso "$"
	private final java.util.Set<String> boundColumns = new java.util.HashSet<String>();
	
	//Connessione
	private Connection connection = null;
	
	public InsertUpdateBuilder() {
		super();
		setMode(MODE_INSERT);
	}
	
	
	public InsertUpdateBuilder(int mode) {
		super();
		setMode(mode);
	}


	/**
	 * Riempono l'oggetto a partire da una classe business
	 * 
	 * @param bo
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws SQLException 
	 */
	public void fillWithBusinessClass(BusinessObject bo) throws IllegalArgumentException, IllegalAccessException, SQLException{
		// A null object adds nothing. The class must carry DBTable, because its name becomes the
		// table, and only the first table is used by compile.
		if(bo == null)
			return;
		
		DBTable tableAnnotation = bo.getClass().getAnnotation(DBTable.class);
		
		//Determino la tabella
		addTable(tableAnnotation.name());
		//Determino i campi
		addColumnAndValueFromBusinessClass(bo);
	}
	
	/**
	 * Restituisce uno statement pronto per la sintassi
	 * 
	 * @return
	 * @throws SQLException
	 * @throws Throwable
	 */
	public PreparedStatement getPreparedStatement(Connection dbConnection) throws SQLException, Throwable{
		PreparedStatement ps = null;
		
		// Rejected before compiling, so no SQL is built for a null or closed connection.
		if(dbConnection == null || dbConnection.isClosed())
			throw new RefException("Database Connection null or closed", Integer.valueOf(0), "InsertUpdateBuilder:getPreparedStatement");
		
		// compile and fillPreparedStatement both enumerate the same hashtables, so nothing may be
		// added between them or the "?" positions and the bound values would no longer line up.
		ps = dbConnection.prepareStatement(compile());
		
		fillPreparedStatement(ps);
		
		return ps;
	}
	
	/**
	 * Aggiunge un nome di colonna e valore 
	 * 
	 * @param columnName
	 * @param columnValue
	 */
	public void addColumnAndValue(String columnName, Object columnValue){
		// Null names or null values are ignored silently; to write NULL, use addNullColumnAndType.
		if(columnName==null || columnValue == null)
			return;
		columnValue = this.manageUDTConversion(columnValue);
		// Upper-casing makes a repeated name, in any case, replace the earlier value.
		this.columnValueHash.put(columnName.toUpperCase(), columnValue);
		// Clearing the bound mark means a later plain add of ("ID", "$SYSDATE") renders SYSDATE
		// inline even if ID had been bound before.
		this.boundColumns.remove(columnName.toUpperCase());
	}

	/**
	 * Aggiunge un nome di colonna e un valore di dato, passato sempre come parametro (anche con prefisso "$")
	 * 
	 * @param columnName
	 * @param columnValue
	 */
	public void addColumnAndBoundValue(String columnName, Object columnValue){
		addColumnAndValue(columnName, columnValue);
		// The mark is set after the add because addColumnAndValue clears it.
		if(columnName!=null && columnValue != null)
			this.boundColumns.add(columnName.toUpperCase());
	}
	
	/**
	 * Aggiunge un nome colonna vuoto
	 * 
	 * @param columnName
	 * @param sqlType
	 */
	public void addNullColumnAndType(String columnName, Integer sqlType){
		if(columnName==null || sqlType == null)
			return;
		// The key is kept exactly as given, not upper-cased.
		this.getColumnNullableType().put(columnName, sqlType);
	}
	
	/**
	 * Aggiunge una lista di colonne e valori dalla classe bussines passata
	 * 
	 * @param bo
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws SQLException 
	 */
	public void addColumnAndValueFromBusinessClass(BusinessObject bo) throws IllegalArgumentException, IllegalAccessException, SQLException{
		if(bo == null)
			return;
		
		Object filedvalue = null;
		// Only fields declared on the object's own class are read; inherited fields are not.
		Field[] fields = bo.getClass().getDeclaredFields();
		
		for (Field field : fields) {
			DBColumn columnAnnotation = field.getAnnotation(DBColumn.class);
			// Virtual and complex columns never take part in INSERT or UPDATE.
			if(columnAnnotation==null || columnAnnotation.isVirtualColumn() || columnAnnotation.isComplex())
				continue;
			
			//Abilito l'accesso al campo
			field.setAccessible(true);
			
			//Leggo il valore del campo
			filedvalue = field.get(bo);
			// A column already set by hand keeps its value. A non-null field value goes in as a
			// bound parameter, so data that starts with "$" is never inlined into the SQL.
			if(filedvalue != null && this.getColumnValueHash().get(columnAnnotation.name().toUpperCase())==null){
				filedvalue = manageUDTConversion(filedvalue);	
				addColumnAndBoundValue(columnAnnotation.name(), filedvalue);
			}else if(this.getColumnValueHash().get(columnAnnotation.name().toUpperCase())==null && !columnAnnotation.isOmittableIntoInser()){
				addNullColumnAndType(columnAnnotation.name().toUpperCase(), getSQLTypeFromJavaClasstype(field.getType()));
			}
		}
	}


	/**
	 *  Gestisce la possibilita di scrivere sul DB attraverso UDT wrapped
	 *  
	 * @param filedvalue
	 */
	@SuppressWarnings({ "rawtypes"})
	protected Object manageUDTConversion(Object filedvalue) {
		// Handles arrays whose element class carries DBUdtWrapper; other arrays, such as byte[],
		// fall through unchanged.
		if(filedvalue.getClass().isArray()){
			DBUdtWrapper udtw = filedvalue.getClass().getComponentType().getAnnotation(DBUdtWrapper.class);
			if(udtw!=null){
				try {
					Object[] elements = (Object[]) filedvalue;
					Object[] res = new Object[elements.length];
					for (int i = 0; i < elements.length; i++) {
						// A fresh wrapper from the annotation's wrapperClass is made for each
						// element.
						UserDefinedTypeWrapper wrap =   (UserDefinedTypeWrapper) Class.forName(udtw.wrapperClass()).newInstance();
						wrap.setBusinessObject(elements[i]);
						res[i]=wrap;
					}
					// Builds an Oracle ARRAY of the annotated array type and needs setConnection
					// to have been called first. Any failure is printed and the original value is
					// returned unchanged.
					ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor( udtw.arrayTypeName() , getConnection() );
					ARRAY sqlArray = new ARRAY( arrayDescriptor , getConnection() , res );
					filedvalue = sqlArray;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}else{
			// A single object is wrapped only if its own class carries DBUdtWrapper; failures
			// leave the value as it was.
			DBUdtWrapper udtw = filedvalue.getClass().getAnnotation(DBUdtWrapper.class);
			if(udtw!=null){
				try {
					UserDefinedTypeWrapper wrap =   (UserDefinedTypeWrapper) Class.forName(udtw.wrapperClass()).newInstance();
					wrap.setBusinessObject(filedvalue);
					filedvalue = wrap;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		
		return filedvalue;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public Hashtable<String, Object> getColumnValueHash() {
		return columnValueHash;
	}

	public Hashtable<String, Integer> getColumnNullableType() {
		return columnNullableType;
	}

	/**
	 * Costruisce la sql string
	 */
	@SuppressWarnings("unchecked")
	public String compile() throws Throwable {
		StringBuilder stringBuffer = new StringBuilder();
		StringBuilder valueBuffer = new StringBuilder();
		// With no table, the result is an empty string.
		if(this.getTables().size()<1)
			return stringBuffer.toString();
		
		//Header
		switch (mode) {
		case MODE_INSERT:
			stringBuffer.append("insert into ");
			break;
		case MODE_UPDATE:
			stringBuffer.append("update ");
			break;
		default:
			break;
		}
		
		//Tabelle
		Enumeration<SqlTable> tables = this.getTables().elements();
		// Only the first table is used.
		SqlTable table = tables.nextElement();
		stringBuffer.append(table.getTableName());
		
		//Colonne valori
		if(this.getColumnValueHash().size()==0)
			return stringBuffer.toString();
		
		Enumeration<String> column = this.getColumnValueHash().keys();
		Enumeration<String> nullColumn = this.getColumnNullableType().keys();
		switch (mode) {
		case MODE_INSERT:
			stringBuffer.append("(");
			// Example: values A="x" and B="$SYSDATE" with null column C give "insert into T(A,B,C)
			// values (?,SYSDATE,?)", in the hashtables' enumeration order.
			if(this.getColumnValueHash().size()>0 && this.getColumnNullableType().size()>0){	
				this.makeInsertForColumnKey(column, stringBuffer, valueBuffer);
				this.makeInsertForColumnKey(nullColumn, stringBuffer, valueBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-1);
				valueBuffer.setLength(valueBuffer.length()-1);
			}else if(this.getColumnValueHash().size()>0){
				this.makeInsertForColumnKey(column, stringBuffer, valueBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-1);
				valueBuffer.setLength(valueBuffer.length()-1);
			}else{
				this.makeInsertForColumnKey(nullColumn, stringBuffer, valueBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-1);
				valueBuffer.setLength(valueBuffer.length()-1);
			}
			stringBuffer.append(") values (");
			stringBuffer.append(valueBuffer);//Appendo i "?"
			stringBuffer.append(")");
			break;
		case MODE_UPDATE:
			stringBuffer.append(" SET ");
			if(this.getColumnValueHash().size()>0 && this.getColumnNullableType().size()>0){	
				this.makeUpdateForColumnKey(column, stringBuffer);
				this.makeUpdateForColumnKey(nullColumn, stringBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-2);
			}else if(this.getColumnValueHash().size()>0){
				this.makeUpdateForColumnKey(column, stringBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-2);
			}else{
				this.makeUpdateForColumnKey(nullColumn, stringBuffer);
				//Tolgo l'ultima virgola
				stringBuffer.setLength(stringBuffer.length()-2);
			}
			this.makeUpdateForColumnKey(nullColumn, stringBuffer);
			// The WHERE part from SqlBuilder goes after the SET list.
			this.addTrailCondition(stringBuffer);
			break;	
		default:
			break;
		}
		
		return stringBuffer.toString();
	}
	
	
	/**
	 * Riempe PreparedStatement con le colonne e i valori
	 * 
	 * @param ps
	 * @return
	 * @throws SQLException 
	 */
	public Integer fillPreparedStatement(PreparedStatement ps) throws SQLException{
		// With no values, nothing is bound, not even the null columns, and null is returned.
		if(this.getColumnValueHash().size()==0)
			return null;
		
		Integer idx = 1;
		Enumeration<String> column = this.getColumnValueHash().keys();
		String key = null;
		while (column.hasMoreElements()) {
			key = column.nextElement();
			Object objValue = this.getColumnValueHash().get(key.toUpperCase());
			// Inlined "$" values have no "?" in the SQL, so they consume no index.
			if (objValue instanceof String && ((String)objValue).toString().startsWith("$") && !boundColumns.contains(key.toUpperCase())){	
				// Nessun parametro da aggiungere perche passato direttamente dentro la query
				continue;	
			}else if(objValue.getClass().equals(Date.class)){	
				//Data java.util
				ps.setDate(idx++, new java.sql.Date(((Date)objValue).getTime()));	
			}else if(objValue.getClass().equals(Timestamp.class)){	
				//Timestamp applicativo
				ps.setTimestamp(idx++, new java.sql.Timestamp(((Timestamp)objValue).getDate().getTime()));	
			}else if(objValue.getClass()==byte[].class){
			    // A byte array is sent as a binary stream covering its full length.
			    byte[] byteValue = (byte[])objValue;
				ps.setBinaryStream(idx++, new ByteArrayInputStream( byteValue , 0 , byteValue.length ));	
			}else{	
				//Tutti gli altri oggetti
				ps.setObject(idx++, this.getColumnValueHash().get(key.toUpperCase()));	
			}
		}
		
		// Null columns are bound after the value columns, matching the order compile wrote them
		// in.
		column = this.getColumnNullableType().keys();
		while (column.hasMoreElements()) {
			key = column.nextElement();
			Integer sqlType = this.getColumnNullableType().get(key);
			ps.setNull(idx++, sqlType);
		}
		
		// Returns one past the last index used; for example, two bound values plus one null column
		// give 4.
		return idx;
	}


	/**
	 * Aggiunge le colonne e i relativi valori ("?" o espressione con prefisso "$") per la INSERT
	 */
	private void makeInsertForColumnKey(Enumeration<String> column, StringBuilder columnPartBuilder, StringBuilder valuePartBuilder){
		String key = null;
		while (column.hasMoreElements()) {
			columnPartBuilder.append(key = column.nextElement());
			columnPartBuilder.append(",");
			Object value = this.getColumnValueHash().get(key.toUpperCase());
			if(  (value instanceof String && value.toString().startsWith("$") && !boundColumns.contains(key.toUpperCase())) ){
				valuePartBuilder.append(value.toString().substring(1));
			}else{
				valuePartBuilder.append("?");
			}
			valuePartBuilder.append(",");
		}
	}
	
	/**
	 * Aggiunge le assegnazioni colonna=valore per la UPDATE
	 */
	private void makeUpdateForColumnKey(Enumeration<String> column, StringBuilder columnPartBuilder){
		String key = null;
		while (column.hasMoreElements()) {
			columnPartBuilder.append(key = column.nextElement());
			Object value = this.getColumnValueHash().get(key.toUpperCase());
			// A "$" value becomes "column=expression, "; every other value becomes "column=?, ".
			if( (value instanceof String && value.toString().startsWith("$") && !boundColumns.contains(key.toUpperCase()))){
				columnPartBuilder.append(String.format("=%s, ",value.toString().substring(1)));
			}else{
				columnPartBuilder.append("=?, ");
			}
		}
	}

	
	/**
	 * Dato il tipo java restiotuisce il relativo SQL Type 
	 * 
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	private Integer getSQLTypeFromJavaClasstype(Class<?> type) throws SQLException {
		// Unmapped types give Types.NULL. int, long and double map to NUMERIC, while byte and
		// boolean map to VARCHAR.
		Integer returnValue = Types.NULL;
		if(type == String.class)
			returnValue = Types.VARCHAR;
		else if(type == int.class || type == Integer.class)
			returnValue = Types.NUMERIC;
		else if(type == long.class || type == Long.class)
			returnValue = Types.NUMERIC;
		else if(type == Date.class)
			returnValue = Types.DATE;
		else if(type == double.class || type == Double.class)
			returnValue = Types.NUMERIC;
		else if(type==byte[].class)
			returnValue = Types.BLOB;
		else if(type==byte.class)
			returnValue =Types.VARCHAR;	
		else if(type ==  boolean.class || type ==  Boolean.class)
			returnValue =Types.VARCHAR;

		return returnValue;
	}


	/**
	 * Only the UDT array conversion uses this connection; it must be set before array values are
	 * added.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}


	public Connection getConnection() {
		return connection;
	}	

}
