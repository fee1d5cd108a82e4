/*
 * Holds one place category's settings as plain properties that accept any value without checks.
 */
package com.zentatec.forevermapng.model;

/** A POI category: its ids, names ("a;b;c"), display zoom, priority and map texture. */
public class PlaceType {

    private String category;
    private String name;
    /**
     * A double, unlike the other ids, which are ints.
     */
    private double categoryId;
    private int placeTypeId;
    private int zoomLevel;
    private int priority;
    /**
     * Map icon for the category; BaseActivity.addOrUpdateRecent draws recents with it and falls
     * back to the generic type when no PlaceType is found.
     */
    private int textureId;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(double categoryId) {
        this.categoryId = categoryId;
    }

    public int getPlaceTypeId() {
        return placeTypeId;
    }

    public void setPlaceTypeId(int placeTypeId) {
        this.placeTypeId = placeTypeId;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
