/*
 * Tests a CacheManager built from a config file in which each top-level block names a cache and
 * picks its provider and settings. The manager helper writes the given text to a temporary
 * caches.conf and creates the manager from that file.
 */
package io.toro.integrate.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheManagerTest {

    @TempDir
    Path dir;

    private CacheManager manager(String config) throws Exception {
        return CacheManager.create(Files.writeString(dir.resolve("caches.conf"), config).toFile());
    }

    @Test
    void cachesFromConfigFile() throws Exception {
        try (CacheManager manager = manager("users { provider = guava, maximum-size = 10 }")) {
            Cache<String, Integer> users = manager.getCache("users");
            users.put("a", 1);
            assertEquals(1, users.get("a"));
            // A second getCache for the same name returns the same instance.
            assertSame(users, manager.getCache("users"));
            users.invalidate("a");
            assertNull(users.get("a"));
        }
    }

    @Test
    void unusableConfigFails() throws Exception {
        // The manager is created without error even though no cache in this config can be built.
        CacheManager manager = manager("noProvider { maximum-size = 1 }\nunknown { provider = nothing }");
        for (String name : new String[] {"missing", "noProvider", "unknown"}) {
            // A name absent from the file, a block with no provider and an unknown provider each
            // throw CacheManagerException at getCache.
            assertThrows(CacheManagerException.class, () -> manager.getCache(name), name);
        }
        // A config file that does not exist is also reported as CacheManagerException.
        assertThrows(CacheManagerException.class,
            () -> CacheManager.create(new File(dir.toFile(), "none.conf")).getCache("users"));
    }
}
