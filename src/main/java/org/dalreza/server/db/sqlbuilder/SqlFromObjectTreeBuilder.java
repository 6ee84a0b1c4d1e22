package org.dalreza.server.db.sqlbuilder;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.exception.RefException;

public class SqlFromObjectTreeBuilder  extends SqlBuilder{
	private Hashtable<String,Vector<String>> classTreePathToSelect=new Hashtable<String, Vector<String>>();
	private Hashtable<String,String> classTreePathTableAlias=new Hashtable<String, String>();
	
	private Vector<Object> questionMarkValues=new Vector<Object>();
	private java.util.Set<Object> objectsInPath=java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object,Boolean>());

	
	public void addTreePathColumnToSelect(String classTreePath,String ...columnToSelect){
		if(classTreePath==null) return;
		Vector<String> colToSelectVec=getColunToSelectForPath(classTreePath);
		for(String col:columnToSelect){
			colToSelectVec.add(col);
		}
	}
	
	
	private Vector<String> getColunToSelectForPath(String classTreePath){
		Vector<String> result;
		if(classTreePath==null) return null;
		result=classTreePathToSelect.get(classTreePath);
		if(result==null) classTreePathToSelect.put(classTreePath, result=new Vector<String>() );
		return result;
	}
	
	public String createTableTreePathFromClass(Class<? extends BusinessObject> ...classes) throws RefException{
		StringBuilder sb=new StringBuilder();
		for(Class<? extends BusinessObject> classInPath:classes){
			DBTable tableDesc=classInPath.getAnnotation(DBTable.class);
			if(tableDesc==null) throw new RefException("[SqlFromObjectTreeBuilder::createTableTreePathFromClass] - Not all class are tagged with DBTable annotation");
			sb.append(tableDesc.name());
			sb.append(".");
		}
		sb.setLength((sb.length()>0)?sb.length()-1:0);
		return sb.toString();
	}
	
	/**
	 * this is the class method to call tio generate a full query based on a search object.<br>
	 * <br>
	 * <br>
	 * Example si we have the following class 
	 *<pre><code>
	 * @DBTable(name="persona")
	 * public class Persona{
	 * 		@DBColumn(name="CODICE_FISCALE")
	 * 		String codFisc=null;
	 * 
	 * 		@DBRelationClass(primaryKey={"id"},foreignKey={"currentAddress"})
	 *		@DBColumn(name="INDIRIZZO",isComplex=true)
	 *		Indirizzo indirizzo=null;	
	 * }
	 *  </code></pre>
	 * 
	 * Persona is a persistended business object (thathe inherits from BusinessObject)<br>
	 * 
	 * <br>
	 * The POJO indirizzo object is mapped as a 1 to 1 table so and each address it is related univocally to a person by the indrizzo field<br> 
	 * and the persona.indrizzo.id is mapped to a the table address field currentAddress.<br>
	 * The same could be done if the already existing 1 to 1 relation is one too many. In that case we have just a field<br>
	 * private Indirizzo currentIndrizzy in Persona but the relation is persona tne many address<br>
	 * <br>
	 * Examplke<br>
	 * <pre><code>
	 * @DBTable(name="persona")
	 * public class Person
	 * {
	 * 	&#064;DBColumn(name="CODICE_FISCALE")
	 * 	String codFisc=null;
	 * 
	 *	&#064;DBRelationClass(primaryKey={"id"},foreignKey={"currentAddress"})
	 *	&#064;DBColumn(name="INDIRIZZO",isComplex=true)
	 *	Address currentAddress=null;	
	 * }
	 * </code></pre>
	 * <br>and 
	 * <br>
	 * <pre><code>
	 * @DBTable(name="Address")
	 * public class Address
	 * {
	 *	&#064;DBColumn(name="VIA")
	 *	String via=null;
	 *	&#064;DBColumn(name="CIVICO")
	 *	String civico=null;
     *
	 *	&#064;DBRelationClass(primaryKey={"id"},foreignKey={"currentAddress"})
	 *	&#064;DBColumn(name="CODICE_FISCALE",isComplex=true)
	 *	Person person=null;	
	 * }
	 * </code></pre>
	 * @param bo
	 * @throws SQLException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public void makeSelectFromObject(BusinessObject bo) throws IllegalArgumentException, IllegalAccessException,SQLException{
		DBTable tableDescription;
		tableDescription=bo.getClass().getAnnotation(DBTable.class);
		if(tableDescription==null) return;
		createIntermediateJoinSQLBuilderFromClass(null, bo.getClass(), bo, null,null);
	}
	
	/**
	 * This method is to be called after a "makeSelectFromObject" call<br>
	 * It fills the all the question mark found on the query with the values
	 * associated to them.<br>
	 * 
	 * @param st
	 * @throws SQLException if something goes wring in filling the various questionmark
	 */
	public void fillPreparedStatemen(PreparedStatement st) throws SQLException{
		int idx=1;
		for(Object questionMarkValue:questionMarkValues){
			st.setObject(idx++, questionMarkValue);
		}
	}
	
	
	@Override
	public void clear() {
		super.clear();
		classTreePathToSelect.clear();
		questionMarkValues.clear();
	}
	
	private void createIntermediateJoinSQLBuilderFromClass(String currentClassTreePath,Class<? extends BusinessObject> boClass,Object bo,Field relatinalParentFiled,String parentTableAlias) throws IllegalArgumentException, IllegalAccessException{
		DBTable tableDescription = boClass.getAnnotation(DBTable.class);
		String localClassTreePath=(currentClassTreePath!=null?(currentClassTreePath+"."):"") + tableDescription.name();
		boolean needToJoin=(bo!=null) || (classTreePathToSelect.containsKey(localClassTreePath));
		if(!needToJoin) return ;
		SqlTable sqlTable=addTableUsingBaseAliasAsSearchName(boClass, true);
		getClassTreePathTableAlias().put(localClassTreePath, sqlTable.getAlias());
		Vector<String> columnListToSelect=getColunToSelectForPath(localClassTreePath);
		for(String selectedColumnForThisTable:columnListToSelect){
			sqlTable.addSelectedColumn(selectedColumnForThisTable);
		}
		if(relatinalParentFiled!=null){
			DBRelationClass relationInfo=relatinalParentFiled.getAnnotation(DBRelationClass.class);
			if(relationInfo!=null){
				String pk[]=relationInfo.primaryKey();
				String fk[]=relationInfo.foreignKey();
				if(pk.length==fk.length){
					for(int i=0;i<fk.length;i++) addCondition(true,String.format("%s.%s=%s.%s",sqlTable.getAlias(),pk[i],parentTableAlias,fk[i]));
				}
			}
		}
		if(bo==null) return ;
		Object filedvalue=null;
		Class<?> filedTypeClass;
		DBTable relateTableDescription;
		DBColumn dbColumn;

		Field classField[]=bo.getClass().getDeclaredFields();
		
		objectsInPath.add(bo);
		for(Field field:classField){
			filedTypeClass=field.getType();
			dbColumn=field.getAnnotation(DBColumn.class);
			if(dbColumn==null || dbColumn.isVirtualColumn()) continue;
			field.setAccessible(true);
			filedvalue=field.get(bo);
			if(dbColumn.isComplex())
			{
				relateTableDescription=filedTypeClass.getAnnotation(DBTable.class);
				if(relateTableDescription==null || objectsInPath.contains(filedvalue)) continue;
				createIntermediateJoinSQLBuilderFromClass(localClassTreePath, (Class)filedTypeClass, filedvalue, field,sqlTable.getAlias());
			}
			else
			{
				if(filedvalue==null) continue;
				questionMarkValues.add(filedvalue);
				addCondition(new SqlWhereCondition(true, String.format("%s.%s=?",sqlTable.getAlias(),field.getAnnotation(DBColumn.class).name())));
			}
		}
		objectsInPath.remove(bo);
	}
	
	public String getTableAliasForThreePath(String threePath){
		return (threePath!=null)?getClassTreePathTableAlias().get(threePath):null;
	}
	
	public Hashtable<String, String> getClassTreePathTableAlias() {
		return classTreePathTableAlias;
	}
}
