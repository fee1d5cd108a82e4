package com.zentatec.forevermapng.map;

/**
 * Listener used for handling the received coordinates
 */

public interface NavigationListener {

	/**
	 * Notify that re-routing has finished
	 * 
	 * @param errorCode
	 * @param calcElapsedTime
	 * @param routeTime
	 */
	void norifyReroutingFinished(int errorCode, int calcElapsedTime, int routeTime);

	/**
	 * Callback for re-routing
	 */
	void notifyReRoutingCallback();

	/**
	 * Notifies that the destination has been reached
	 */
	void notifyDestinationReached();

	/**
	 * Notifies that the navigation calculation has finished
	 * 
	 * @param errorCode
	 * @param timeToRoute
	 * @param routeTime
	 * @param initialNavigation
	 * @param alternative
	 */
	void notifyRouteNavigationCalculationFinished(int errorCode, int timeToRoute, int routeTime, boolean initialNavigation,
			boolean alternative);

	/**
	 * Notifies there is a new advice
	 * 
	 * @param soundFilenames
	 * @param isFar
	 */
	void notifySignalNewAdvice(String[] soundFilenames, boolean isFar);

	/**
	 * Notifies if the speed limit was exceeded
	 * 
	 * @param soundFilenames
	 * @param overspeedExceeded
	 */
	void notifySpeedExceeded(String[] soundFilenames, boolean overspeedExceeded);

	/**
	 * Notifies the list of alternative routes
	 * 
	 * @param distances
	 * @param times
	 * @param sizes
	 * @param seconds
	 */
	void notifyUpdateRoutesState(String[] distances, String[] times, int[] sizes, double[] seconds);

}
