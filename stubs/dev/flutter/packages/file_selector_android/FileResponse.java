// Stand-in for file_selector_android's Pigeon class FileResponse, as its codec decodes it: the
// fields that the codec carries.
package dev.flutter.packages.file_selector_android;

public final class FileResponse {
    private final String path;
    private final String mimeType;
    private final String name;
    private final long size;
    private final byte[] bytes;

    public FileResponse(String path, String mimeType, String name, long size, byte[] bytes) {
        this.path = path;
        this.mimeType = mimeType;
        this.name = name;
        this.size = size;
        this.bytes = bytes;
    }

    /**
     * Only path has a getter; Pigeon's class has one per field.
     */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "FileResponse{path=" + path + ", mimeType=" + mimeType + ", name=" + name + ", size=" + size + "}";
    }
}
