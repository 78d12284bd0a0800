/*
 * Keeps a caller's show list, without copying it, in a protected field for subclasses.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueShow;

import java.util.ArrayList;

public class ShowListBase {
    protected ArrayList<CatalogueShow> shows;

    public ShowListBase (ArrayList<CatalogueShow> showList) {
        this.shows = showList;
    }
}
