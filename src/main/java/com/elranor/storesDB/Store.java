/*
 * Plain serializable record of one store's name, homepage, logo filename, barcode format, numeric
 * flag and colour. StoresDB builds these from rows, and LoyaltyCard copies their values into
 * cards.
 */
package com.elranor.storesDB;

import java.io.Serializable;

/**
 * Represents a store
 */
public class Store implements Serializable {

    public int id;
    public String name;
    public String homepage;
    public String logoFilename;
    public String barcodeFormat;
    public boolean isNumeric;
    public int color;

    public Store() {

    }

    /**
     * Argument names differ from field names: businessName goes to name, and homePage goes to
     * homepage.
     */
    public Store(int id, String businessName, String homePage,
                 String logoFilename,
                 String barcodeFormat,
                 boolean isNumeric, int color) {
        this.id = id;
        this.name = businessName;
        this.homepage = homePage;
        this.logoFilename = logoFilename;
        this.barcodeFormat = barcodeFormat;
        this.isNumeric = isNumeric;
        this.color = color;
    }

}
