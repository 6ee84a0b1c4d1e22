/*
 * Runs a background loop that reports a heartbeat for one schedule to its jobs manager, then
 * sleeps and repeats until the work flag is cleared. The first report of each run passes true as
 * the first-heartbeat flag and later reports pass false.
 */
package org.dalreza.server.process.job;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;

public class HBScheduleThread extends Thread {

	/**
	 * Volatile so that setWork(false) from another thread is seen by the loop; the loop notices it
	 * only after the current sleep ends.
	 */
	private volatile boolean work=true;
	/**
	 * Pause between heartbeats in milliseconds; 10000 gives one report every 10 seconds.
	 */
	private long millisecondsToWaith = 10000;
	private RefJobsManager manager=null;
	private RefJobScheduleInfo scheduleInfo=null;
	
	private boolean firstHB = true;
	
	public HBScheduleThread(RefJobsManager manager,RefJobScheduleInfo scheduleInfo ){
		this.manager = manager;
		this.scheduleInfo = scheduleInfo;
	}
	
	@Override
	public void run(){
		firstHB = true;
		while (isWork() ){
			try{
				manager.updateScheduleHeartBeat(this.scheduleInfo,this.firstHB);
				firstHB = false;
				// An interrupt during this sleep is caught and ignored, so the loop goes on; only
				// setWork(false) ends it.
				sleep(getMillisecondsToWaith());
			}catch (InterruptedException e) {
			}
		}
	}

	public boolean isWork() {
		return work;
	}

	public void setWork(boolean work) {
		this.work = work;
	}

	public long getMillisecondsToWaith() {
		return millisecondsToWaith;
	}

	public void setMillisecondsToWaith(long millisecondsToWaith) {
		this.millisecondsToWaith = millisecondsToWaith;
	}

	public RefJobsManager getManager() {
		return manager;
	}

	public void setManager(RefJobsManager manager) {
		this.manager = manager;
	}

	public RefJobScheduleInfo getScheduleInfo() {
		return scheduleInfo;
	}

	public void setScheduleInfo(RefJobScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}
}
