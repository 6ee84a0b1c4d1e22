/*
 * Lets a Vaadin table page through a remote search result, with item ids that are simply row
 * indexes 0 to size()-1 and a row count read from the fetch delegator. Each item is fetched from
 * the delegator on demand. A daemon timer calls purgeCachedUnusedPage every 250 ms so the
 * delegator drops pages the table no longer shows. updateSearch reruns the search and then fires
 * an item set change so the table reads size and rows again.
 */
package org.dalreza.server.webapp.container;

import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Table;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.PagedSearchFilter;
import org.dalreza.common.exception.RefException;

public class RefVaadinBeanContainer<T extends BusinessObject> extends AbstractBeanContainer<Integer, T>
{
	
	static class PurgeCahedPaged extends TimerTask
	{
		/**
		 * Held weakly so the timer thread does not keep the container alive; once it is collected,
		 * run cancels the timer and its thread ends.
		 */
		private final WeakReference<RefVaadinBeanContainer<?>> owner;
		private final Timer timer;

		PurgeCahedPaged(RefVaadinBeanContainer<?> owner, Timer timer)
		{
			this.owner = new WeakReference<RefVaadinBeanContainer<?>>(owner);
			this.timer = timer;
		}

		@Override
		public void run()
		{
			RefVaadinBeanContainer<?> container = owner.get();
			if (container == null)
			{
				timer.cancel();
				return;
			}
			// Failures are ignored here because an exception escaping run would stop the Timer and
			// end all later purges.
			try
			{
				container.purgeCachedUnusedPage();
			}
			catch (RefException e)
			{
			}
		}
	}

	private AbstractSelect container = null;
	

	
	private RefVaadinPageRowFetchDelegator<T> fetchDelegator;

	public RefVaadinBeanContainer(Class<? super T> type, RefVaadinPageRowFetchDelegator<T> refVaadinPageRowFetchDelegator, Table table)
	{
		super(type);
		
		setTable(table);
		setFetchDelegator(refVaadinPageRowFetchDelegator);
		
		// A daemon timer, one per container, passed into the task so the task can cancel it.
		Timer timer = new Timer(true);
		  //Purge unused cached pages every 250 ms.
		timer.scheduleAtFixedRate( new PurgeCahedPaged(this, timer),1, 250);
	}


	@Override 
	protected List<Integer> getAllItemIds(){
	   Vector<Integer> v = new Vector<Integer>(); 
	   for (int i = 0; i < size(); i++){
	      v.add(new Integer(i)); 
	   } 
	   return v; 
	}
	
	public RefVaadinPageRowFetchDelegator<T> getFetchDelegator()
	{
		return fetchDelegator;
	}

	@Override
	public Integer getIdByIndex(int index)
	{
		return new Integer(index);
	}

	@Override
	public BeanItem<T> getItem(Object itemId)
	{
		T item = null;
		try
		{
			// The id is a 0-based row index; the delegator shifts it to 1-based and may block
			// while it loads the page.
			item = getFetchDelegator().getObjectForRow((Integer) itemId);
		}
		catch (RefException e)
		{
			e.printStackTrace();
		}
		return item != null ? new BeanItem<T>(item) : null;
	}

	@Override
	public Collection<Integer> getItemIds()
	{
		Vector<Integer> v = new Vector<Integer>(); 
		   for (int i = 0; i < size(); i++){
		      v.add(new Integer(i)); 
		   } 
		   return v; 
	}
	public AbstractSelect getContainer()
	{
		return container;
	}
	public void purgeCachedUnusedPage() throws RefException{
		if(getFetchDelegator() != null && getContainer() != null){
			int startRow = 0 , endRow = 0;
			if(Table.class.isAssignableFrom(getContainer().getClass())){
				Table table = (Table) getContainer();
			     startRow = table.getCurrentPageFirstItemIndex();
				// The end is exclusive and clamped to the table size: first index 40, page length
				// 15 and 50 rows give 40 to 50.
				endRow = startRow + table.getPageLength() >= table.size() ? table.size() : startRow + table.getPageLength();
			}
			getFetchDelegator().purgePagedCacheOutsideStartEndRowIndex(startRow, endRow);
		}
	}
	public void setFetchDelegator(RefVaadinPageRowFetchDelegator<T> refVaadinPageRowFetchDelegator)
	{
		this.fetchDelegator = refVaadinPageRowFetchDelegator;
	}



	public void setTable(Table table)
	{
		this.container = table;
	}


	public int size()
	{
		return getFetchDelegator().getTotalRecord();
	}
	public void updateSearch(PagedSearchFilter searchFilter) throws Throwable{
		getFetchDelegator().updateSearch(searchFilter);
		// Also fired when the delegator is disabled and skipped the search.
		fireItemSetChange();
	}
}
