package com.zentatec.forevermapng.model;

import java.io.Serializable;

/** A postal address; its field names are the keys of the old data's JSON. */
public class Address implements Serializable {

    private String countryCode, country, state, sublocality, city, postalCode, citySector, street, number;

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String v) { countryCode = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getState() { return state; }
    public void setState(String v) { state = v; }
    public void setSublocality(String v) { sublocality = v; }
    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String v) { postalCode = v; }
    public void setCitySector(String v) { citySector = v; }
    public String getStreet() { return street; }
    public void setStreet(String v) { street = v; }
    public String getNumber() { return number; }
    public void setNumber(String v) { number = v; }
}
