/*
 * Carries a single catalogue show, exposed both directly and by getter.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueShow;

public class ShowHolder {
    public CatalogueShow show;

    public CatalogueShow getShow() {
        return this.show;
    }


}
