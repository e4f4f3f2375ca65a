/*
 * Reads a file's whole content as text on each get call, using either a file fixed at construction
 * or one fetched from a supplier on every call. Returns null rather than an empty string when no
 * regular file is available, and wraps I/O failures in an unchecked exception.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ContentAsStringSupplier implements Supplier<String> {

    private static final Logger logger = LoggerFactory.getLogger(ContentAsStringSupplier.class);

    private final Supplier<File> fileSupplier;

    ContentAsStringSupplier(File file) {

        Preconditions.checkNotNull(file, "null file");

        this.fileSupplier = () -> file;

    }

    ContentAsStringSupplier(Supplier<File> fileSupplier) {
        this.fileSupplier = Preconditions.checkNotNull(fileSupplier, "null file supplier");
    }

    @Override
    public String get() {

        File file = fileSupplier.get();

        if (file != null && file.isFile()) {
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                // The bytes are decoded with the platform default charset, so the same file can
                // give different text on differently configured machines.
                return new String(ByteStreams.toByteArray(inputStream));
            } catch (IOException cause) {
                throw new RuntimeException("Failed to read bytes from " + file.getName() + "  due to i/o exception. ", cause);
            }

        } else {
            logger.debug("The supplier '{}' returned null file, so an null string is returned", fileSupplier);
        }

        // Null is also returned for a path that exists but is a directory.
        return null;
    }

}
