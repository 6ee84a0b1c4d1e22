/*
 * Runs searches through a RefServerProcessManage action named at construction and opens the search
 * window on the main window of the given view's application. startSearch remembers the destination
 * field before the window opens, and returnResult writes the chosen object into that field. A
 * second startSearch before a result comes back sends the result to the newer field.
 */
package org.dalreza.server.webapp.field;

import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.webapp.RefVaadinBasePanel;

public class RefVTextSearchQueryDriverForRSPM implements RefVTextSearchQueryDriver {
	private RefVTextSearchField fieldToModify;	
	private String actionName;
	private RefVaadinBasePanel view;
	public RefVaadinBasePanel getView() {
		return view;
	}
	public RefServerProcessManage getRspm() {
		return rspm;
	}
	private RefServerProcessManage rspm;
	
	public RefVTextSearchQueryDriverForRSPM(RefServerProcessManage rspm, String actionName, RefVaadinBasePanel masterWindow) {
		super();
		this.rspm = rspm;
		this.actionName = actionName;
		view = masterWindow;		
	}

	@Override
	public Vector<? extends BusinessObject> execSearch(String testo) throws Throwable {
		// The search text is passed as the action's argument. Only the Vector type is checked at
		// runtime here; the element types are not.
		return (Vector<? extends BusinessObject>) getRspm().execAction(getActionName(), testo);
	}
	public String getActionName() {
		return actionName;
	}
	public RefVTextSearchField getFieldToModify() {
		return fieldToModify;
	}
	@Override
	public void returnResult(BusinessObject bo) {
		// The field keeps it as its selected object, and writes it to its data source if it has one.
		getFieldToModify().setValue(bo);		
	}
	
	@Override
	public void startSearch(RefVTextSearchField destination) {
		fieldToModify = destination;		
		RefVTextSearchWindow win = new RefVTextSearchWindow();
		win.setQueryDriver(this);		
		getView().getApplication().getMainWindow().addWindow(win);
	}
	

}
