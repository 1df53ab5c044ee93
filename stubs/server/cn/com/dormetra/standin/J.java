// Test stand-in for the app's backend (stubs/server): small JSON helpers over Jackson's tree model.
package cn.com.dormetra.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class J {
    static final ObjectMapper M = new ObjectMapper();

    private J() {
    }

    /** An object of key, value pairs; a null value is written as JSON null. */
    static ObjectNode o(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            n.set((String) kv[i], node(kv[i + 1]));
        }
        return n;
    }

    static ArrayNode a(Collection<?> values) {
        ArrayNode n = M.createArrayNode();
        for (Object v : values) {
            n.add(node(v));
        }
        return n;
    }

    static JsonNode node(Object v) {
        if (v == null) {
            return NullNode.getInstance();
        }
        if (v instanceof JsonNode) {
            return (JsonNode) v;
        }
        if (v instanceof Collection) {
            return a((Collection<?>) v);
        }
        return M.valueToTree(v);
    }

    static JsonNode parse(String text) {
        try {
            return text == null || text.isEmpty() ? null : M.readTree(text);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean has(JsonNode n, String k) {
        return n != null && n.has(k) && !n.get(k).isNull();
    }

    /** The value as text (numbers and booleans too), def when absent or null. */
    static String s(JsonNode n, String k, String def) {
        if (!has(n, k)) {
            return def;
        }
        JsonNode v = n.get(k);
        return v.isValueNode() ? v.asText() : v.toString();
    }

    static long l(JsonNode n, String k, long def) {
        try {
            return has(n, k) ? Long.parseLong(s(n, k, "").trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean b(JsonNode n, String k, boolean def) {
        return has(n, k) ? "true".equalsIgnoreCase(s(n, k, "")) : def;
    }

    /** Ids listed in an array (strings or numbers). */
    static List<Long> ids(JsonNode n, String k) {
        List<Long> out = new ArrayList<>();
        if (has(n, k) && n.get(k).isArray()) {
            for (JsonNode v : n.get(k)) {
                try {
                    out.add(Long.parseLong(v.asText().trim()));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return out;
    }
}
