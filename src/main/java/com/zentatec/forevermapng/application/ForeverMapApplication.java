package com.zentatec.forevermapng.application;

import android.app.Application;
import android.graphics.Typeface;

import com.zentatec.forevermapng.database.DAO;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.database.PlaceTypesDAO;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.database.SoundFilesGroupDAO;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.util.SoundDataParser;
import com.zentatec.forevermapng.util.StorageHandler;
import com.zentatec.ngx.MapSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: holds the stores that every screen shares.
 */
public class ForeverMapApplication extends Application {

    /** First custom POI id of each kind; the id range decides how MapSurfaceView draws a place. */
    public static final int FIRST_FAVORITE_ID = 7;
    public static final int FIRST_SEARCH_RESULT_ID = 50000000;
    public static final int FIRST_RECENT_ID = 100000000;

    private ApplicationPreferences applicationPreferences;

    private DAO dao;

    private MapDAO mapDAO;

    /** How the maps screen was entered: 1 my maps, 2 upgrades, 3 my maps on Nook. */
    private byte downloadEntryPoint;

    private int lastSelectedMenuItemId;

    private PlaceTypesDAO placeTypesDAO;

    private RecentFavoriteDAO recentFavoriteDAO;

    private MapSurfaceView mapView;

    private final Map<Integer, RecentFavoriteItem> favorites = new LinkedHashMap<Integer, RecentFavoriteItem>();

    private final Map<Integer, RecentFavoriteItem> recents = new LinkedHashMap<Integer, RecentFavoriteItem>();

    private final Map<Integer, Place> searchResults = new LinkedHashMap<Integer, Place>();

    private final List<Place> categorySearchResults = new ArrayList<Place>();

    /** The custom POI ids registered at each mercator position, lowest (strongest) first. */
    private final Map<Position, List<Integer>> customPoisAtPosition = new HashMap<Position, List<Integer>>();

    private int nextFavoriteId = FIRST_FAVORITE_ID;

    private int nextSearchResultId = FIRST_SEARCH_RESULT_ID;

    private int nextRecentId = FIRST_RECENT_ID;

    /** The selected place behind the grey pin when the map view holds no temporary place. */
    private Place place;

    /** The position fixed by hand (blue pin). */
    private Place userPositionPlace;

    private Place startRoutingPlace;

    private Place destinationRoutingPlace;

    /** 1 for a favourite, 2 for any other place. */
    private byte startRoutingType;

    private byte endRoutingType;

    /** 0 is the free map mode. */
    private byte mapMode;

    private boolean onboardAddressBrowserMode;

    private SoundFilesGroupDAO soundFilesGroupDAO;

    /** Storage types in the engine's storage id order; id 0 is the storage the map engine started on. */
    private List<Byte> ngStorages;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationPreferences = new ApplicationPreferences(this);
        dao = new DAO(this);
        recentFavoriteDAO = new RecentFavoriteDAO(dao);
        loadFavoritesAndRecents();
        mapDAO = new MapDAO(dao);
    }

    /** Reads the favourites and recents from the DB in place of those held (after the old-data import). */
    public void loadFavoritesAndRecents() {
        for (Integer id : new ArrayList<Integer>(favorites.keySet())) {
            removePlaceWithId(id);
        }
        for (Integer id : new ArrayList<Integer>(recents.keySet())) {
            removePlaceWithId(id);
        }
        for (RecentFavoriteItem item : recentFavoriteDAO.getItems(true)) {
            putInFavorites(item);
        }
        for (RecentFavoriteItem item : recentFavoriteDAO.getItems(false)) {
            putInRecents(item);
        }
    }

    public ApplicationPreferences getApplicationPreferences() {
        return applicationPreferences;
    }

    public DAO getDAO() {
        return dao;
    }

    public MapDAO getMapDAO() {
        return mapDAO;
    }

    public byte getDownloadEntryPoint() {
        return downloadEntryPoint;
    }

    public void setDownloadEntryPoint(byte downloadEntryPoint) {
        this.downloadEntryPoint = downloadEntryPoint;
    }

    public int getLastSelectedMenuItemId() {
        return lastSelectedMenuItemId;
    }

    public void setLastSelectedMenuItemId(int lastSelectedMenuItemId) {
        this.lastSelectedMenuItemId = lastSelectedMenuItemId;
    }

    /** The UI language code ("selectedLanguage"), e.g. "en", "de", "en_us". */
    public String getSelectedLanguage() {
        return applicationPreferences.getStringPreference("selectedLanguage");
    }

    public RecentFavoriteDAO getRecentFavoriteDAO() {
        return recentFavoriteDAO;
    }

    public PlaceTypesDAO getPlaceTypesDAO() {
        if (placeTypesDAO == null) {
            placeTypesDAO = new PlaceTypesDAO(dao, this);
        }
        return placeTypesDAO;
    }

    public MapSurfaceView getMapView() {
        return mapView;
    }

    public void setMapView(MapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public Map<Integer, RecentFavoriteItem> getFavorites() {
        return favorites;
    }

    public Map<Integer, RecentFavoriteItem> getRecents() {
        return recents;
    }

    public Map<Integer, Place> getSearchResults() {
        return searchResults;
    }

    public List<Place> getCategorySearchResults() {
        return categorySearchResults;
    }

    private void register(int id, Place p) {
        p.setId(id);
        Position position = new Position(p.getMercatorX(), p.getMercatorY());
        List<Integer> ids = customPoisAtPosition.get(position);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            customPoisAtPosition.put(position, ids);
        }
        int i = 0;
        while (i < ids.size() && ids.get(i) < id) {
            i++;
        }
        ids.add(i, id);
    }

    private void unregister(int id, Place p) {
        Position position = new Position(p.getMercatorX(), p.getMercatorY());
        List<Integer> ids = customPoisAtPosition.get(position);
        if (ids != null) {
            ids.remove(Integer.valueOf(id));
            if (ids.isEmpty()) {
                customPoisAtPosition.remove(position);
            }
        }
    }

    /** Adds a favourite under a new id, registered at its position; returns the id. */
    public int putInFavorites(RecentFavoriteItem item) {
        int id = nextFavoriteId++;
        register(id, item.getPlace());
        favorites.put(id, item);
        return id;
    }

    public int putInRecents(RecentFavoriteItem item) {
        int id = nextRecentId++;
        register(id, item.getPlace());
        recents.put(id, item);
        return id;
    }

    public int putInSearchResults(Place p) {
        int id = nextSearchResultId++;
        register(id, p);
        searchResults.put(id, p);
        return id;
    }

    /** Removes the favourite, search result or recent with this id. */
    public void removePlaceWithId(int id) {
        Place p = getPlaceForId(id);
        if (p != null) {
            unregister(id, p);
            favorites.remove(id);
            searchResults.remove(id);
            recents.remove(id);
        }
    }

    /** The ids registered at exactly this position, strongest (lowest) first, or null. */
    public List<Integer> getCustomPoiIdsForPosition(double mercatorX, double mercatorY) {
        return customPoisAtPosition.get(new Position(mercatorX, mercatorY));
    }

    public Place getStrongestCustomPoiDrawnAt(double mercatorX, double mercatorY) {
        List<Integer> ids = getCustomPoiIdsForPosition(mercatorX, mercatorY);
        return ids == null ? null : getPlaceForId(ids.get(0));
    }

    public Place getPlaceForId(int id) {
        if (favorites.containsKey(id)) {
            return favorites.get(id).getPlace();
        }
        if (searchResults.containsKey(id)) {
            return searchResults.get(id);
        }
        return recents.containsKey(id) ? recents.get(id).getPlace() : null;
    }

    /** Takes the search results out of the position registry; the results themselves stay. */
    public void clearSearchResultsFromCustomPois() {
        for (Map.Entry<Integer, Place> entry : searchResults.entrySet()) {
            unregister(entry.getKey(), entry.getValue());
        }
    }

    /** The id of the favourite at this place's position, or -1. */
    public int getFavoriteIdAt(Place p) {
        for (Map.Entry<Integer, RecentFavoriteItem> entry : favorites.entrySet()) {
            if (entry.getValue().getPlace().isInSameLocation(p)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public boolean isFavorite(Place p) {
        return getFavoriteIdAt(p) != -1;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Place getUserPositionPlace() {
        return userPositionPlace;
    }

    public void setUserPosition(Place userPositionPlace) {
        this.userPositionPlace = userPositionPlace;
    }

    public Place getStartRoutingPlace() {
        return startRoutingPlace;
    }

    public void setStartRoutingPlace(Place startRoutingPlace) {
        this.startRoutingPlace = startRoutingPlace;
    }

    public Place getDestinationRoutingPlace() {
        return destinationRoutingPlace;
    }

    public void setDestinationRoutingPlace(Place destinationRoutingPlace) {
        this.destinationRoutingPlace = destinationRoutingPlace;
    }

    public void setStartRoutingType(byte startRoutingType) {
        this.startRoutingType = startRoutingType;
    }

    public void setEndRoutingType(byte endRoutingType) {
        this.endRoutingType = endRoutingType;
    }

    public byte getMapMode() {
        return mapMode;
    }

    public void setMapMode(byte mapMode) {
        this.mapMode = mapMode;
    }

    public boolean isInOnboardAddressBrowserMode() {
        return onboardAddressBrowserMode;
    }

    public void setInOnboardAddressBrowserMode(boolean onboardAddressBrowserMode) {
        this.onboardAddressBrowserMode = onboardAddressBrowserMode;
    }

    public Typeface getTypeFace() {
        return Typeface.DEFAULT;
    }

    public Typeface getTypeFaceBold() {
        return Typeface.DEFAULT_BOLD;
    }

    /** The sound-files store; the first use fills an empty one from the shipped sound-files list. */
    public synchronized SoundFilesGroupDAO getSoundFilesGroupDAO() {
        if (soundFilesGroupDAO == null) {
            soundFilesGroupDAO = new SoundFilesGroupDAO(getDAO());
            if (soundFilesGroupDAO.getSoundFilesGroups().isEmpty()) {
                new SoundDataParser(true).read(this, soundFilesGroupDAO);
            }
        }
        return soundFilesGroupDAO;
    }

    private List<Byte> ngStorages() {
        if (ngStorages == null) {
            ngStorages = new ArrayList<Byte>();
            ngStorages.add((byte) applicationPreferences.getIntPreference("chosenStorageType"));
        }
        return ngStorages;
    }

    /** How many storage paths the map engine holds. */
    public int getExistingStoragesSize() {
        return ngStorages().size();
    }

    /** Whether the selected storage (StorageHandler.selectedStorageType) has an engine storage id. */
    public boolean containsCurrentNGStorage() {
        return ngStorages().contains(StorageHandler.selectedStorageType);
    }

    /** Records the storage type under the engine storage id; a type already recorded keeps its id. */
    public void addNGStorage(int index, byte storageType) {
        if (!ngStorages().contains(storageType)) {
            ngStorages().add(index, storageType);
        }
    }

    /** The engine storage id of the storage type, or -1. */
    public int getStorageID(byte storageType) {
        return ngStorages().indexOf(storageType);
    }
}
