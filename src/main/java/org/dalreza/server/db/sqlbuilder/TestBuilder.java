/*
 * Builds two SELECT queries on role tables by hand and sets them as the two sides of a union. The
 * first reads roles that are not yet in RUOLO_ANAGRAFICA_SCHEDULE, which an inner MINUS select
 * finds. The second joins the schedule table directly and nests sub-conditions. Only the MINUS
 * select is printed.
 */
package org.dalreza.server.db.sqlbuilder;

public class TestBuilder {

	public TestBuilder() {
		super();
		
	}

	public static void main(String[] args) {
		SqlBuilder sb = new SqlBuilder();
		SqlBuilder sbAl = new SqlBuilder();
		SQLUnion sqlUnione=new SQLUnion();
		sqlUnione.setAll(true);
		
		SQLUnion selectRuoliNonElaborati=new SQLUnion();
		// MINUS keeps the rows of the first element that the second one does not return.
		selectRuoliNonElaborati.setType(SQLUnion.SQL_UNION_TYPE.MINUS);
		SqlBuilder tuttiIRuoli=new SqlBuilder();
		tuttiIRuoli.addTableAlias("ruolo_ana_per_nodo_albero", "rana");
		tuttiIRuoli.addPseudoColumntoSelect("rana.id_anagrafica, rana.id ID_RUOLO_ANAGRAFICA");
		
		SqlBuilder tuttiIRuoliElaborati=new SqlBuilder();
		tuttiIRuoliElaborati.addTableAlias("RUOLO_ANAGRAFICA_SCHEDULE", "ras");
		tuttiIRuoliElaborati.addPseudoColumntoSelect("ras.ID_ANAGRAFICA, ras.ID_RUOLO_ANAGRAFICA");
		selectRuoliNonElaborati.setFirstElement(tuttiIRuoli);
		selectRuoliNonElaborati.setSecondElement(tuttiIRuoliElaborati);
		System.out.println(selectRuoliNonElaborati);
		sb.addTableAlias("ruolo_ana_per_nodo_albero", "rana");
		sb.addTableAlias("ruoli_non_elaborati","ras");
		// Binds the table name aliased ras to the MINUS select, so RAS.ID_RUOLO_ANAGRAFICA below
		// refers to the column that select renames.
		sb.setTableAsInnerSelect("ruoli_non_elaborati", selectRuoliNonElaborati);
		sb.addPseudoColumntoSelect("rana.id_anagrafica, rana.id, newuuid(), RANA.DATA_MODIFICA");

		SqlWhereCondition wc1 = new SqlWhereCondition(true,"RANA.ID_ANAGRAFICA = RAS.ID_ANAGRAFICA");
		
		sb.addCondition(wc1);
		wc1 = new SqlWhereCondition(true,"RANA.ID = RAS.ID_RUOLO_ANAGRAFICA");
		sb.addCondition(wc1);
		// This and the next condition keep only rows where DAL is no later than SYSDATE and AL is
		// no earlier than SYSDATE+1.
		wc1 = new SqlWhereCondition(true,"RANA.DAL<=SYSDATE");
		sb.addCondition(wc1);
		wc1 = new SqlWhereCondition(true,"RANA.AL>=SYSDATE+1");
		sb.addCondition(wc1);
	
	// ADDESSO CONDIZIONI SPECIFICHE PER RUOLI SCADUTI ELABORATI E PER AL CAMBIATO 
	
		sbAl.addTableAlias("ruolo_ana_per_nodo_albero", "rana");
		sbAl.addTableAlias("RUOLO_ANAGRAFICA_SCHEDULE", "ras");
		
		sbAl.addPseudoColumntoSelect("rana.id_anagrafica, rana.id, newuuid(), RANA.DATA_MODIFICA");
	
		wc1 = new SqlWhereCondition(true,"RANA.ID_ANAGRAFICA = RAS.ID_ANAGRAFICA");
		sbAl.addCondition(wc1);
		wc1 = new SqlWhereCondition(true,"RANA.ID =RAS.ID_RUOLO_ANAGRAFICA");
		sbAl.addCondition(wc1);
		//condizioneCompleta
		SqlSubCondition sc1=sbAl.addSubCondition(true);
		//dentro Condizioncompleta una condizione diretta
		wc1 = new SqlWhereCondition(true,"RANA.DATA_MODIFICA <> RAS.REFERENCE_DATE");
		// This condition goes into the nested group returned by addSubCondition, not into sbAl's
		// top-level list.
		sc1.addCondition(wc1);
		//dentro subCondizioncompleta un'altra sub
		SqlSubCondition sc2=sc1.addSubCondition(false);
		wc1 = new SqlWhereCondition(true,"RANA.DATA_MODIFICA = RAS.REFERENCE_DATE");
		sc2.addCondition(wc1);
		wc1 = new SqlWhereCondition(true,"RANA.AL+1 =SYSDATE");
		sc2.addCondition(wc1);
		
		// sb and sbAl become the two sides of the union.
		sqlUnione.setFirstElement(sb);
		sqlUnione.setSecondElement(sbAl);
	}

}
