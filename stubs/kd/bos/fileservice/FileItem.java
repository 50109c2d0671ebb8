// Host stand-in: a file to upload.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String name;
    private final String path;
    private final InputStream in;

    public FileItem(String name, String path, InputStream in) {
        this.name = name;
        this.path = path;
        this.in = in;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return in;
    }
}
