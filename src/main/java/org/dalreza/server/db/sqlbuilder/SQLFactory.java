package org.dalreza.server.db.sqlbuilder;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;

/**
 * 
 * Factory per le chimate al db
 * 
 */
public class SQLFactory {
	
	private static SQLFactory instance = null;
	
	private SQLFactory() {
	}

	/**
	 * Restituisce l'instance della fabbrica
	 *  
	 * @return
	 */
	synchronized public static SQLFactory getInstance(){
		if(instance==null)
			instance = new SQLFactory();
		return instance;
	}
	
	/**
	 * Crea il prepared statement per la chiamata al db
	 * 
	 * @param conn
	 * @param bo
	 * @param toSelect
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws SQLException
	 */
	public PreparedStatement makeSelectFromObject(Connection conn, Object bo, ColumnToSelectForClass...toSelect) throws IllegalArgumentException, IllegalAccessException, SQLException{
		int idx = 1;
		PreparedStatement result = null;
		Vector<String> flattnedTableColumnToSelect = null;
		
		DBTable tableDescription = bo.getClass().getAnnotation(DBTable.class);
		
		
		if(tableDescription != null && conn!=null){
			
			//Appiattisco le colonne da selezionare sulle tabelle
			flattnedTableColumnToSelect = new Vector<>();
			for (ColumnToSelectForClass  csc: toSelect) {
				for (String field : csc.getFiledToSelect()) {
					flattnedTableColumnToSelect.add(String.format("%s.%s", csc.getClassToSelect().getAnnotation(DBTable.class).name(),field));
				}
			}
			
			
			//Costruisco l'SQLBuilder parziale con le tabelle le colonne e i ? in corrispondenza dei valori
			PartialSQLBuilderWithQuestionPointValue joinPartialResult = createIntermediateJoinSQLBuilderFromClass(null, bo, null, null, flattnedTableColumnToSelect);
			
			result = conn.prepareStatement(joinPartialResult.getSqlBuilder().toString());
			
			//completo il PreparedStmt con i relativi valori
			for (Object questionMarkValue : joinPartialResult.getQuestionMarkValue()) {
				result.setObject(idx++, questionMarkValue);
			}
			
		}				
		
		return result;
	}
	
	/**
	 * Da la classe di partenza la esamina e restituisce un generatore sql parziale con 
	 * gli elementi da inizializzare contenuti all'iterno di un vettore
	 *
	 * @param partial
	 * @param bo
	 * @param relatinalParentFiled
	 * @param parentTableAlias
	 * @param toSelect 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private PartialSQLBuilderWithQuestionPointValue createIntermediateJoinSQLBuilderFromClass(PartialSQLBuilderWithQuestionPointValue partial, Object bo, Field relatinalParentFiled, String parentTableAlias, Vector<String> toSelect) throws IllegalArgumentException, IllegalAccessException{
		SqlTable sqlTable = null;
		String tableAliasName = null;
		DBColumn dbColumn = null;
		Object filedvalue = null;
		DBRelationClass relationInfo = null;
		String[] pk = null;
		String[] fk = null;
		PartialSQLBuilderWithQuestionPointValue result = (partial!=null)?partial:new PartialSQLBuilderWithQuestionPointValue();
		
		if(bo==null)
			return partial;
		
		/*
		 * Costruisco l'alias della tabella 
		 * Costruisco la relativa SqlTable 
		 * Assegno alla SqlTable l'alias
		 * Aggiungo alla query la relativa tabella 
		 */
		tableAliasName = String.format("TABLE_T%d",result.getSqlBuilder().getTables().size());
		sqlTable = result.getSqlBuilder().addTable((Class) bo.getClass());
		sqlTable.setAlias(tableAliasName);
		
		/*
		 * Se esiste il campo parentFiled aggiungo le condizioni PK=FK
		 * tra la tabella corrente (child) e quella del parent
		 */
		if(relatinalParentFiled != null){
			relationInfo = relatinalParentFiled.getAnnotation(DBRelationClass.class);
			if(relationInfo != null){
				pk = relationInfo.primaryKey();
				fk = relationInfo.foreignKey();
				if(pk.length == fk.length){
					for (int i = 0; i < fk.length; i++) {
						result.getSqlBuilder().addCondition(true, String.format("%s.%s=%s.%s", tableAliasName,pk[i],parentTableAlias,fk[i]));
					}
				}
			}
		}
		
		
		Field[] classField = bo.getClass().getDeclaredFields();
		for (Field field : classField) {
			dbColumn = field.getAnnotation(DBColumn.class);
			
			/*
			 * Se non e' DBColum allora di missed campo senno' processo
			 */
			if(dbColumn==null)
				continue;
			
			/*
			 * Acccedo al campo per leggere il valore
			 */
			field.setAccessible(true);
			filedvalue = field.get(bo);
			/*
			 * Le colonne richieste sono selezionate anche senza valore nell'esempio
			 */
			if(!dbColumn.isComplex() && toSelect.contains(String.format("%s.%s",sqlTable.getTableName(), dbColumn.name())))
				result.getSqlBuilder().addTableColumnToSelect(sqlTable.getTableName(),dbColumn.name());
			if(filedvalue==null)
				continue;
			
			/*
			 * Se Complesso allora lancio la ricorsione
			 * senno' processo
			 */
			if(dbColumn.isComplex()){
				// Complesso allora lancio la ricorsione
				createIntermediateJoinSQLBuilderFromClass(result, filedvalue, field, tableAliasName,toSelect);
			}else{
				// processo
				result.getQuestionMarkValue().add(filedvalue);
				result.getSqlBuilder().addCondition(new SqlWhereCondition(true, String.format("%s.%s=?", tableAliasName,field.getAnnotation(DBColumn.class).name())));
			}
			
		}
		
		return result;
		
	}

}
