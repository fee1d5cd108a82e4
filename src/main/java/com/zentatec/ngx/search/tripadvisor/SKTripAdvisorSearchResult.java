/*
 * Carries the TripAdvisor-specific details of one search result on top of the fields inherited
 * from SKSearchResult. Each field is a plain value whose getter and setter return or store it
 * unchanged. The one exception is the one-line address: its setter skips null and stores the text
 * only after passing it through SKUtils.replaceUnicodes. toString renders the fields declared
 * here.
 */
package com.zentatec.ngx.search.tripadvisor;

import com.zentatec.ngx.search.SKSearchResult;
import com.zentatec.ngx.util.SKUtils;

/**
 * This is the class which should store information about one search result.
 */
public class SKTripAdvisorSearchResult extends SKSearchResult {


    /**
     * Fields start at Java defaults (0, 0.0f or null) until a setter runs. No setter here checks
     * ranges, so negative or out-of-scale values are stored as given.
     */
    private int distance;
    private int reviewCount;
    private float rating;
    private float rawRanking;
    private int hotelClass;
    private String ranking;
    private String price;
    private String imageUrl;
    private String url;



    private String oneLineAddress;

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public float getRawRanking() {
        return rawRanking;
    }

    public void setRawRanking(float rawRanking) {
        this.rawRanking = rawRanking;
    }

    public int getHotelClass() {
        return hotelClass;
    }

    public void setHotelClass(int hotelClass) {
        this.hotelClass = hotelClass;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOneLineAddress() {
        return oneLineAddress;
    }

    /**
     * Sets the one line address of the POI
     * @param oneLineAddress the one line address of the POI
     */
    public void setOneLineAddress(String oneLineAddress) {
        // A null argument returns without touching the field, so an address that was already set
        // cannot be cleared through this setter, and a fresh object keeps null.
        if (oneLineAddress != null) {
            // The converted text is what gets stored, so getOneLineAddress returns the replaced
            // form rather than the raw input.
            this.oneLineAddress = SKUtils.replaceUnicodes(oneLineAddress);
        }
    }

    /**
     * Only fields declared in this class appear, because super.toString() is not called and so no
     * inherited SKSearchResult state is appended.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SKTripAdvisorSearchResult [distance=");
        builder.append(distance);
        builder.append(", reviewCount=");
        builder.append(reviewCount);
        builder.append(", rating=");
        builder.append(rating);
        builder.append(", rawRanking=");
        builder.append(rawRanking);
        builder.append(", hotelClass=");
        builder.append(hotelClass);
        builder.append(", ranking=");
        builder.append(ranking);
        builder.append(", price=");
        builder.append(price);
        builder.append(", imageUrl=");
        builder.append(imageUrl);
        builder.append(", url=");
        builder.append(url);
        builder.append(", oneLineAddress=");
        builder.append(oneLineAddress);

        builder.append("]");
        return builder.toString();
    }
}
