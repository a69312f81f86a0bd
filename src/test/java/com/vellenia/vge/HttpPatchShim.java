package com.vellenia.vge;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Host shim: the JVM's HttpURLConnection refuses the PATCH method that Volley (the app's Graph event update) uses.
 * This puts PATCH in place of TRACE in its list of allowed methods (the array's contents, which the JIT does not
 * fold), so the request goes out as a real PATCH. Installed by the tests and the start command.
 */
public final class HttpPatchShim {

    private HttpPatchShim() {
    }

    public static void install() {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Class.forName(HttpURLConnection.class.getName(), true, null);
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            String[] allowed = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            List<String> names = Arrays.asList(allowed);
            if (!names.contains("PATCH")) {
                allowed[names.indexOf("TRACE")] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
