/*
 * Exercises the shared BussinessClassPropertyHelp instance: parsing and printing dates by pattern,
 * and the read-only marker appended to values. It also checks the translation of a day/month/year
 * pattern into %-codes, which rejects other letter counts with one fixed message.
 */
package org.dalreza.server.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

/**
 * Dates by pattern and the conversion of a pattern to the %-format of date pickers.
 */
public class BussinessClassPropertyHelpTest {

	private final BussinessClassPropertyHelp help = BussinessClassPropertyHelp.getInstance();

	@Test
	public void formatsAndParsesDates() throws Exception {
		// 5 March 2024 14:30 is parsed day-first and printed year-first, which shows both patterns
		// are honoured.
		Date date = help.getDateByFormat("05/03/2024 14:30", "dd/MM/yyyy HH:mm");
		assertEquals("2024-03-05 14:30", help.printDateByFormat(date, "yyyy-MM-dd HH:mm"));
		help.setReadOnly(true);
		assertEquals("05/03/2024 14:30:00 readonly ", help.readOnlyIfSet(date));
		help.setReadOnly(false);
		assertEquals("", help.readOnlyIfSet((Date) null));
	}

	@Test
	public void readOnlyHoldsForTheRequestThatSetIt() throws Exception {
		help.setReadOnly(true);
		String[] other = new String[1];
		Thread request = new Thread(() -> other[0] = help.readOnlyIfSet("abc"));
		request.start();
		request.join();
		assertEquals("abc readonly ", help.readOnlyIfSet("abc"));
		help.setReadOnly(false);
		assertEquals("abc", other[0]);
	}

	@Test
	public void legalizeDateFormat() throws Throwable {
		// dd becomes %d, a single d %e, MM %m, yyyy %Y and yy %y. Separators, a backslash
		// included, pass through unchanged.
		assertEquals("%d/%m/%Y", help.legalizeDateFormat("dd/MM/yyyy"));
		assertEquals("%e-%m-%y", help.legalizeDateFormat("d-MM-yy"));
		assertEquals("%d\\%m\\%Y", help.legalizeDateFormat("dd\\MM\\yyyy"));
		for (String wrong : new String[] { "dd/MMM/yyyy", "dd/MM/yyy", "d/M/y" }) {
			try {
				help.legalizeDateFormat(wrong);
				fail(wrong);
			} catch (Throwable e) {
				assertEquals(wrong, "Il formato della data non e' corretto!(dd - per i giorni, MM - per i mesi, yyyy - per gli anni. Le tre componenti possono essere usate in ogni combinazione)", e.getMessage());
			}
		}
	}
}
