package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;

/**
 * A tag of an episode: an icon tag ("20", "51", "hd", "720", "4k") or a text tag.
 */
public class Tags extends GsonParcelable implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Creator<Tags> CREATOR = creator(Tags.class);

    private String name;
    private boolean isIcon;
    private String icon;
    private String text;

    public String getName() {
        return name;
    }

    public boolean isIcon() {
        return isIcon;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
