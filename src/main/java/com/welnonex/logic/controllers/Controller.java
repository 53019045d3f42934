/*
 * Base class for controllers that report results to registered IOnDataObjectReady listeners.
 * Subclasses fill _callbacks and call the notify methods. Each notify method hands a loop over the
 * listeners to a newly started WelnonexBackgroundTask named "Notify Thread". That loop holds the
 * list's monitor while iterating and skips null entries. When an id is given, it calls only the
 * listeners whose shouldNotifyThisListener(id) returns true.
 */
package com.welnonex.logic.controllers;

import com.welnonex.cache.ObjectsCache;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.service.WelnonexService;
import com.welnonex.service.callbacks.IOnDataObjectReady;

import java.util.List;

public abstract class Controller {
	
	/**
	 * Iterated under its own monitor, so writers should add entries while holding the same lock.
	 * The field is read when the task runs, not when it is scheduled, so a list swapped in between
	 * is the one that gets notified.
	 */
	protected List<IOnDataObjectReady> _callbacks;
	protected ObjectsCache _objectsCache;
	protected WelnonexService _welnonexService;

	public Controller() {
		super();
	}
	
	protected void setWelnonexService(WelnonexService welnonexService) {
		this._welnonexService = welnonexService;
	}
	
	protected WelnonexService getWelnonexService() {
		return this._welnonexService;
	}
	
	protected void notifyListenersOfInfoRecevied(final Pojo infoObject) {
		
		// A null id means every non-null listener is notified, with no filtering.
		notifyListenersOfInfoRecevied( infoObject , null);
	}
	
	protected void notifyListenersOfInfoRecevied(final Pojo infoObject,
			final Integer id) {

		new WelnonexBackgroundTask(new Runnable() {
			
			@Override
			public void run() {
				// A null result notifies nobody, unlike the error paths, which pass even a null
				// ErrorData on.
				if(_callbacks != null && infoObject != null) { 
					synchronized (_callbacks) {
						for(IOnDataObjectReady callback : _callbacks) {
							if(callback == null) {
								continue;
							}
							
							if(id == null) {
								callback.onDataObjectReady(infoObject);
							} else {
								if(callback.shouldNotifyThisListener(id)) {
									callback.onDataObjectReady(infoObject);
								}
							}
						}
					}	
				}			
			}
		}, "Notify Thread").start();
	}

	/**
	 * Notifies every non-null listener without id filtering. It behaves the same as the
	 * two-argument form with a null id.
	 */
	protected void notifyListenersOfErrorResponse(final ErrorData errorType) {
		
		new WelnonexBackgroundTask(new Runnable() {
			
			@Override
			public void run() {
				if(_callbacks != null ) {
					synchronized (_callbacks) {
						for(IOnDataObjectReady callback : _callbacks) {
							if(callback == null) {
								continue;
							}
							callback.onErrorResponse(errorType);
						}
					}
				}					
			}
		}, "Notify Thread").start();
	}
	
	protected void notifyListenersOfErrorResponse(final ErrorData errorType,
			final Integer id) {

		new WelnonexBackgroundTask(new Runnable() {
			
			@Override
			public void run() {
				if(_callbacks != null ) {
					synchronized (_callbacks) {
						for(IOnDataObjectReady callback : _callbacks) {
							if(callback == null) {
								continue;
							}
							
							if(id == null) {
								callback.onErrorResponse(errorType);
							} else {
								if(callback.shouldNotifyThisListener(id)) {
									callback.onErrorResponse(errorType);
								}
							}
						}
					}	
				}					
			}
		}, "Notify Thread").start();

	}
}
