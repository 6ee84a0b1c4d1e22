package org.dalreza.server.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.sql.rowset.CachedRowSet;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBStreamable;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.business.DBUdtWrapper;
import org.dalreza.common.business.UserDefinedTypeWrapper;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.paging.DataStreamer;
import org.dalreza.common.reflection.AnnotationUtils;
import org.dalreza.common.type.Timestamp;
import org.dalreza.server.db.sqlbuilder.InsertUpdateBuilder;
import org.dalreza.server.db.sqlbuilder.SQLGenerator;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;
import org.dalreza.server.db.sqlbuilder.SqlFromObjectTreeBuilder;
import org.dalreza.server.db.sqlbuilder.SqlWhereCondition;
import org.dalreza.server.process.RefBusinessObjectValidator;

/**
 * Classe base per l'accesso a celle funzioni  di utility 
 * che tutte le chiasse che vogliono accedere ad un database
 * dovranno estendere.
 * Fornisce alcuni metodi tipici delle CRUD Operation    
 *
 */
public abstract class DataAccess {
	
	/**
	 * Connessione verso un database
	 */
	protected Connection connection = null;
	
	private DataAccessInstantiator dataAccessInstantiator = null;
	
	protected static Hashtable<String,Class<?>> typeMap = null;
	
	
	static {
		typeMap = new Hashtable<String, Class<?>>();
		typeMap.put("VARCHAR", String.class);
	}
	
	/**
	 * Reads streamed data; the base implementation returns null
	 * 
	 * @param DataStreamer streamer : data stream  handler for input
	 * @param String type : the type of data to read
	 * @return DataStreamer : data streamer handler with information  
	 */
	public DataStreamer readStreamedData(DataStreamer streamer,String type)    {
		return null;	
	}
	
	
	
	
	/**
	 * Utility method for execute a select query on database
	 * 
	 * @param CachedRowSet csr : the cached row set that contains query
	 * @return result : the result of query
	 * @throws SQLException
	 */
	protected ResultSet executeQuery(CachedRowSet csr) throws SQLException {
		ResultSet result = null;
		synchronized (this) {
			csr.execute(getConnection());
		}
		result = csr;
		return result;
	}

	
	/**
	 * Validates the given business object with an instance of the named
	 * RefBusinessObjectValidator class; does nothing if either argument is null
	 * 
	 * @param businessObject : the business object to validate
	 * @param className : the name of the validator class
	 * @throws RefException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public void validateBusinessObject(BusinessObject businessObject,String className) throws RefException,InstantiationException,IllegalAccessException,ClassNotFoundException  {
		RefBusinessObjectValidator validator = null;
		if (className == null || businessObject == null) return ;
		validator = (RefBusinessObjectValidator) Class.forName(className).newInstance();
		validator.validateBusinessObject(businessObject);
	}
	
	/**
	 * Metodo di utilit˜ per la generazione di un cursore partendo da una 
	 * PreparedStatement 
	 *  
	 * @param ps : la  PreparedStatement per cui e' necessario generare il cursore 
	 * @param businessObjectClass : la classe del cursore da generare
	 * @param tableAlias : l'alias della tabella relativo alla PreparedStatement
	 * @return DataAccessCursor<?> : il cursore di accesso ai dati
	 * @throws Throwable
	 */
	protected DataAccessCursor<?> createCursorFromPreparedStatement(
			PreparedStatement ps, 
			Class<?> businessObjectClass, String tableAlias) throws Throwable {
		DataAccessCursor<?> result = null;
		
		result = new DataAccessCursor<>(businessObjectClass, this, ps, tableAlias);
		
		return result;
		
	}
	
	
	/**
	 * Metodo di utilitˆ per la generazione di una PreparedStatement partendo da un 
	 * SQLGenerator
	 * @param sqlGenerator : l'SQLGenerator per cui Ë necessario generare la relativa PreparedStatement
	 * @return PreparedStatement : la  PreparedStatement generate
	 * @throws SQLException
	 * @see DataAccessCursor<?> createCursorFromPreparedStatement(PreparedStatement, Class<?>, String) 
	 */
	protected PreparedStatement getPreparedStatementForSQLBuilder(SQLGenerator sqlGenerator) throws SQLException {
		return getPreparedStatementForSQLCommand(sqlGenerator.toString());
	}
	
	
	protected PreparedStatement getPreparedStatementForSQLCommand(String SQLCommand) throws SQLException {
		PreparedStatement result = null;
		synchronized (this) {
			result = getConnection().prepareStatement(SQLCommand);
		}
		return result;
	}
	
	/**
	 * Metod utility per generare una PreparedStatement da un insertUpdateBuilde
	 * @param insertUpdateBuilder
	 * @return
	 */
	protected PreparedStatement getPreparedStatementForInputUpdateBuilder(
			InsertUpdateBuilder insertUpdateBuilder) throws SQLException {
		PreparedStatement ps = getPreparedStatementForSQLCommand(insertUpdateBuilder.toString());
		insertUpdateBuilder.fillPreparedStatement(ps);
		return ps;
	}
	
	protected PreparedStatement getPreparedStatementForSqlFromObjectTreeBuilder(SqlFromObjectTreeBuilder objectTreeBuilder) throws SQLException {
		PreparedStatement ps = getPreparedStatementForSQLCommand(objectTreeBuilder.toString());
		objectTreeBuilder.fillPreparedStatemen(ps);
		return ps;
	}
	
	/**
	 * Metodo utility per eseguire un insert/update e chiudere la PreparedStatement
	 * @return il numero di righe elaborate
	 */
	protected int executeInsertUpdateAndClose(PreparedStatement ps)  throws SQLException{
		int result = 0;
		try {
			result = ps.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps!= null) ps.close();
		}
		return result;
	}

	/**
	 * Utility method for execute a select query on database and return result
	 * in Vector<?> object
	 * 
	 * @param select : the query string 
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return Vector<?> : the vector of result object
	 * @throws Throwable
	 * 
	 * N.B: level relation class value is set to default (1)
	 * 
	 * @see  executeQueryPreparedStatementAndClose 
	 */	
	protected Vector<?> executeQueryAndClose(String select,
			Class<?> businessObjectClass, 
			String tableAlias,
			DataAccessRelationLoader relationLoader,
			boolean onlyDefaultFiled) throws Throwable{
		Vector<?> result = null;
		PreparedStatement ps = getPreparedStatementForSQLCommand(select);
		result =  executeQueryPreparedStatementAndClose(ps, businessObjectClass, tableAlias, relationLoader,onlyDefaultFiled);
		return result;
	}
	
	/**
	 * Utility method for execute a select query on database and return
	 * a single result object
	 * 
	 * @param select : the query string 
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return Object : the result object (used Object class for  Method ret  execute query)
	 * @throws Throwable
	 * 
	 * N.B: level relation class value is set to default (1)
	 * 
	 * @see  executeQuerySingleResultPreparedStatementAndClose 
	 */	
	
	protected Object executeQuerySingleResultAndClose(String select,
			Class<?> businessObjectClass, 
			String tableAlias,
			DataAccessRelationLoader relationLoader,
			boolean onlyDefaultFiled) throws Throwable{
		Object result = null;
		PreparedStatement ps = getPreparedStatementForSQLCommand(select);
		result =  executeQuerySingleResultPreparedStatementAndClose(ps, businessObjectClass, tableAlias, relationLoader,onlyDefaultFiled);
		return result;
	}
	
	
	
	/**
	 * Utility method for execute a preparedStatement on database and return result
	 * in Vector<?> object and set to 1 the given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return Vector<?> : the vector of result object
	 * @throws Throwable
	 * 
	 * N.B: level relation class value is set to default (1)
	 * 
	 * @see  executeQueryPreparedStatementAndClose 
	 */	
	protected Vector<?> executeQueryPreparedStatement(PreparedStatement ps,
			Class<?> businessObjectClass, String tableAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled) throws Throwable{
		return executeQueryPreparedStatement(ps, businessObjectClass, tableAlias, relationLoader,onlyDefaultFiled,1);
	}
	
	
	
	/**
	 * Utility method for execute a preparedStatement on database and return result
	 * in Vector<?> object and set to the given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @param level : the level of recursion on fill referred complex object
	 * @return Vector<?> : the vector of result object
	 * @throws Throwable
	 * 
	 * @see fillBusinessClass
	 */	
	protected Vector<?> executeQueryPreparedStatement(PreparedStatement ps,
			Class<?> businessObjectClass, String tableAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled,int level) throws Throwable{
		Vector<?> result = null;
		ResultSet rs = null;
		Object singleResult = null;
		boolean loadRelationClass = (relationLoader == null);
		Vector<Object> resultVec = new Vector<Object>();
		try {
			rs = ps.executeQuery();
			while (rs.next()) {
				singleResult = fillBusinessClass(rs, businessObjectClass.newInstance(), businessObjectClass,tableAlias,loadRelationClass,onlyDefaultFiled,level);
				if (!loadRelationClass) {
					relationLoader.getRelationData(singleResult,rs);
				}
				resultVec.addElement(singleResult);
			}
			result = resultVec;
		}
		catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) rs.close();
		}
		return result;
	}
	

	
	/**
	 * Utility method for execute a select query on database and return result
	 * a Vector<?> object and set to 1  the given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return Vector<?> : the vector of result object
	 * @throws Throwable
	 * 
	 * @see  executeQueryPreparedStatementAndClose 
	 */	
	protected Vector<?> executeQueryPreparedStatementAndClose(PreparedStatement ps,
			Class<?> businessObjectClass,
			String tableAlias,
			DataAccessRelationLoader relationLoader,
			boolean onlyDefaultFiled) throws Throwable{
		return executeQueryPreparedStatementAndClose(ps, businessObjectClass, tableAlias, relationLoader,onlyDefaultFiled, 1);
	}
	
	/**
	 * Utility method for execute a select query on database and return result
	 * a Vector<?> object and set to the given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @param level : the level of recursion on fill referred complex object
	 * @return Vector<?> : the vector of result object
	 * @throws Throwable
	 * 
	 * @see  executeQueryPreparedStatementAndClose 
	 */	
	protected Vector<?> executeQueryPreparedStatementAndClose(PreparedStatement ps,
			Class<?> businessObjectClass,String tableAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled,int level) throws Throwable{
		Vector<?> resultVec = new Vector<Object>();
		try {
			resultVec = executeQueryPreparedStatement(ps, businessObjectClass, tableAlias, relationLoader,onlyDefaultFiled, level);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) ps.close();
		}
		return resultVec;
	}	
	
	/**
	 * Utility method for execute a count  query on database and return
	 * the value of the given column of the first row
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param columnPosition : the result column position from 1
	 * @return the count value, 0 if no row is found
	 * @throws Exception
	 * 
	 */	
	protected int executeCountFromPreparedStatementAndClose(PreparedStatement ps,int columnPosition) throws Exception {
		ResultSet rs = null;
		int result = 0;
		try {
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(columnPosition);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			this.closeResultSet(rs);
			this.closePreparedStatement(ps);
		}
		return result;
	}

	/**
	 * Utility method for execute a select query on database and return result
	 * in an Object object
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return Object : the result of query 
	 * @throws Throwable
	 * 
	 * N.B: level relation class value is set to default (1)
	 *
	 * @see  executeQuerySingleResultPreparedStatementAndClose
	 */	
	protected Object executeQuerySingleResultPreparedStatement(PreparedStatement ps,
			Class<?> businessObjectClass, String taleAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled) throws Throwable{
		return executeQuerySingleResultPreparedStatement(ps, businessObjectClass, taleAlias, relationLoader,onlyDefaultFiled,1);
	}
	
	/**
	 * Utility method for execute a select query on database and return result
	 * in an Object object and set to given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @param level : the level of recursion on fill referred complex object
	 * @return Object : the result of query 
	 * @throws Throwable
	 * 
	 * @see  executeQuerySingleResultPreparedStatementAndClose
	 */	
	protected Object executeQuerySingleResultPreparedStatement(PreparedStatement ps,
			Class<?> businessObjectClass, String taleAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled,int level) throws Throwable{
		ResultSet rs = null;
		Object singleResult = null;
		boolean loadRelationClass = (relationLoader == null);
		try {
			rs = ps.executeQuery();
			if (rs.next()) {
				singleResult = fillBusinessClass(rs, businessObjectClass.newInstance(), businessObjectClass,taleAlias,loadRelationClass,onlyDefaultFiled,level);
				if (!loadRelationClass) {
					relationLoader.getRelationData(singleResult,rs);
				}
			}
		}
		catch (SQLException  e) {
			throw e; 
		} finally {
			if (rs != null) rs.close();
		}
		return singleResult;		
	}
	
	/**
	 * Utility method for execute a select query on database and return result
	 * in an Object object
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @return the result of query  
	 * @throws Throwable
	 * 
	 * N.B: level relation class value is set to default (1)
	 * 
	 * @see  executeQuerySingleResultPreparedStatementAndClose 
	 */	
	
	protected Object executeQuerySingleResultPreparedStatementAndClose(PreparedStatement ps,
			Class<?> businessObjectClass,String taleAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled ) throws Throwable{
		return executeQuerySingleResultPreparedStatementAndClose(ps, businessObjectClass, taleAlias, relationLoader,onlyDefaultFiled, 1);
	}
	
	/**
	 * Utility method for execute a select query on database and return result
	 * in an Object object and set to given level class fill recursion
	 * 
	 * @param PreparedStatement ps : the prepeared statement for querying data  
	 * @param businessObjectClass : the Class used for rappresentation of data
	 * @param tableAlias: the table alias for build the right join name for sql query
	 * @param relationLoader : the  DataAccessRelationLoader object implementation.If it is null  
	 *                            'all object' defined as complex is build and fill with data  
	 * @param onlyDefaultFiled : if true, only the fields whose DBColumn is marked as default are filled
	 * @param level : the level of recursion on fill referred complex object
	 * @return the result of query  
	 * @throws Throwable
	 * 
	 * 
	 */	
	
	protected Object executeQuerySingleResultPreparedStatementAndClose(PreparedStatement ps,
			Class<?> businessObjectClass,String taleAlias,DataAccessRelationLoader relationLoader,boolean onlyDefaultFiled,int level) throws Throwable{
		Object singleResult = null;
		try {
			singleResult = executeQuerySingleResultPreparedStatement(ps, businessObjectClass, taleAlias, relationLoader,onlyDefaultFiled,level);
		} catch (SQLException e) {
			throw e; 
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		return singleResult;
	}
	
	/**
	*Utility method for closing a PreparedStatement.
	*An SQLException raised while closing is printed and not rethrown.
	* 
	*@param PreparedStatement to close...
	*/
	public void closePreparedStatement(PreparedStatement ps) {
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	*Utility method for closing a ResultSet.
	*An SQLException raised while closing is printed and not rethrown.
	* 
	*@param ResultSet to close...
	*/
	public void closeResultSet(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	*Utility method for closing a CallableStatement.
	*An SQLException raised while closing is printed and not rethrown.
	* 
	*@param CallableStatement to close...
	*/
	public void closeCallableSet(CallableStatement cs) {
		try {
			if (cs != null)
				cs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Utility method for auto fill the given object from a result set data
	 * the inheritance of given class is considered until BusinessObject is reached
	 * 
	 * @param rs - the Result set with data
	 * @param businessObjectToFill -  the Object to fill
	 * @param targetClass - the target class to inspect
	 * @param tableAlias - the table alias if is used (NULL otherwise) 
	 * @param onlyDefaultFiled - if true, only the fields whose DBColumn is marked as default are filled
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws SQLException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	protected Object fillBusinessClass(
			ResultSet rs, 
			Object businessObjectToFill, 
			Class<?> targetClass, 
			String tableAlias,
			boolean loadRelation,
			boolean onlyDefaultFiled,
			int level) throws IllegalArgumentException, IllegalAccessException, SQLException, SecurityException, NoSuchMethodException, InvocationTargetException, InstantiationException, IOException, ClassNotFoundException {
		
		int columnRSIndex = 0;
		DBColumn fieldDBColumn = null;
		Object fieldVale = null;
		Class<?> fieldType = null;
		
		// return recursive on the following root of tree when meet the BusinessObject
		if (targetClass == null)  return businessObjectToFill;
		if (targetClass.equals(BusinessObject.class)) return businessObjectToFill;
		
		// recursive call foe fill the hightes level from Object Class
		fillBusinessClass(rs, businessObjectToFill, targetClass.getSuperclass(),tableAlias,loadRelation,onlyDefaultFiled,level);
		
		// get the calssField for the target class 
		Field[] classField = targetClass.getDeclaredFields();
		DBTable dbTable = targetClass.getAnnotation(DBTable.class);
		
		//Cerco se √® stato definito un customFieldMapper nella classe
		RefCustomSqlFieldMapper customMapper = null;
		try {
			customMapper = (RefCustomSqlFieldMapper) (( dbTable!= null && !dbTable.customFieldMapper().equals("") ) ? Class.forName(dbTable.customFieldMapper()).newInstance(): null );
		} catch (ClassNotFoundException e) {}
		
		for (int idx = 0; idx < classField.length; idx++) {
			int pkIndex = 0;
			fieldVale = null;
			fieldDBColumn = classField[idx].getAnnotation(DBColumn.class);
			if (fieldDBColumn!= null && (fieldDBColumn.isDefault() || !onlyDefaultFiled)) {
				columnRSIndex = getColumnIndex(rs, getColNameWithAlias(fieldDBColumn.name(), tableAlias));
				if (columnRSIndex > 0 || fieldDBColumn.isComplex()){
					
					// se ho tovato una colonna in risultset 
					if (fieldDBColumn.isComplex()) {
						// se il campo è complesso allora si eseguie il carico di tutto l'oggetto riferito tramite il DBRealtionClass associato
						//se il livello è zero allora non verr√† caricato l'oggetto complesso
						if (level < 1 )   continue;
						
						DBRelationClass relationInformation = classField[idx].getAnnotation(DBRelationClass.class);
						if (relationInformation == null) continue;
						
						String relationClassName = null;
						Field listField = classField[idx];
						boolean multipleRelation = listField.getType().equals(Vector.class);
						if (multipleRelation) {
							//If the field represent a list in this case Vector<T> get the T class
							Type gtype = listField.getGenericType();
							if (gtype instanceof ParameterizedType) {
								ParameterizedType ptype = (ParameterizedType) gtype;
								Type [] targs = ptype.getActualTypeArguments();
								for (int j = 0; j < targs.length; j++) {
									relationClassName = targs[j].toString();
									relationClassName = relationClassName.substring(relationClassName.indexOf("class ")+6);
								}
							} else {
								System.out.println("getGenericType is not a ParameterizedType!");
							}
						} else {
							relationClassName = listField.getType().getName();
						}
						
						String[] foreignKeyArray = relationInformation.foreignKey();
						String[] primaryKeyArray = relationInformation.primaryKey();
						
						if (relationClassName == null || foreignKeyArray ==null) continue;
						
						Class<?> relationClass = Class.forName(relationClassName);
						DBTable relationalTable = relationClass.getAnnotation(DBTable.class);
						if (relationalTable == null) continue;
						
						Hashtable<String, Object> pksValue = new Hashtable<String, Object>();
						pkIndex = 0;
						for (String foreignKey : foreignKeyArray) {
							if (getColumnIndex(rs, getColNameWithAlias(foreignKey, tableAlias)) > 0 ) {
								// fill data only if data is found in result set
								if (rs.getString(foreignKey) != null) {
									if (primaryKeyArray.length > 0) {
										pksValue.put(primaryKeyArray[pkIndex++], rs.getObject(foreignKey)); 
									} else {
										pksValue.put(foreignKey,rs.getObject(foreignKey));
									}
								}
							}
						}
						if (pksValue.size() != foreignKeyArray.length)  continue;
						String tableName = relationalTable.readOnlyName().equals("") ? relationalTable.name() : relationalTable.readOnlyName();
						fieldVale = loadRelationClass(relationClass,
								(relationalTable.schema().equals("") ? tableName : String.format("%s.%s",relationalTable.schema(), tableName)),
								pksValue,
								multipleRelation,
								level - 1);
						
					} else {
						//Applica se presente il customMapper inerente alla colonna della tabella
						if (customMapper != null){
							fieldVale = customMapper.customResultSetFieldConversion( rs, classField[idx].getName(), getColNameWithAlias(fieldDBColumn.name(), tableAlias) );
						}
						//Se il valore restituito √® null tento la normale gestione dei tipi
						if (fieldVale == null){
							fieldType = classField[idx].getType();
							fieldVale =  getFiledByClassValueAndName(rs,getColNameWithAlias(fieldDBColumn.name(), tableAlias),fieldType);
						}
					}
					
					if (fieldVale != null) {
						classField[idx].setAccessible(true);
						classField[idx].set(businessObjectToFill, fieldVale);
						classField[idx].setAccessible(false);
					}
				}
			}
		}
		return businessObjectToFill;
	}
	
	/**
	 * this implementation of insert/update method considered the nature 
	 * of class passed as parameter:
	 * Business Class annotation:
	 *   @DBTable(name="TABLE_NAME")
	 * Business field associated with table column
	 *   @DBColumn(name="REL_COL")
	 *   @DBRelationClass
	 *   @DBPrimaryKey
	 *   
	 * the business class is scannered for finding the  class field that is associated with
	 * table column.
	 * The first time is used the Class getDeclaredFields for read in sequential mode
	 * the field of class
	 * The value of field is collected and memorized inside a hashtable for primary keys
	 * or for other field. 
	 * The null field are stored in a separate hashTable
	 * 
	 * If the class has a primary key and each of its fields has a value given by the caller the mode is Update
	 * else INSERT (a key drawn from a sequence or generated by the database)
	 * 
	 * @param businessClass object that must be persisted
	 * @return TRUE = OK operation successfully  
	 * @throws RefException
	 */
	public boolean saveBusinessClass(Object businessClass) throws RefException {
		
		int rowProcessed = 0;
		int primaryKeyFound = 0;
		int primaryKeyGiven = 0;
		boolean update = false;
		Field[] classFields = null;
		Field pkAutoInc = null;
		
		PreparedStatement ps = null;
		ResultSet grs = null;
		DBPrimaryKey pkAnnotation = null;
		DBColumn columnAnnotation = null;
		DBRelationClass relationAnnotation = null;
		StringBuilder saveSQL = new StringBuilder();
		
		
		Hashtable<String,Object> primaryKeyHash = new Hashtable<String, Object>();
		Hashtable<String,Object> columnHash = new Hashtable<String, Object>();
		Hashtable<String,Class<?>> nullColumnHash = new Hashtable<String, Class<?>>();
		
		// check if the DBTable anotation has setted
		DBTable dbTableAnnotation = businessClass.getClass().getAnnotation(DBTable.class);
		if (dbTableAnnotation == null) return false;
		
		// collect run time field class -> don't use superclass Super.getClass().getDeclaredFields()
		classFields = businessClass.getClass().getDeclaredFields();
		if (classFields == null) return false;
		
		// scan field of the business class object
		try {
			for (Field currentField : classFields) {
				
				// find the annotation
				columnAnnotation = currentField.getAnnotation(DBColumn.class);
				relationAnnotation = currentField.getAnnotation(DBRelationClass.class);
				pkAnnotation = currentField.getAnnotation(DBPrimaryKey.class);
				
				currentField.setAccessible(true);
				
				if (pkAnnotation != null) {
					// if field has primary key annotation 
					primaryKeyFound++;
					if(currentField.get(businessClass) != null) {
						// the update is true and primary key added on hashtable
						update = true;
						primaryKeyGiven++;
						primaryKeyHash.put(columnAnnotation.name(), currentField.get(businessClass));
					} else {
						if (!pkAnnotation.orclSequence().equals("")) {
							update = false;
							Object newSeqVal = getSeqNextVal(pkAnnotation.orclSequence());
							primaryKeyHash.put(columnAnnotation.name(), newSeqVal);
							currentField.set(businessClass, newSeqVal);
						} else if (pkAnnotation.autoIncrement()) { 
							update = false;
							pkAutoInc = currentField;
						}
					}
				} else if (columnAnnotation != null) {
					// the current field is associated with a table column
					if (columnAnnotation.isComplex()) {
						if (relationAnnotation!= null && !relationAnnotation.foreignKey().equals("") && currentField.get(businessClass) != null) {
							String[] value = (relationAnnotation.primaryKey().length > 0? relationAnnotation.primaryKey(): relationAnnotation.foreignKey());  
							columnHash.putAll(getPrimaryKeyValue(relationAnnotation.foreignKey(), value, currentField.get(businessClass)));
						}
					} else {
						if (currentField.get(businessClass) != null) {
							columnHash.put(columnAnnotation.name(), currentField.get(businessClass));
						} else {
							nullColumnHash.put(columnAnnotation.name(), currentField.getType());
						}
					}
				} else {
					// the field with DBTable not has column associated see next field 
					update = false;
				}
			}
		} catch (IllegalArgumentException e) {
			throw new RefException(e.getMessage(),1, "DataAccess::saveBusinessClass");
		} catch (IllegalAccessException e) {
			throw new RefException(e.getMessage(),2, "DataAccess::saveBusinessClass");
		} catch (SQLException e) {
			throw new RefException(e.getMessage(),3, "DataAccess::saveBusinessClass");
		}
		
		// try to write on database
		try {
			update = primaryKeyGiven > 0 && primaryKeyFound == primaryKeyGiven;
			if (update) {
				saveSQL.append("update ");
			} else {
				saveSQL.append("insert into ");
			}
			saveSQL.append(dbTableAnnotation.name());
			if (update) {
				// UPDATE
				saveSQL.append(" set ");
				Enumeration<String> column = columnHash.keys();
				while (column.hasMoreElements()) {
					saveSQL.append(column.nextElement());
					saveSQL.append("=?");
					saveSQL.append(",");
				}
				column = nullColumnHash.keys();
				while (column.hasMoreElements()) {
					saveSQL.append(column.nextElement());
					saveSQL.append("=?");
					saveSQL.append(",");
				}
				if (columnHash.size() > 0 || nullColumnHash.size() > 0) saveSQL.setLength(saveSQL.length()-1);
				saveSQL.append(" where ");
				Enumeration<String> pkColumn = primaryKeyHash.keys();
				while (pkColumn.hasMoreElements()) {
					saveSQL.append(pkColumn.nextElement());
					saveSQL.append("=?");
					saveSQL.append(" AND ");
				}
				if (primaryKeyHash.size() > 0) saveSQL.setLength(saveSQL.length() - 5);
				
				// call update
				int filedNum = 1;
				ps = getPreparedStatementForSQLCommand(saveSQL.toString());
				column = columnHash.keys();
				while (column.hasMoreElements()) {
					ps.setObject(filedNum++, columnHash.get(column.nextElement()));	
				}
				column = nullColumnHash.keys();
				while (column.hasMoreElements()) {
					ps.setNull(filedNum++, getSQLTypeFromJavaClasstype(nullColumnHash.get(column.nextElement())));	
				}
				pkColumn = primaryKeyHash.keys();
				while (pkColumn.hasMoreElements()) {
					ps.setObject(filedNum++, primaryKeyHash.get(pkColumn.nextElement()));
				}
				rowProcessed = ps.executeUpdate();
			} else {
				// INSERT with possible key generated
				int filedNum = 0;
				// insert on column present
				saveSQL.append(" (");
				Enumeration<String> column = columnHash.keys();
				while (column.hasMoreElements()) {
					filedNum++;
					saveSQL.append(column.nextElement());
					saveSQL.append(",");
				}
				if (columnHash.size() > 0 && primaryKeyHash.size() == 0) saveSQL.setLength(saveSQL.length()-1);
				// insert on primaryKey present
				Enumeration<String> pkColumn = primaryKeyHash.keys();
				while (pkColumn.hasMoreElements()) {
					filedNum++;
					saveSQL.append(pkColumn.nextElement());
					saveSQL.append(",");
				}
				if (primaryKeyHash.size() > 0) saveSQL.setLength(saveSQL.length() - 1);
				saveSQL.append(") values (");
				// generate value
				while (filedNum-- > 0) {
					saveSQL.append("?,");
				}
				saveSQL.setLength(saveSQL.length()-1);
				saveSQL.append(")");
				
				// call update
				filedNum = 1;
				ps = (pkAutoInc == null) ? getPreparedStatementForSQLCommand(saveSQL.toString())
						: getConnection().prepareStatement(saveSQL.toString(), new String[] { pkAutoInc.getAnnotation(DBColumn.class).name() });
				column = columnHash.keys();
				while (column.hasMoreElements()) {
					ps.setObject(filedNum++, columnHash.get(column.nextElement()));	
				}
				pkColumn = primaryKeyHash.keys();
				while (pkColumn.hasMoreElements()) {
					ps.setObject(filedNum++, primaryKeyHash.get(pkColumn.nextElement()));
				}
				rowProcessed = ps.executeUpdate();
				
				if (rowProcessed == 1 && pkAutoInc != null) {
					grs = ps.getGeneratedKeys();
					if (grs.next()) {
						pkAutoInc.setAccessible(true);
						pkAutoInc.set(businessClass, getFiledByClassValueAndName(grs, 1, pkAutoInc.getType()));
					}
				}
			}
		} catch (SQLException e) {
			throw new RefException(e.getMessage(),4, "DataAccess::saveBusinessClass");
		} catch (IllegalArgumentException e) {
			throw new RefException(e.getMessage(),5, "DataAccess::saveBusinessClass");
		} catch (IllegalAccessException e) {
			throw new RefException(e.getMessage(),6, "DataAccess::saveBusinessClass");
		} catch (IOException e) {
			throw new RefException(e.getMessage(),7, "DataAccess::saveBusinessClass");
		} finally {
			if (grs != null) {
				try {
					grs.close();
				} catch (SQLException e) {
					throw new RefException(e.getMessage(),8, "DataAccess::saveBusinessClass");
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					throw new RefException(e.getMessage(),9, "DataAccess::saveBusinessClass");
				}
			}
		}
		if (rowProcessed == 1) return true;
		return false;
	}
	
	/**
	 * Get a hashtable with pair  TargetFieldKey->Value
	 * 
	 * @param foreignKey : the all or part of the field of key on the targetBusinessClass or target table 
	 *  (depends by other parameter)
	 * @param primaryKey : the primary key of the class annotated with @DBTable
	 * @param businessClass : the business class
	 * @return : the hashtable with pairs TargetField. value
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private Hashtable<String, Object> getPrimaryKeyValue(
			String[] foreignKey, 
			String[] primaryKey, 
			Object businessClass) throws IllegalArgumentException, IllegalAccessException {
		if (primaryKey == null) return null;
		DBColumn columnAnnotation = null;
		Hashtable<String, Object> pkKeyValueHash = new Hashtable<String, Object>();
		
		Field[] classFields = businessClass.getClass().getDeclaredFields();
		for (Field currentFiled : classFields) {
			if (pkKeyValueHash.size() == primaryKey.length) break;
			columnAnnotation = currentFiled.getAnnotation(DBColumn.class);
			if (columnAnnotation  != null) {
				currentFiled.setAccessible(true);
				for (int idx = 0; idx < primaryKey.length; idx++) {
					if(columnAnnotation.name().equals(primaryKey[idx])) pkKeyValueHash.put(foreignKey[idx], currentFiled .get(businessClass));
				}
			}
		}
		return pkKeyValueHash;
	}
	
	/**
	 * Get a hashtable with pair  TableColumn->Value of the object passed as input
	 * N.B: consider only the PK
	 * @param businessObject : the business object
	 * @return Hashtable<String, Object>: the hashTable with the pairs TableColumn.value
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * 
	 */
	protected Hashtable<String, Object> getPrimaryKeyValue(
			Object businessObject) throws IllegalArgumentException, IllegalAccessException {
	
		DBColumn columnAnnotation = null;
		DBPrimaryKey pkColumnAnnotation = null;
		Hashtable<String, Object> pkKeyValueHash = new Hashtable<String, Object>();
		Field[] classFields = businessObject.getClass().getDeclaredFields();
		for (Field currentFiled : classFields) {
			columnAnnotation = currentFiled.getAnnotation(DBColumn.class);
			pkColumnAnnotation = currentFiled.getAnnotation(DBPrimaryKey.class);
			if (columnAnnotation  != null && pkColumnAnnotation != null) {
				currentFiled.setAccessible(true);
				pkKeyValueHash.put(columnAnnotation.name(), currentFiled.get(businessObject));
			}			
		}
		return pkKeyValueHash;
	}
	
	/**
	 * Utility method for creting a condition sql like for the given business class
	 * 
	 * @param alias : the alias name of table, without the trailing . (null for none)
	 * @param businessObject : the business obect 
	 * @param keyValue : the vector where the primary key values are added in condition order
	 * @return String : the condition sql string like
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * 
	 * ex: getSqlColValueForBusinessObjectPK("Customer",businessObject,keyValue) => String return Customer.codCustomer=?
	 */
	protected String getSqlColValueForBusinessObjectPK(String alias,Object businessObject,Vector<Object> keyValue) throws IllegalArgumentException, IllegalAccessException {
		StringBuilder sb = new StringBuilder();
		Hashtable<String, Object> pkValue = getPrimaryKeyValue(businessObject);
		Enumeration<String> keys = pkValue.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (alias != null) {
				sb.append(alias).append(".");
			}
			sb.append(key);
			sb.append("=?");
			keyValue.add(pkValue.get(key));
			if (keys.hasMoreElements()) sb.append(" AND ");
		}
		return sb.toString();
	}
	
	
	/**
	 * Utility method for get the table name from a business Object
	 * @param businessObject ex : new Customer()
	 * @return String
	 */
	protected String getTableName(Object businessObject) {
		return getTableName(businessObject.getClass());
	}
	
	/**
	 * Utility method for get the table name from DBTable annotation
	 * @param DBTable annotated also @DBTable for the "name" field
	 * @return String : the tablename, null if the class is not annotated
	 */
	protected String getTableName(Class<?> businessClass) {
		String tableName = null;
		DBTable tableAnnotation = businessClass.getAnnotation(DBTable.class);
		if (tableAnnotation != null) {
			tableName = tableAnnotation.name();
		}
		return tableName;
	}
	
	
	
	/**
	 * Utility method for load a relation class for execution recursion
	 *   
	 * @param relationClass
	 * @param tableName
	 * @param pksValue
	 * @param multipleRelation
	 * @param level  
	 * @return Object
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private Object loadRelationClass(
			Class<?> relationClass, 
			String tableName, 
			Hashtable<String, Object> pksValue, 
			boolean multipleRelation,
			int level) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, SQLException, IOException, ClassNotFoundException {
		String key = null;
		Object result = null;
		boolean moreElement = false;
		PreparedStatement relationalPS = null;
		ResultSet rs = null;
		
		StringBuffer relationalSQL = new StringBuffer("select * from ");
		relationalSQL.append(tableName);
		relationalSQL.append(" WHERE ");
		Enumeration<String> keysEnum =  pksValue.keys();
		Vector<Object> orderedValues = new Vector<Object>();
		do
		{
			relationalSQL.append(key = keysEnum.nextElement());
			relationalSQL.append(" = ");
			relationalSQL.append("?");
			orderedValues.add(pksValue.get(key));
			if(moreElement = keysEnum.hasMoreElements()) 
				relationalSQL.append(" AND ");
		}while(moreElement);
		try {
			relationalPS = getPreparedStatementForSQLCommand(relationalSQL.toString());
			for (int idx = 1; idx <= orderedValues.size(); idx++) {
				relationalPS.setObject(idx, orderedValues.elementAt(idx-1));
			}
			rs = relationalPS.executeQuery();
			if (!multipleRelation) {
				if (rs.next())
					result = fillBusinessClass(rs, relationClass.newInstance(), relationClass,null ,false,true,level);
			} else {
				result = new Vector<Object>();
				while (rs.next()) {
					((Vector)result).add(fillBusinessClass(rs, relationClass.newInstance(), relationClass,null ,false,true,level));
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) rs.close();
			if (relationalPS != null)  relationalPS.close();
		}
		return result;	
	}
	

	/**
	 * Utility method for get the blob by the given filed
	 * @param field field with the annotation DBStreamable
	 * @param businessClass businessClass where the field is present
	 * @return Blob ; the blob result
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 */
	protected Blob getBlobByFiled(Field field, Object businessClass) throws  IllegalArgumentException, IllegalAccessException, SQLException {
		ResultSet rs = null;
		Blob resultBlob = null;
		PreparedStatement ps = null;
		StringBuilder sb = new StringBuilder();
		Vector<Object> keyValue = new Vector<Object>();
		if (!businessClass.getClass().isAnnotationPresent(DBTable.class)) return null;
		String tableName = businessClass.getClass().getAnnotation(DBTable.class).name();
		sb.append("select ");
		sb.append(field.getAnnotation(DBStreamable.class).name());
		sb.append(" from ");
		sb.append(tableName);
		sb.append(" where ");
		sb.append(getSqlColValueForBusinessObjectPK(null, businessClass, keyValue));
		sb.append(" for update nowait ");
		try {
			ps = getPreparedStatementForSQLCommand(sb.toString());
			setPreparedStatementValue(ps, keyValue,1);
			rs = ps.executeQuery();
			if (rs.next()) resultBlob = rs.getBlob(field.getAnnotation(DBStreamable.class).name());
		} catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return resultBlob;
	}


	/**
	 * Utility method for fill by the given PK presend in the class passed 
	 * 
	 * @param Object the businessObject with the PK to use fill 
	 * @return Object the businessObject filled
	 * 
	 * @throws Throwable
	 */
	protected Object fillBusinessClassByPK(Object businessClass) throws Throwable {
		if (businessClass == null)	return null;
		PreparedStatement ps = null;
		StringBuilder sb = new StringBuilder();
		Vector<Object> keyValue = new Vector<Object>();
		DBTable tableAnnotation = businessClass.getClass().getAnnotation(DBTable.class);
		Field[] pkField = AnnotationUtils.getInstance().getFieldForAnnotation(DBPrimaryKey.class, businessClass); 
		if (tableAnnotation == null || pkField == null || pkField.length == 0) return null;
		sb.append("select * from ");
		sb.append(tableAnnotation.name());
		sb.append(" where ");
		sb.append(getSqlColValueForBusinessObjectPK(null, businessClass, keyValue));
		ps = getPreparedStatementForSQLCommand(sb.toString());
		setPreparedStatementValue(ps, keyValue,1);
		return executeQuerySingleResultPreparedStatementAndClose(ps, businessClass.getClass(), null, null, false); 
	}

	/**
	 * Loads all the business objects stored in the table mapped by the given class
	 * 
	 * @param businessClass : the targetClass to scan
	 * @return Vector<?> : the collection of filled object, null if the class is not annotated with DBTable
	 * @throws SQLException
	 * @throws Throwable
	 */
	protected Vector<?> getAllBusinessTypeForClass(Class<?> businessClass) throws SQLException, Throwable {
		DBTable tableAnnotation = businessClass.getAnnotation(DBTable.class);
		if (tableAnnotation == null ) return null;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(tableAnnotation.name());
		return  executeQueryPreparedStatementAndClose(getPreparedStatementForSQLCommand(sb.toString()), businessClass, null, null, false);
	}
	
	protected Method makeSetFieldName(Class<?> businessClass,String fieldName,Class<?> paramClass) throws SecurityException, NoSuchMethodException  { 
		return businessClass.getMethod(new StringBuilder("set")
							.append(fieldName.substring(0,1).toUpperCase())
							.append(fieldName.substring(1,fieldName.length()).toLowerCase()).toString(),
							paramClass);
	}
	
	protected Method makeGetFieldName(Class<?> businessClass,String fieldName,Class<?> paramClass) throws SecurityException, NoSuchMethodException  { 
		return businessClass.getMethod(new StringBuilder("get")
							.append(fieldName.substring(0,1).toUpperCase())
							.append(fieldName.substring(1,fieldName.length()).toLowerCase()).toString(),
							paramClass);
	}
	
	/**
	 * Utility method to set the Prepared Statement value
	 * from given vector starting at the given index
	 * 
	 * @param ps - the prepeared statement where set a value
	 * @param value - the vector containing the value for fill the pres
	 * @param startIndex - the start index of the set value 
	 * @throws SQLException
	 */
	protected void setPreparedStatementValue(PreparedStatement ps,Vector<Object> value,int startIndex) throws SQLException {
		int idx = startIndex;
		for (Object object : value) {
			ps.setObject(idx++, object);
		}
	}
	
	/**
	 * Reads the value of the named column converting it to the given field type
	 *   
	 * @param rs Resultset
	 * @param colName
	 * @param type
	 * @return the return value of field identified by colName
	 * @throws SQLException
	 * @throws IOException
	 */
	private Object getFiledByClassValueAndName(ResultSet rs, String colName, Class<?> type) throws SQLException, IOException {
		return getFiledByClassValueAndName(rs, getColumnIndex(rs, colName), type);
	}
	
	/**
	 * Reads the value of the column at the given index converting it to the given field type
	 *   
	 * @param rs Resultset
	 * @param idx the column index
	 * @param type
	 * @return the return value of field identified by idx
	 * @throws SQLException
	 * @throws IOException
	 */
	private Object getFiledByClassValueAndName(ResultSet rs, int idx, Class<?> type) throws SQLException, IOException {
		Object returnValue = null; 
		
		if (type == java.lang.String.class ) {
			returnValue = rs.getString(idx);
		} else if (type == int.class || type == java.lang.Integer.class ) {
			returnValue = rs.getInt(idx);
		} else if (type == long.class || type == java.lang.Long.class) {
			returnValue = rs.getLong(idx);
		} else if (type == Date.class) {
			returnValue = rs.getDate(idx);
		} else if (type == Timestamp.class) {
			
			if (rs.getTimestamp(idx)!= null) returnValue = new Timestamp(rs.getTimestamp(idx).getTime());
		} else if (type == double.class || type == java.lang.Double.class) {
			returnValue = rs.getDouble(idx);
		} else if (type ==  byte[].class) {
			Blob blob = rs.getBlob(idx);
			if (blob != null) {
				InputStream is = blob.getBinaryStream();
				if (is != null) {
					returnValue = is.readAllBytes();
					is.close();
				}
			}
		} else if (type == byte.class || type == java.lang.Byte.class) {
			returnValue = rs.getByte(idx);
		} else if (type == boolean.class || type == java.lang.Boolean.class) {
			returnValue = rs.getBoolean(idx);
		} else if (type.isArray()) {
			ARRAY array = ((OracleResultSet)rs).getARRAY(idx);
			if (array != null) {
				DBUdtWrapper udtw = type.getComponentType().getAnnotation(DBUdtWrapper.class);
				if (udtw != null) {
					Map<String, Class<?>> map = null;
					synchronized (this) {
						map = connection.getTypeMap();	
					}
					try {
						UserDefinedTypeWrapper<?> wrapper = (UserDefinedTypeWrapper<?>) (Class.forName(udtw.wrapperClass())).newInstance();
						map.put(wrapper.getSQLTypeName(), wrapper.getClass());
						Object[] elements =  (Object[]) array.getArray(map);
						if (elements.length > 0) {
							BusinessObject[] result = (BusinessObject[]) Array.newInstance(type.getComponentType(), elements.length);
							for (int i = 0; i < elements.length; i++) {
								UserDefinedTypeWrapper<?> element = (UserDefinedTypeWrapper<?>) elements[i];
								result[i] = (BusinessObject)element.getBusinessObject();
							}
							returnValue = result;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					returnValue = array.getArray();
				}
			} else {
				returnValue = null;
			}
		} else if (BusinessObject.class.isAssignableFrom(type)) {
			 
			DBUdtWrapper udtw = type.getAnnotation(DBUdtWrapper.class);
			if (udtw != null) {
				Map<String, Class<?>> map = null;
				synchronized (this) {
					map =  connection.getTypeMap();	
				}
				try {
					UserDefinedTypeWrapper<?> wrapper = (UserDefinedTypeWrapper<?>) (Class.forName(udtw.wrapperClass())).newInstance();
					map.put(wrapper.getSQLTypeName(), wrapper.getClass());
					UserDefinedTypeWrapper<?> udtValue = (UserDefinedTypeWrapper<?>) ((OracleResultSet)rs).getObject(idx, map);
					returnValue = udtValue.getBusinessObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				returnValue = ((OracleResultSet)rs).getObject(idx);
			}
		}
		
		if (rs.wasNull()) returnValue = null;
		return returnValue;
	}
	
	protected int getSQLTypeFromJavaClasstype(Class<?> type) throws RefException {
		int returnValue = 0;
		
		if (type == java.lang.String.class ) {
			returnValue = java.sql.Types.VARCHAR;
		} else if (type == int.class || type == java.lang.Integer.class ) {
			returnValue = java.sql.Types.NUMERIC;
		}else if (type == long.class || type == java.lang.Long.class) {
			returnValue = java.sql.Types.NUMERIC;
		} else if (type == Date.class) {
			returnValue = java.sql.Types.DATE;
		} else if (type == Timestamp.class ) {
			returnValue = java.sql.Types.TIMESTAMP;
		} else if (type == double.class || type == java.lang.Double.class) {
			returnValue = java.sql.Types.NUMERIC;
		} else if (type ==  byte[].class) {
			returnValue = java.sql.Types.BLOB;
		} else if (type == byte.class) {
			returnValue = java.sql.Types.VARCHAR;		
		} else if (type == boolean.class || type == java.lang.Boolean.class) {
			returnValue = java.sql.Types.VARCHAR;
		}
		return returnValue;
	}
		
	/**
	 * Utility method for get the column index from a RS
	 * If the colum is not found return -1
	 * @param rs
	 * @param column
	 * @return the column index in RS
	 */
	protected int getColumnIndex(ResultSet rs, String column) {
		try {
			if (column == null || column.trim().equals("")) return -1;
			return rs.findColumn(column);
		} catch (SQLException e) {
			return -1;
		}
	}
	
	
	
	
	/**
	 * Releases the resources of the data access; the base implementation does nothing
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
	}
				
			
	
	/**
	 * Utility method for get a Data Access Object
	 * @param name - is db dscription of the DA
	 * @return DataAccess the instance associated with the name
	 * @throws RefException
	 */
	protected DataAccess getDataAccessInstance(String name) throws RefException {
		return getDataAccessInstantiator().getDataAccessInstance(name);
	}
	

	/**
	 * Utility method for get a Data Access Object
	 * @param classDescription - the class of the DA
	 * @return DataAccess the DA associated.
	 * @throws RefException
	 */
	@SuppressWarnings("unchecked")
	protected DataAccess getDataAccessInstance(Class<? extends DataAccess> classDescription)  throws RefException {
		return getDataAccessInstantiator().getDataAccessInstance(classDescription);
	}
	
	/**
	 * Il metodo restituisce il numero di carateri ammessi per la proprietŠ di un campo
	 * identificato tramite il relativo field name di una classe
	 * 
	 *  
	 * @param objectClass  - La classe per cui si Š richiesto il valore
	 * @param fieldName    - Il nome del campo purc˜ definito all'interno della classe e "marcato" come @DBColumn
	 * @return - il numero di caratteri ammessi
	 * 
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public int getDBColumnFieldClassLengthByName(Class<?> objectClass, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
		Field field = objectClass.getDeclaredField(fieldName);
		if(field == null)
		{
			return 0;
		}
		DBColumn column = field.getAnnotation(DBColumn.class);
		return column.maxDimension();
	}

	
	/**
	 * Il Metodo restituisce il value di un campo identificato tramite il suo filed name
	 * @param targetObject  - l'oggetto da cui prelevare il campo
	 * @param fieldName    - il nome del campo
	 * @return - ritorna il value del campo se Š stato possibile reflectararlo, null altrimenti
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public Object getFieldClassValueByName(Object targetObject, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
		Field field = targetObject.getClass().getDeclaredField(fieldName);
		if(field == null){
			return null;
		}
		field.setAccessible(true);
		return field.get(targetObject);
	}

	/**
	 * Il metodo restituisce il type class di un field
	 * 
	 * @param fieldName - field di cui ricavare il type class
	 * @param objectClass - classe nella quale cercare il field
	 * @return - il type class del campo se trovato, null altrimenti
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public Class<?> getFieldClassType(String fieldName, Class<?> objectClass) throws SecurityException, NoSuchFieldException, InstantiationException, IllegalAccessException
	{
		Class<?> resultTypeClass = null;
		Field namedField = objectClass.getDeclaredField(fieldName);
		if(namedField != null)
		{
			resultTypeClass = namedField.getType();
		}
		return resultTypeClass;
	}
	
	/**
	 * Utilit˜ method per l'ottenimento del nextval di una sequenze orcle
	 * @param sequence - il nome della sequenza
	 * @return int - il valore della sequenze
	 * @throws SQLException
	 */
	public int getSeqNextVal(String sequence) throws SQLException {
		int result = 0;
		String select = new StringBuilder("select ").append(sequence).append(".nextval from dual").toString();
		Statement s = null;
		ResultSet rs = null;
		try {
			synchronized (this) {
				s = getConnection().createStatement();
			}
			rs = s.executeQuery(select);
			while (rs.next()) result = rs.getInt(1);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) rs.close();
			if (s != null) s.close();
		}
		return result;
	}
	
	
	/**
	 * Utilit˜ per ottenere il timestamp definito a livello di database nel
	 * formato DD-Mon-RR HH24:MI:SS.FF
	 * @return String - il timestamp corrente del database
	 * @throws SQLException
	 */
	public String getDBCurrentTimestampAsString() throws SQLException {
		String result = null;
		String select = "select to_char(current_timestamp, 'DD-Mon-RR HH24:MI:SS.FF') from dual";
		Statement s = null;
		ResultSet rs = null;
		try {
			synchronized (this) {
				s = getConnection().createStatement();	
			}
			rs = s.executeQuery(select);
			while (rs.next()) result = rs.getString(1);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) rs.close();
			if (s != null) s.close();
		}
		return result;
	}
	
	protected String getIdInString(int[] id) {
		StringBuffer result = new StringBuffer();
		for (int idx = 0; idx < id.length; idx++) {
			result.append(id[idx]);
			if (idx < id.length-1) result.append(",");
		}
		return result.toString();
	}
	
	protected String getIdInString(Vector<Integer> idList) {
		StringBuffer result = new StringBuffer();
		Iterator<Integer> iter = idList.iterator();
		while (iter.hasNext()) {
			result.append(iter.next());
			if (iter.hasNext()) result.append(",");
		}
		return result.toString();
	}
	
	protected String getColNameWithAlias(String colName, String alias) {
		return alias != null? new StringBuilder(alias).append(".").append(colName).toString(): colName;
	}
	
	
	protected String getStringSearchCondition(String alias,String dbField,String value) {
		return new StringBuilder("UPPER(")
					.append(getColNameWithAlias(dbField,alias))
					.append(")")
			    .append(" like UPPER('%")
			    .append(correctStringForSQL(value))
			    .append("%') ")
				.toString();
	}
	
	
	// doubles every single quote so the value can be used inside an SQL string literal
	protected String correctStringForSQL(String sql)
	{
		int index = -1;
		int lastIndex = 0;
		int searchFrom = 0;
		StringBuffer sb = new StringBuffer();
		while((index = sql.indexOf("'", searchFrom)) > -1)
		{
			sb.append(sql.substring(lastIndex, index));
			sb.append("'");
			lastIndex = index;
			searchFrom = index + 1;
		}
		sb.append(sql.substring(lastIndex, sql.length()));
		return sb.toString();
	}
	
	
	/**
	 * Il metodo Š funzionale per generare un contanire di
	 * classi per i metodi che manipolano delle classi
	 * @param classToAdd
	 * @return
	 */
	protected Class<?>[] collectClassInArray(Class<?> ... classToAdd) {
		return classToAdd;
	}
	
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		synchronized (this) {
			this.connection = connection;
		}
	}
	
	public void setDataAccessInstantiator(DataAccessInstantiator dataAccessInstantiator) {
		this.dataAccessInstantiator = dataAccessInstantiator;
	}

	public DataAccessInstantiator getDataAccessInstantiator() {
		return dataAccessInstantiator;
	}

	
	public Clob getClob(String tableName, String tableColumn, SqlWhereCondition whereCondition, Object ... psValues) throws SQLException {
		int i =1;
		Clob result = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			SqlBuilder clobSelect = new SqlBuilder();
			clobSelect.addTable(tableName);
			clobSelect.addTableColumnToSelect(tableName, tableColumn);
			clobSelect.addCondition(whereCondition);
			clobSelect.addFooter("FOR UPDATE");
			ps = getPreparedStatementForSQLCommand(clobSelect.toString());
			for (Object value : psValues) {
				ps.setObject(i++, value);	
			}
			rs = ps.executeQuery();
			if (rs.next()) result = rs.getClob(1);
		} catch (SQLException e) {
			// a database error yields the clob read so far (usually null)
			return result;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
		return result;
	}
	
	public void writeInputStreamToCLOB(Clob clob,InputStream fileInputStream) throws SQLException, IOException {
		char[] characterBuffer = new char[128000];
		int readed = 0;
		Writer  writer = clob.setCharacterStream(1L);
		Reader reader = new InputStreamReader(fileInputStream);
		while ( (readed = reader.read(characterBuffer)) > 0) {
			writer.write(characterBuffer,0,readed);
		}
		writer.flush();
	}
	
	
	/**
	 * Reads a parameter of the USERENV database context
	 * 
	 * @param key : the USERENV parameter name
	 * @return the parameter value, null if no row is returned
	 * @throws Throwable 
	 */
	public String getDbUserEnv(String key) throws Throwable {
		PreparedStatement ps = null;
		String result = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT SYS_CONTEXT('USERENV', ? ) FROM DUAL";
			ps = getConnection().prepareStatement(sql);
			ps.setString(1, key);
			rs = ps.executeQuery();
			if (rs.next()) result = rs.getString(1);
		} catch (Throwable e) {
			throw e;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
		return result;
	}
}
