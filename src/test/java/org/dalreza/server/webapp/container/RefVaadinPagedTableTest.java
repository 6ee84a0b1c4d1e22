/*
 * Builds a paged bean container over a fake process manager and checks how it loads rows, how the
 * column generator formats dates, and that the container's purge timer ends once the container is
 * collected. The @Before method wires the fake process, the delegator, the container and the
 * table, then starts a search with pages of 25. The fake process logs into the pending list
 * whether each asked-for record was pending, which the first test then checks.
 */
package org.dalreza.server.webapp.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.lang.ref.Reference;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.PagedSearchFilter;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.helper.DateHelper;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.junit.Before;
import org.junit.Test;

/**
 * The paged table's rows and date columns, on a process that has 50 rows in pages of 25 and loses
 * the second page.
 */
public class RefVaadinPagedTableTest {

	/** A row: its 1-based position, a java.sql.Timestamp and text in an Object property. */
	public static class Row extends BusinessObject {
		private static final long serialVersionUID = 1L;
		private final int index;

		public Row(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Each index is a whole day after the epoch, so Row(2) gives 172800000 ms.
		 */
		public Timestamp getWhen() {
			return new Timestamp(86400000L * index);
		}

		public Object getAny() {
			return "text";
		}
	}

	private final Table table = new Table();
	/**
	 * Set in search() before any page is fetched, so the fake process can read it.
	 */
	private RefVaadinPageRowFetchDelegator<Row> delegator;
	private RefVaadinBeanContainer<Row> container;
	/** Whether the page asked for was pending while it loaded. */
	private final List<Boolean> pending = new Vector<Boolean>();

	@Before
	public void search() throws Throwable {
		// Every action answers 50 elements in 2 pages; only getPageForRecordIndex also carries
		// rows.
		RefServerProcessManage rows = new RefServerProcessManage("Rows") {
			@Override
			public synchronized Object execAction(String actionName, Object... data) throws Throwable {
				PagingResultInformation answer = new PagingResultInformation();
				answer.setElementFound(50);
				answer.setTotalPage(2);
				if (actionName.equals("getPageForRecordIndex")) {
					int record = (Integer) data[1];
					pending.add(delegator.isInPendingPage(record));
					// Records above 25 fail, so the second page never loads.
					if (record > 25) {
						throw new RefException("page lost");
					}
					Vector<Row> page = new Vector<Row>();
					// Each page that loads holds rows 1 to 25, whichever record was asked for.
					for (int r = 1; r <= 25; r++) {
						page.add(new Row(r));
					}
					answer.setResult(page);
				}
				return answer;
			}
		};
		delegator = new RefVaadinPageRowFetchDelegator<Row>(rows, table);
		container = new RefVaadinBeanContainer<Row>(Row.class, delegator, table);
		table.setContainerDataSource(container);
		PagedSearchFilter filter = new PagedSearchFilter();
		filter.setType("rows");
		filter.setPageDimension(25);
		container.updateSearch(filter);
	}

	@Test
	public void rowsComeByPageAndALostPageGivesNoItem() {
		assertEquals(50, container.size());
		// Item 24 is the 25th item of the first page, so its bean is Row 25.
		assertEquals(25, container.getItem(24).getBean().getIndex());
		// Item 30 lies in the lost second page, so there is no item.
		assertNull(container.getItem(30));
		assertEquals(Arrays.asList(true, true), pending);
		assertNull(new RefVaadinColumnGenerator().generateCell(table, 30, "when"));
	}

	@Test
	public void dateColumnsAreFormatted() {
		RefVaadinColumnGenerator dates = new RefVaadinColumnGenerator();
		Row row = (Row) ((BeanItem<?>) table.getItem(0)).getBean();
		assertEquals(DateHelper.getInstance().getString(row.getWhen()), ((Label) dates.generateCell(table, 0, "when")).getValue());
		// The Object property is not a date, so the generator gives no cell.
		assertNull(dates.generateCell(table, 0, "any"));
	}

	@Test
	public void thePurgeTimerEndsWithItsContainer() throws Exception {
		// Threads alive before the container exists, removed at 200 to leave only what it started.
		Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Table other = new Table();
		RefVaadinBeanContainer<Row> purged = new RefVaadinBeanContainer<Row>(Row.class, new RefVaadinPageRowFetchDelegator<Row>(null, other), other);
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps the container reachable until after the snapshot at 197, so its timer cannot end
		// first.
		Reference.reachabilityFence(purged);
		purged = null;
		started.removeAll(timers);
		// "Timer-" is the default name of java.util.Timer threads.
		started.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		assertEquals(1, started.size());
		Thread timer = started.iterator().next();
		// Up to 50 rounds of 100 ms, about 5 seconds, for the collector to reach the container.
		for (int gc = 0; gc < 50 && timer.isAlive(); gc++) {
			System.gc();
			timer.join(100);
		}
		assertFalse(timer.isAlive());
	}
}
