package org.dalreza.server.db.sqlbuilder;

/**
 * 
 * Classe di test di SQLBuilderTest
 * 
 */
public class SQLBuilderTest {
	
	public void test(){
	}
	
	public static void main(String[] args) {
		SQLBuilderTest test = new SQLBuilderTest();
		test.test();
	}
}
