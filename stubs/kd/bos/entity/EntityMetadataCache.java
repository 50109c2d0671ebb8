// Host stand-in: the metadata cache: reads metadata/<form>.form from the class path.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** An entity without a metadata file has no declared fields. */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            BasedataEntityType type = new BasedataEntityType(n);
            InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + n + ".form");
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    reader.lines().filter(l -> !l.isBlank()).forEach(type::parse);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return type;
        });
    }
}
