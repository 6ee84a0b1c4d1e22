/*
 * Creates the tables for event groups and events, and reads and writes single rows in them. Writes
 * turn a whole business object into an insert through InsertUpdateBuilder. Reads build a select
 * with SqlBuilder, bind the names as parameters and map the single row back to the business class
 * through the inherited DataAccess helpers.
 */
package org.dalreza.server.data.db.event;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dalreza.common.business.event.RefEventDescription;
import org.dalreza.common.business.event.RefEventGroupDescription;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.DataAccess;
import org.dalreza.server.data.db.RefDBTableCreatorDataAccess;
import org.dalreza.server.data.db.RefOracleSqlTableCreator;
import org.dalreza.server.db.sqlbuilder.InsertUpdateBuilder;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;
import org.dalreza.server.db.sqlbuilder.SqlTable;

public class RefEventDA extends DataAccess {
	public RefEventDA() {
		super();
	}

	/**
	 * One table-creator instance is reused for both tables. The annotated class is switched before
	 * each create, so each create builds the table for the class set just before it, the group
	 * table first.
	 */
	public void initEventStructure() throws RefException {
		RefDBTableCreatorDataAccess dbTableCreatorDA=(RefDBTableCreatorDataAccess) getDataAccessInstance(RefDBTableCreatorDataAccess.class);

		dbTableCreatorDA.setTableCreator(new RefOracleSqlTableCreator());
		dbTableCreatorDA.setAnnotatedClass(RefEventGroupDescription.class);
		dbTableCreatorDA.create();
		dbTableCreatorDA.setAnnotatedClass(RefEventDescription.class);
		dbTableCreatorDA.create();
		
	}

	/**
	 * Column values come from the fields of the given group, and the prepared statement is
	 * executed and closed in one step.
	 */
	public void insertGroupEvent(RefEventGroupDescription groupDescription) throws IllegalArgumentException, SecurityException, IllegalAccessException, SQLException, NoSuchMethodException, InvocationTargetException, InstantiationException, IOException {
		InsertUpdateBuilder iuBuilder = new InsertUpdateBuilder();

		iuBuilder.fillWithBusinessClass(groupDescription);
		executeInsertUpdateAndClose(getPreparedStatementForInputUpdateBuilder(iuBuilder));
	}

	/**
	 * Same path as insertGroupEvent, with the event object as the column source.
	 */
	public void insertEvent(RefEventDescription eventDescription) throws IllegalArgumentException, SecurityException, IllegalAccessException, SQLException, NoSuchMethodException, InvocationTargetException, InstantiationException, IOException {
		InsertUpdateBuilder iuBuilder = new InsertUpdateBuilder();

		iuBuilder.fillWithBusinessClass(eventDescription);
		executeInsertUpdateAndClose(getPreparedStatementForInputUpdateBuilder(iuBuilder));
	}

	public RefEventGroupDescription getGroupByName(String name) throws Throwable {
		SqlBuilder builder = new SqlBuilder();
		SqlTable table = builder.addTable(RefEventGroupDescription.class);

		builder.addTableColumnToSelect(table.getTableName(), "*");
		builder.addCondition(true, "NAME=?");

		PreparedStatement ps = getPreparedStatementForSQLCommand(builder.toString());
		// The name is bound as the only parameter of the NAME condition rather than pasted into
		// the SQL text.
		ps.setString(1, name);

		// The single row is mapped to a RefEventGroupDescription, and the helper closes the
		// statement.
		return (RefEventGroupDescription) executeQuerySingleResultPreparedStatementAndClose(ps, RefEventGroupDescription.class, null, null, false);
	}

	public RefEventDescription getEventByGroupAndName(String parentGroupName, String name) throws Throwable {
		SqlBuilder builder = new SqlBuilder();
		SqlTable table = builder.addTable(RefEventDescription.class);

		builder.addTableColumnToSelect(table.getTableName(), "*");
		builder.addCondition(true, "GROUP_NAME=?");
		builder.addCondition(true, "NAME=?");

		PreparedStatement ps = getPreparedStatementForSQLCommand(builder.toString());
		// Binding order follows the order the conditions were added: GROUP_NAME is parameter 1 and
		// NAME is parameter 2.
		ps.setString(1, parentGroupName);
		ps.setString(2, name);

		return (RefEventDescription) executeQuerySingleResultPreparedStatementAndClose(ps, RefEventDescription.class, null, null, false);
	}
}
