/*
 * Writes test files at absolute paths, first moving any file already there to a sibling with a
 * fixed suffix. After each test it deletes what it wrote and moves each original back. As a JUnit
 * rule, after runs when the test ends, whether it passes or fails.
 */
package rnaseq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Writes test input at the fixed paths a program reads, moving any file already there aside and
 * putting it back afterwards.
 */
public class FixedPathFiles extends ExternalResource {

    private final List<Path> written = new ArrayList<>();

    public void write(String path, byte[] content) throws IOException {
        final Path p = Paths.get(path);
        // Creates any missing parent directories.
        Files.createDirectories(p.getParent());
        if (Files.exists(p)) {
            Files.move(p, aside(p), StandardCopyOption.REPLACE_EXISTING);
        }
        written.add(p);
        Files.write(p, content);
    }

    public void write(String path, String content) throws IOException {
        write(path, content.getBytes("UTF-8"));
    }

    @Override
    protected void after() {
        try {
            for (Path p : written) {
                Files.delete(p);
                if (Files.exists(aside(p))) {
                    Files.move(aside(p), p);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Path aside(Path p) {
        // The suffix goes on the full path, so the aside copy stays in the same directory and the
        // move stays on one file system.
        return Paths.get(p + ".movedAsideByTest");
    }
}
