package org.dalreza.server.webapp.container;

import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.Date;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.helper.DateHelper;

public  class RefVaadinColumnGenerator implements Table.ColumnGenerator{

/**
 * Only Date properties (java.sql dates and timestamps too) get a cell, a label formatted by
 * DateHelper; other columns, and rows without an item, yield null.
 */
@Override
public Component generateCell(Table source, Object itemId, Object columnId){
	
    BeanItem<BusinessObject> item = (BeanItem)source.getItem(itemId);
	if( item != null && item.getItemProperty(columnId) != null && Date.class.isAssignableFrom(item.getItemProperty(columnId).getType())){

        Date d = (Date)item.getItemProperty(columnId).getValue();
        
        Label label = new Label(DateHelper.getInstance().getString(d));
        // Undefined size lets the label fit its text instead of the column width.
        label.setSizeUndefined();
        return label;
    }

    return null;
}

}
