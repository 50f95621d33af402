/*
 * Database entry type with no data beyond GDBObject's id and name.
 */
package com.peltedor.lr.gdb;

public class Tag extends GDBObject {

    public Tag()
    {

    }

}
