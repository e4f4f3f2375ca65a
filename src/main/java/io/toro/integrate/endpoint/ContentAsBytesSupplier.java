/*
 * Reads a file's whole content as bytes on each get call, using either a file fixed at
 * construction or one fetched from a supplier on every call. A null, missing or non-regular file
 * gives an empty array, and an I/O failure becomes an unchecked exception.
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

final class ContentAsBytesSupplier implements Supplier<byte[]> {

    private static final Logger logger = LoggerFactory.getLogger(ContentAsBytesSupplier.class);

    private final Supplier<File> fileSupplier;

    ContentAsBytesSupplier(File file) {

        // Null is rejected before the file is captured, so the lambda below cannot yield null for
        // this constructor.
        Preconditions.checkNotNull(file, "null file");

        this.fileSupplier = () -> file;

    }

    ContentAsBytesSupplier(Supplier<File> fileSupplier) {
        this.fileSupplier = Preconditions.checkNotNull(fileSupplier, "null file supplier");
    }

    @Override
    public byte[] get() {

        File file = fileSupplier.get();

        // A directory or a path that does not exist fails isFile, so it takes the empty-array path
        // just as null does.
        if (file != null && file.isFile()) {
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                return ByteStreams.toByteArray(inputStream);
            } catch (IOException cause) {
                throw new RuntimeException("Failed to read bytes from " + file.getName() + " due to i/o exception. ", cause);
            }

        } else {
            logger.debug("The supplier '{}' returned null file, so an empty byte array is returned", fileSupplier);
        }

        return new byte[0];
    }

}
