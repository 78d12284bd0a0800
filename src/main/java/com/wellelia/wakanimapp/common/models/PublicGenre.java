package com.wellelia.wakanimapp.common.models;

/**
 * A genre of the catalogue. The quantity (number of shows of the genre) is counted by the app.
 */
public class PublicGenre extends GsonParcelable {

    public static final Creator<PublicGenre> CREATOR = creator(PublicGenre.class);

    private int id;
    private String name;
    private int quantity;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
