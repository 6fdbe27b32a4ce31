package kd.bos.dc.api.model;

import java.io.Serializable;

/**
 * A database instance of a data center as the management centre lists it: name and number.
 */
public class DBObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
