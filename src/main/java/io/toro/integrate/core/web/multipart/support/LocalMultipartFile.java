/*
 * Presents a file already on the local disk through Spring's MultipartFile interface, so code that
 * accepts uploads can also accept a stored file. The name and content type are fixed at
 * construction. Size, emptiness, bytes and streams are read from the path on each call. transferTo
 * moves the file rather than copying it, so afterwards isEmpty reports true for this object.
 */
package io.toro.integrate.core.web.multipart.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;

public final class LocalMultipartFile implements MultipartFile {

	private final Path file;
	private final String mediaType;
	private final String fileName;

	public LocalMultipartFile(final Path file, final MediaType mediaType) {
		this.file = file;
		this.mediaType = mediaType.toString();
		// Both getName and getOriginalFilename return this last path element; for example,
		// /tmp/up/report.pdf gives report.pdf.
		this.fileName = file.getFileName().toString();
	}

	@Override
	public String getName() {
		return this.fileName;
	}

	@Override
	public String getOriginalFilename() {
		return this.getName();
	}

	@Override
	public String getContentType() {
		return this.mediaType;
	}

	@Override
	public boolean isEmpty() {
		// A missing file, a read failure or a file of zero bytes all count as empty, and the whole
		// file is read into memory to decide.
		if (Files.notExists(this.file))
			return true;
		try {
			return this.getBytes().length <= 0;
		} catch (final Exception e) {
			return true;
		}
	}

	@Override
	public long getSize() {
		return this.file.toFile().length();
	}

	@Override
	public byte[] getBytes() throws IOException {
		try (final InputStream is = Files.newInputStream(this.file);
				final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

			IOUtils.copy(is, baos);
			return baos.toByteArray();

		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return Files.newInputStream(this.file);
	}

	@Override
	public void transferTo(final File dest) throws IOException, IllegalStateException {
		// create the destination's parent directories, not the destination itself
		final File parent = dest.getParentFile();
		if (parent != null)
			parent.mkdirs();
		Files.move(this.file, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

}
