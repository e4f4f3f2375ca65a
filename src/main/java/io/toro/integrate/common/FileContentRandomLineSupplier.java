/*
 * Supplies a random line of a UTF-8 text file, choosing the line index from the line count saved
 * on an earlier read. A missing file or a read error gives an empty string. Lines are recounted
 * only when the file's modification time is newer than the one last seen, and a recount forces a
 * full read; otherwise reading stops at the chosen line.
 */
package io.toro.integrate.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileContentRandomLineSupplier implements Supplier<String> {

    private final Random random = new Random();
    private final AtomicLong lastModifiedTime = new AtomicLong(0);
    private final AtomicInteger lastKnownNumberOfLines = new AtomicInteger(0);
    private final File file;

    public FileContentRandomLineSupplier(File file) {
        this.file = Preconditions.checkNotNull(file, "file can't be null");
    }

    @Override
    public String get() {
        if (!file.isFile())
            return "";

        String result = "";
        try {
            result = Files.readLines(file, Charsets.UTF_8, new MaxLinesCountingLineFinder());
        } catch (IOException e) {
            // Unlikely to happen as we always check the file before reading it.
            // However potentially there is a race condition which might cause this
        }

        return result;
    }

    @VisibleForTesting
    int getLastKnownNumberOfLines() {
        return lastKnownNumberOfLines.get();
    }

    private class MaxLinesCountingLineFinder implements LineProcessor<String> {

        private final int lineToFind;
        private final boolean needLinesRecount;
        private int currentLine;
        private boolean continueProcessing;
        private String result;

        private MaxLinesCountingLineFinder() {
            this.currentLine = 0;
            this.result = "";

            int lastLineCount = lastKnownNumberOfLines.get();
            // With no count yet, index 0 is used, so the first call on a new file returns its
            // first line while recounting; with 5 lines known, nextInt(5) picks an index from 0 to
            // 4.
            this.lineToFind = lastLineCount > 0 ? random.nextInt(lastLineCount) : 0;
            this.continueProcessing = true;
            if (file.lastModified() > lastModifiedTime.get()) {
                lastModifiedTime.set(file.lastModified());
                needLinesRecount = true;
            } else {
                needLinesRecount = false;
            }
        }

        @Override
        public boolean processLine(String line) throws IOException {
            // The post-increment compares before counting, so after a full read currentLine equals
            // the number of lines. If the file now has fewer lines than lineToFind, result stays
            // empty.
            if (currentLine++ == lineToFind) {
                continueProcessing = false;
                result = line;
            }

            //We need to go through the whole file if we want to count the number
            //of lines. Returning true makes sure we continue until the end.
            return continueProcessing || needLinesRecount;
        }

        @Override
        public String getResult() {
            if (needLinesRecount) {
                // Only a full read gives a true count, so a read that stopped early leaves the
                // stored count as it was.
                lastKnownNumberOfLines.set(currentLine);
            }

            return result;
        }
    }
}
