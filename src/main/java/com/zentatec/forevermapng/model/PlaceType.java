package com.zentatec.forevermapng.model;

/** A POI category: its ids, names ("a;b;c"), display zoom, priority and map texture. */
public class PlaceType {

    private String category, name;
    private double categoryId;
    private int placeTypeId, zoomLevel, priority, textureId;

    public String getCategory() { return category; }
    public void setCategory(String v) { category = v; }
    public double getCategoryId() { return categoryId; }
    public void setCategoryId(double v) { categoryId = v; }
    public int getPlaceTypeId() { return placeTypeId; }
    public void setPlaceTypeId(int v) { placeTypeId = v; }
    public int getZoomLevel() { return zoomLevel; }
    public void setZoomLevel(int v) { zoomLevel = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public int getPriority() { return priority; }
    public void setPriority(int v) { priority = v; }
    public int getTextureId() { return textureId; }
    public void setTextureId(int v) { textureId = v; }
}
