package com.galmevex.mars;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what the server and client send each other, and no other type: java.lang and java.util
 * types, arrays of them, of Serializable or of primitives, and this library's and its apps' own
 * classes. Any other class is refused before it is loaded; its object's bytes are skipped, so the
 * stream reads on.
 */
class JMT_ObjectInputStream extends ObjectInputStream {

    JMT_ObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // an array names its element type, as in [Ljava.lang.String; or [B
        String type = desc.getName().replaceFirst("^\\[+(L|[ZBCSIJFD]$)", "").replace(";", "");
        String pack = type.lastIndexOf('.') < 0 ? "" : type.substring(0, type.lastIndexOf('.'));
        if (!(type.isEmpty() || pack.equals("java.lang") || pack.equals("java.util") || type.equals("java.io.Serializable")
                || pack.startsWith("com.galmevex"))) {
            throw new ClassNotFoundException(desc.getName() + " is not sent between the server and client");
        }
        return super.resolveClass(desc);
    }
}
