/*
 * Holds one ObjectMapper that the server, tools and converter share for reading and writing JSON;
 * FAIL_ON_EMPTY_BEANS is off, so objects with no properties are written as {} instead of throwing.
 */
package t3.mcp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

/** The Jackson mapper the MCP tools and server share to write their JSON answers. */
public final class McpJson {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private McpJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** Writer for tool results: indented, so an AI client reads them easily. */
    public static ObjectWriter writer() {
        // Each call makes a new pretty-printing writer with the mapper's settings.
        return MAPPER.writerWithDefaultPrettyPrinter();
    }
}
