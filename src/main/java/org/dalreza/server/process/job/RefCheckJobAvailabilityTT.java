package org.dalreza.server.process.job;

import java.util.TimerTask;

/**
 * TimerTask specializzata per il motore a job, il compito della classe
 * è quello di avviare in maniera ciclica un sottosistema per la verifica
 * di nuovi job disponibili per l'esecuzione.<br>
 *
 */
class RefCheckJobAvailabilityTT extends TimerTask {

	/**
	 * Il manager sul quale avviare l'esecuzione del metodo
	 * di controllo per l'esecuzioni di nuovi job.
	 */
	RefJobsManager manager = null;
	
	
	/**
	 * Il costruttore classico ed unico della classe.
	 * @param manager Il manager dei job di riferimento.
	 */
	protected RefCheckJobAvailabilityTT(RefJobsManager manager){
		this.manager = manager;
	}
	
	@Override
	public void run() {
		manager.checkForNewJobs();
	}

}
