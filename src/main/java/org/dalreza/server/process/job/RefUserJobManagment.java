/*
 * Abstract paged process that exposes job and schedule queries for users. init sets
 * SearchJobScheduleDA as the paging data access. Each other method obtains a RefJobProcessDA
 * through getDataAccessInstance, returns its result directly and lets its exceptions pass through.
 */
package org.dalreza.server.process.job;

import java.util.Vector;

import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.RefJobProcessDA;
import org.dalreza.server.data.SearchJobScheduleDA;
import org.dalreza.server.process.PagedRefProcess;

public abstract class RefUserJobManagment extends PagedRefProcess {

	@Override
	public void init() throws Throwable
	{
		
		this.setPagingDA(SearchJobScheduleDA.class);
		
	}
	
	
	
	public Vector<RefJobDescription> getAllSubmittedJobDescriptionForSubmitter(String submitterID) throws Throwable
	{
		Vector<RefJobDescription> result = null;
		RefJobProcessDA jDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class); 
		result = jDA.getJobDescriptionBySubmitter(submitterID);		
		
		return result;
	}
	
	public Vector<RefJobDescription> getJobDescriptionByCreationIdentification(String creationIdentification) throws Throwable
	{
		RefJobProcessDA jDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class); 
		return jDA.getJobDescriptionByCreator(creationIdentification);
	}
	
	/**
	 * The submitter is passed along with the job UUID to filter the schedules.
	 */
	public Vector<RefJobScheduleInfo> getAllScheduleForJobDescription(String jobUUID, String submitterID) throws Throwable
	{
		Vector<RefJobScheduleInfo> result = null;
		RefJobProcessDA jDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class); 
		result = jDA.getScheduleByJobUUIDAndSubmitter(jobUUID, submitterID);		
		
		return result;
	}
	
	/**
	 * Declares only RefException and returns the log of one schedule instance as text.
	 */
	public String getLogForSchedule(String scheduleID, String scheduleIDInstance) throws RefException
	{
		RefJobProcessDA jDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class); 
		return jDA.getScheduleLogAsString(scheduleID, scheduleIDInstance);		
	}
	
	/**
	 * Returns the description the data access gives back.
	 */
	public RefJobDescription addNewJobDescription(RefJobDescription rjd) throws Throwable
	{
		RefJobProcessDA jDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class); 
		
		return jDA.addJobDescription(rjd);
	}
}
