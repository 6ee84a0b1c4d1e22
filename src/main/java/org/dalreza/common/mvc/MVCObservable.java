package org.dalreza.common.mvc;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Model side of the MVC wiring between controllers and views: an Observable whose changed flag
 * can be set from outside and which can tell whether an observer is registered.
 */
public class MVCObservable extends Observable {

	/**
	 * Copy of the registered observers, since Observable keeps its own list private.
	 */
	private final Vector<Observer> observers = new Vector<Observer>();

	public MVCObservable() {
		super();
	}

	/**
	 * Marks this object as changed, so the next notifyObservers reaches the observers.
	 */
	public void setModified() {
		setChanged();
	}

	/**
	 * @return true if the observer is currently registered
	 */
	public boolean containsObs(Observer o) {
		return observers.contains(o);
	}

	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
		if (!observers.contains(o)) {
			observers.addElement(o);
		}
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		super.deleteObserver(o);
		observers.removeElement(o);
	}

	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		observers.removeAllElements();
	}
}
