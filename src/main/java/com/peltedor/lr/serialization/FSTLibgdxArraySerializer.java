/*
 * Writes a libGDX Array for FST as an int count followed by each element through the stream's own
 * object writer, and reads it back into an Array of that capacity. On reading, the Array is
 * registered before its elements are read, and elements are appended in the order they were
 * written.
 */
package com.peltedor.lr.serialization;

import com.badlogic.gdx.utils.Array;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.util.FSTUtil;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class FSTLibgdxArraySerializer extends FSTBasicObjectSerializer {

	/**
	 * Reads the length, then exactly that many elements, in the writer's order. Any Throwable,
	 * Errors included, goes to FSTUtil.rethrow and yields null.
	 */
	@Override
    public Object instantiate(Class type, FSTObjectInput in,
            FSTClazzInfo serializationInfo, FSTClazzInfo.FSTFieldInfo referencedBy, int streamPosition)
    {
        try {
            int len = in.readInt();
            Array newarray = new Array(len);
            // Registering before the element loop lets an element that refers back to this Array
            // resolve to this same instance instead of reading a second copy. References are
            // shared when createConfiguration is used.
            in.registerObject(newarray, streamPosition, serializationInfo, referencedBy);

            for (int i=0;i<len;i++) {
                newarray.add(in.readObjectInternal());
            }

            return newarray;
        } catch (Throwable th) {
            FSTUtil.rethrow(th);
            return null;
        }
    }

	@Override
	public void writeObject(FSTObjectOutput out, Object array, FSTClazzInfo serializationInfo,
			FSTClazzInfo.FSTFieldInfo referencedBy, int streamPosition) throws java.io.IOException {
		Array gdxarray = (Array)array;
		int len = gdxarray.size;
		out.writeInt(len);
		Class clazz = null;
		FSTClazzInfo ser= null;
		for (int i=0;i<len;i++) {
			Object toWrite = gdxarray.get(i);
			if (toWrite != null) {
				// The class info from the previous element is reused only while consecutive
				// elements have the same class. Any change resets it to null, so
				// writeObjectInternal looks it up again and returns the info that the next element
				// may reuse.
				if ( toWrite.getClass() != clazz ) {
					ser = null;
				}
				ser = out.writeObjectInternal(toWrite, ser);
				clazz = toWrite.getClass();
			} else
				out.writeObjectInternal(toWrite, null, new Class[0]);
		}
	}
}
