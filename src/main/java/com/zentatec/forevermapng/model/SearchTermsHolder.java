package com.zentatec.forevermapng.model;

/**
 * Holds data used to get search results for different scenarios
 * 
 */
public class SearchTermsHolder {

    /**
     * Values for resultsSource, which is not range-checked; any other int passed to
     * setResultsSource is stored as is.
     */
    public static final int SOURCE_ONBOARD_ADDRESS_SEARCH = 3;
    public static final int SOURCE_CATEGORY_SEARCH = 2;
    public static final int SOURCE_ADDRESS_SEARCH = 1;
    public static final int SOURCE_LOCAL_SEARCH = 0;
    /**
     * Starts at 0, SOURCE_LOCAL_SEARCH, and reset() never changes it.
     */
    private int resultsSource;
    private String countryCode;
    private String usState;
    private String city;
    private String street;
    private String houseNumber;
    private String searchTopic;
    private String searchCenter;
    private String searchCenterType;
    /**
     * A new instance holds 0 here, while reset() sets -1.
     */
    private int distanceButtonIndex;
    /**
     * Holds either a country code or a US state code, per its accessors.
     */
    private String parentCode;

    /**
     * Returns the parent country or US state code
     * 
     * @return the parent code
     */
    public String getParentCode() {
        return parentCode;
    }

    /**
     * Sets the parent country or US state code
     * 
     * @param parentCode
     *            the given code
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Get the street name
     * 
     * @return the street name
     */
    public String getStreet() {

        return street;
    }

    /**
     * Set the street name
     * 
     * @param street
     *            the street name
     */
    public void setStreet(String street) {

        this.street = street;
    }

    /**
     * Get the house number
     * 
     * @return the house number
     */
    public String getHouseNumber() {

        return houseNumber;
    }

    /**
     * Set the house number
     * 
     * @param houseNumber
     *            the house number
     */
    public void setHouseNumber(String houseNumber) {

        this.houseNumber = houseNumber;
    }

    /**
     * Get the category id for current search scenario
     * 
     * @return the category id
     */
    public String getSearchTopic() {

        return searchTopic;
    }

    /**
     * Set the category id for current search scenario
     * 
     * @param searchTopic
     *            the category id
     */
    public void setSearchTopic(String searchTopic) {

        this.searchTopic = searchTopic;
    }

    /**
     * Gets the country code for the country in which the search is performed
     * 
     * @return the code
     */
    public String getCountryCode() {

        return countryCode;
    }

    /**
     * Sets the country code for the country in which the search is performed
     */
    public void setCountryCode(String countryCode) {

        this.countryCode = countryCode;
    }

    /**
     * Get the US state for the current search scenario
     * 
     * @return states abbreviation
     */
    public String getUsState() {

        return usState;
    }

    /**
     * Set the US state for the current search scenario
     * 
     * @param abbrev
     *            state abbreviation
     */
    public void setUsState(String abbrev) {

        usState = abbrev;
    }

    /**
     * Get the city name
     * 
     * @return city name
     */
    public String getCity() {

        return city;
    }

    /**
     * Set the city name
     * 
     * @param city
     *            city name
     */
    public void setCity(String city) {

        this.city = city;
    }

    /**
     * Get the center of the search
     * 
     * @return the center of the search
     */
    public String getSearchCenter() {

        return searchCenter;
    }

    /**
     * Set the center of the search
     * 
     * @param searchCenter
     *            the center of the search
     */
    public void setSearchCenter(String searchCenter) {

        this.searchCenter = searchCenter;
    }

    /**
     * Get the type of the search center
     * 
     * @return the type
     */
    public String getSearchCenterType() {

        return searchCenterType;
    }

    /**
     * Set the type of the search center
     * 
     * @param searchCenterType
     *            the search type
     */
    public void setSearchCenterType(String searchCenterType) {

        this.searchCenterType = searchCenterType;
    }

    /**
     * Get distance button index
     * 
     * @return the index
     */
    public int getDistanceButtonIndex() {

        return distanceButtonIndex;
    }

    /**
     * Set distance button index
     * 
     * @param dbi
     *            the index
     */
    public void setDistanceButtonIndex(int dbi) {

        distanceButtonIndex = dbi;
    }

    /**
     * Sets the source of the results
     * 
     * @param resultsSource
     *            results source
     */
    public void setResultsSource(int resultsSource) {

        this.resultsSource = resultsSource;
    }

    /**
     * Gets the source of the results
     * 
     * @return results source
     */
    public int getResultsSource() {

        return resultsSource;
    }

    /**
     * Resets data
     */
    public void reset() {

        // Clears every search term but leaves resultsSource untouched, so the search scenario
        // survives a reset. distanceButtonIndex goes to -1, not to the default 0.
        street = null;
        houseNumber = null;
        searchTopic = null;
        city = null;
        usState = null;
        countryCode = null;
        searchCenter = null;
        searchCenterType = null;
        distanceButtonIndex = -1;
        parentCode = null;
    }

    @Override
    public String toString() {

        return "SearchTermsHolder [resultsSource=" + resultsSource + ", countryCode="
                + countryCode + ", usState=" + usState + ", city=" + city + ", street=" + street
                + ", houseNumber=" + houseNumber + ", searchTopic=" + searchTopic
                + ", searchCenter=" + searchCenter + ", searchCenterType=" + searchCenterType
                + ", distanceButtonIndex=" + distanceButtonIndex + "]";
    }

}
