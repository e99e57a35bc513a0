/*
 * Builds a configured XStream instance for the settings files, and each call returns a new one.
 */
package app.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * XStream instances for the program's settings files: only the program's own types, the JDK's value and
 * collection types, the driver's read-preference and write-concern types and SWT colours may be read back.
 */
public final class XmlSerializers {

    private XmlSerializers() {
    }

    public static XStream createXStream() {
        XStream xstream = new XStream();
        // Starts by denying every type, then adds back null, primitives and the listed hierarchies
        // and patterns; a type matched by none of them is refused when read.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(java.util.Collection.class);
        xstream.allowTypeHierarchy(java.util.Map.class);
        // Allowing Enum's hierarchy admits every enum, whatever its package.
        xstream.allowTypeHierarchy(java.lang.Enum.class);
        // A single star matches classes in that package only, and a double star includes
        // subpackages. So "app.**" admits app.utils types, while "java.util.*" alone does not
        // reach java.util.concurrent.
        xstream.allowTypesByWildcard(new String[] {
                "java.lang.*", "java.util.*", "java.time.*", "java.math.*", "java.net.URI", "java.io.File",
                "java.nio.file.*", "app.**", "t3.**", "task.**", "sharing.**", "mcp.**", "schema.**", "eldanex.**",
                "elderex.**", "utils.**", "org.bson.types.*", "org.bson.Document", "com.mongodb.TagSet",
                "com.mongodb.Tag", "com.mongodb.WriteConcern", "com.mongodb.ReadPreference", "org.eclipse.swt.graphics.RGB"
        });
        // Elements with no matching field are skipped instead of failing the read, so a file with
        // extra elements still loads.
        xstream.ignoreUnknownElements();
        return xstream;
    }
}
