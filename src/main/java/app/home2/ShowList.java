/*
 * Public wrapper around a list of catalogue shows, set at construction.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueShow;

import java.util.ArrayList;

public class ShowList {
    public ArrayList<CatalogueShow> shows;

    public ShowList(ArrayList<CatalogueShow> shows) {
        this.shows = shows;
    }
}
