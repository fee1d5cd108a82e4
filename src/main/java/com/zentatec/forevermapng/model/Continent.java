package com.zentatec.forevermapng.model;

/**
 * A continent of the maps catalogue: its code, price, size in MB of its direct children, names and state.
 */
public class Continent {

    private String code;

    private String price;

    private float size;

    private String names;

    private int state;

    public Continent(String code) {
        this.code = code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSize(float size) {
        this.size = size;
    }

    /** The names in the stored form "lang=name;lang=name". */
    public void setNames(String names) {
        this.names = names;
    }

    public void setState(int state) {
        this.state = state;
    }
}
