package com.zentatec.forevermapng.map;

import com.zentatec.forevermapng.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface used for communication with the map surface objects
 * 
 */
public interface MapSurfaceListener {

	/**
	 * Sends a notification to stop drawing the route on the map
	 */
	void notifyStopDrawingOnTheMap();

	/**
	 * Sends a notification to start drawing the route on the map
	 */
	void notifyStartDrawingOnTheMap();

	/**
	 * Notifies for the results regarding the route calculation
	 * 
	 * @param errorCode
	 *            error code
	 * @param calcElapsedTime
	 *            elapsed calculation time
	 * @param time
	 *            route time
	 */
	void notifyRouteDrawingFinished(int errorCode, int calcElapsedTime, int time);

	/**
	 * Sends a notification that a tap has been made on a POI
	 * 
	 * @param place
	 *            the selected place
	 * @param fromCluster
	 *            has been clicked from a POI cluster
	 * @param overlapping
	 *            the place is overlapping
	 */
	void notifyTapOnPOI(Place place, boolean fromCluster, boolean overlapping, boolean singleOption);

	/**
	 * Sends a notification regarding the results of a double tap on the map
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	void notifyDoubleTap(final float x, final float y);

	/**
	 * Sends a notification that a tap has been made on a cluster
	 * 
	 * @param contentClusterArray
	 *            cluster content
	 */
	void notifyTapOnCluster(ArrayList<Place> contentClusterArray);

	/**
	 * Sends a notification regarding the selected POI from popup
	 * 
	 * @param fromTopList
	 *            is from top list
	 */
	void notifyPopupClicked(boolean fromTopList);

	/**
	 * Sends a notification that an action pan has been made
	 * 
	 * @param deltaX
	 *            the x offset
	 * @param deltaY
	 *            the y offset
	 * @param forceSync
	 */
	void notifyActionPan(float deltaX, float deltaY, boolean forceSync);

	/**
	 * Sends a notification that an action zoom has been made
	 */
	void notifyActionZoom();

	/**
	 * Notifies if the user navigation button was clicked on the map
	 */
	void notifyNavigationClicked(Place searchResult);

	/**
	 * Sends a notification to update the view component
	 */
	void notifySurfaceCreated();

	/**
	 * Sends a notification to display the route controls
	 */
	void notifyDrawRoute(boolean initialNavigation);

	/**
	 * Sends a notification regarding the result of the searched address
	 * 
	 * @param searchResults
	 *            search results
	 * @param navigationActivated
	 */
	void notifyDrawAddressSearchArray(final List<Place> searchResults, final boolean navigationActivated);

	/**
	 * Sends a notification that a download failed
	 */
	void notifyDownloadFail();

	/**
	 * Sends a notification regarding the screen orientation
	 */
	void notifyScreenOrientationChanged();

	/**
	 * Sends a notification regarding the pressed popup button
	 */
	void notifyRouteClicked();

	/**
	 * Sends a notification to rotate the map
	 * 
	 * @param angle
	 *            the given angle
	 */
	void notifyRotateMap(float angle);
	
	/**
	 * Notifies the view that tiles will be downloaded
	 */
	void notifyDownloadTiles();
	
	/**
	 * Notifies the view that tiles download finished
	 */
	void notifyDownloadTilesFinished();
	
	/**
	 * Notifies the view to draw the user location
	 */
	void notifyDrawUserPosition(Place place);

}
