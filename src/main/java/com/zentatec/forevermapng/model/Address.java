/*
 * A Serializable holder for the parts of a postal address, with plain getters and setters.
 * Sublocality and city sector have only setters, so this class can store and serialize them but
 * never read them back.
 */
package com.zentatec.forevermapng.model;

import java.io.Serializable;

/** A postal address; its field names are the keys of the old data's JSON. */
public class Address implements Serializable {

    private String countryCode;
    private String country;
    private String state;
    private String sublocality;
    private String city;
    private String postalCode;
    private String citySector;
    private String street;
    private String number;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Sublocality has no getter here: the value is kept and serialized but nothing in this class
     * reads it.
     */
    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Like sublocality, the city sector can be set here but not read.
     */
    public void setCitySector(String citySector) {
        this.citySector = citySector;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
