package org.dalreza.server.testapp;

import java.sql.Connection;
import java.sql.DriverManager;

import org.dalreza.server.data.db.RefDBTableCreatorDataAccess;
import org.dalreza.server.data.db.RefOracleSqlTableCreator;
import org.dalreza.stubs.oracle.OracleStandInDriver;

/**
 * Opens a database of the Oracle stand-in with the tables of the test beans.
 */
public class StandInData {

	/** The test beans, in the order their tables are created. */
	public static final Class<?>[] BEANS = { DataCategory.class, DataItem.class, DataReview.class };

	/**
	 * @return a connection (autocommit on) to the stand-in database, its bean tables created
	 */
	public static Connection open(String database) throws Exception {
		Class.forName(OracleStandInDriver.class.getName());
		Connection connection = DriverManager.getConnection(OracleStandInDriver.URL_PREFIX + database, "sa", "standin");
		for (Class<?> bean : BEANS) {
			creator(connection, bean).create();
		}
		return connection;
	}

	/**
	 * @return the table creator of a bean, on the connection
	 */
	public static RefDBTableCreatorDataAccess creator(Connection connection, Class<?> bean) {
		RefDBTableCreatorDataAccess creator = new RefDBTableCreatorDataAccess();
		creator.setConnection(connection);
		creator.setTableCreator(new RefOracleSqlTableCreator());
		creator.setAnnotatedClass(bean);
		return creator;
	}
}
