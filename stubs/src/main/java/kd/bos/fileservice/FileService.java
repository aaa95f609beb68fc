// Stand-in for the platform's file service: files kept on local disk under one folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }

    /** Stores the item under its path and returns that path. */
    public String upload(FileItem item) {
        try {
            Path target = resolve(item.getPath());
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(resolve(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where a stored path is on disk. */
    public String getRealPath(String path) {
        return resolve(path).toAbsolutePath().toString();
    }
}
