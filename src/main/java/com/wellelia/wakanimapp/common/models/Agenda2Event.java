package com.wellelia.wakanimapp.common.models;

import java.util.Date;

/**
 * An event of the agenda, at a UTC date.
 */
public class Agenda2Event {

    private Date dateUtc;

    public Date getDateUtc() {
        return dateUtc;
    }
}
