/*
 * Builds object streams that look up the classes of serialized objects in OSGi bundles first and
 * in the stream's default way after, and reads objects from those streams. getDeserializePluginIds
 * gives a one-bundle list, the bundle of this class, to hand to getObjectInputStream. deSerialize
 * then reads one object at a time from the stream that comes back.
 */
package com.m7.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Reads serialized objects whose classes live in plug-in bundles.
 */
public class SerializeUtil {

    /**
     * @return the bundles whose classes may be read back: this plug-in's
     */
    public static Bundle[] getDeserializePluginIds() {
        // FrameworkUtil.getBundle gives null when the class was not loaded by a bundle;
        // resolveClass skips such null entries.
        return new Bundle[] {FrameworkUtil.getBundle(SerializeUtil.class)};
    }

    /**
     * @param bundles the bundles whose class loaders resolve the classes read
     * @return a stream that resolves classes through those bundles, then as usual
     */
    public static ObjectInputStream getObjectInputStream(InputStream in, final Bundle[] bundles)
        throws IOException {
        return new ObjectInputStream(in) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                // Bundles are tried in array order and the first one that loads the name wins. A
                // bundle that cannot load it throws, and the next one is tried.
                for (int i = 0; i < bundles.length; i++) {
                    try {
                        if (bundles[i] != null) {
                            return bundles[i].loadClass(desc.getName());
                        }
                    }
                    catch (ClassNotFoundException ex) {
                        // try the next one
                    }
                }
                // Reached when every bundle failed or was null, or the array is empty; the
                // standard ObjectInputStream lookup then decides.
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * @return the next object of the stream
     */
    public static Object deSerialize(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Reads exactly one object per call; at the end of the stream ObjectInputStream throws
        // EOFException.
        return in.readObject();
    }
}
