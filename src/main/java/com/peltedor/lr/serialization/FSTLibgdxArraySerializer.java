package com.peltedor.lr.serialization;

import com.badlogic.gdx.utils.Array;

import org.nustaq.serialization.a_2;
import org.nustaq.serialization.c_2;
import org.nustaq.serialization.d.j;
import org.nustaq.serialization.l;
import org.nustaq.serialization.m;

public class FSTLibgdxArraySerializer extends a_2 {

	/**
	 * Reads the length, then exactly that many elements, in the writer's order. Any Throwable,
	 * Errors included, goes to j.a and yields null.
	 */
	@Override
    public Object a(Class type, l in,
            c_2 serializationInfo, c_2.b referencedBy, int streamPosition)
    {
        try {
            int len = in.readInt();
            Array newarray = new Array(len);
            in.a(newarray, streamPosition, serializationInfo, referencedBy);

            for (int i=0;i<len;i++) {
                newarray.a(in.b());
            }

            return newarray;
        } catch (Throwable th) {
            j.a(th);
            return null;
        }
    }

	@Override
	public void a(m out, Object array, c_2 serializationInfo,
			c_2.b referencedBy, int streamPosition) {
		Array gdxarray = (Array)array;
		int len = gdxarray.size;
		out.writeInt(len);
		Class clazz = null;
		c_2 ser= null;
		for (int i=0;i<len;i++) {
			Object toWrite = gdxarray.a(i);
			if (toWrite != null) {
				// A change of element class drops the carried value; nulls leave ser and clazz as
				// they were.
				if ( toWrite.getClass() != clazz ) {
					ser = null;
				}
				ser = out.a(toWrite, ser);
				clazz = toWrite.getClass();
			} else
				out.a(toWrite, null, new Class[0]);
		}
	}
}
