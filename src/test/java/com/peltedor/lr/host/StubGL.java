/*
 * Builds a java.lang.reflect.Proxy for any GL interface, with one handler answering every call by
 * method name. Object methods work by identity, status and parameter queries write fixed values
 * into the caller's buffer, and id generators draw from one counter per proxy. Any call not
 * matched by name falls to a default chosen by its return type, so a new GL method needs no change
 * here unless its answer matters.
 */
package com.peltedor.lr.host;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host part: a stand-in OpenGL ES driver (Robolectric has no GPU). Shaders compile and link, glGen*
 * hands out ids, queries answer sane values; nothing is drawn.
 */
public final class StubGL {
    private StubGL() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> iface) {
        AtomicInteger ids = new AtomicInteger(1);
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                // a[0] is the other operand; comparing by identity keeps each proxy equal only to
                // itself.
                case "equals": return proxy == a[0];
                case "toString": return "StubGL";
                case "glGetShaderiv": case "glGetProgramiv": {
                    int pname = (Integer) a[1];
                    IntBuffer out = (IntBuffer) a[2];
                    // ACTIVE_UNIFORMS / ACTIVE_ATTRIBUTES -> 0; COMPILE_STATUS, LINK_STATUS and the rest -> 1
                    out.put(out.position(), (pname == 0x8B86 || pname == 0x8B89) ? 0 : 1);
                    return null;
                }
                case "glGetIntegerv": { IntBuffer out = (IntBuffer) a[1]; out.put(out.position(), 4096); return null; }
                case "glGetFloatv": { FloatBuffer out = (FloatBuffer) a[1]; out.put(out.position(), 1f); return null; }
                case "glGetString": return "OpenGL ES 2.0";
                case "glGetShaderInfoLog": case "glGetProgramInfoLog": return "";
                case "glGetUniformLocation": return 1;
                case "glCheckFramebufferStatus": return 0x8CD5;
                case "glGenBuffers": case "glGenTextures": case "glGenFramebuffers": case "glGenRenderbuffers":
                    // Only the (count, IntBuffer) form fills the buffer. For example, count 2 with
                    // the counter at 5 writes 5 and 6 at position and position+1 and leaves the
                    // counter at 7. Other overloads break out to the generic id path below.
                    if (a.length == 2 && a[1] instanceof IntBuffer) {
                        IntBuffer b = (IntBuffer) a[1];
                        for (int i = 0; i < (Integer) a[0]; i++) b.put(b.position() + i, ids.getAndIncrement());
                        return null;
                    }
                    break;
                default:
            }
            // Reached by glGen* overloads with other signatures and by any glCreate*, each of
            // which takes the next id from the shared counter.
            if (m.getName().startsWith("glGen") || m.getName().startsWith("glCreate")) return ids.getAndIncrement();
            // Every other call is answered by its return type: true, zero of the matching kind, an
            // empty string, or null otherwise.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return Boolean.TRUE;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        });
    }
}
