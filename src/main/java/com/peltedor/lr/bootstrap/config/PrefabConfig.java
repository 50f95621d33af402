/*
 * An empty serialized database record type that adds nothing beyond GDBObject.
 */
package com.peltedor.lr.bootstrap.config;

import com.peltedor.lr.gdb.GDBObject;

public class PrefabConfig extends GDBObject
{
	public PrefabConfig() {}
}
