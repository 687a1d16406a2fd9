// Stand-in for file_selector_android's Pigeon class FileTypes, as its codec decodes it.
package dev.flutter.packages.file_selector_android;

import java.util.List;

public final class FileTypes {
    private final List<String> mimeTypes;
    private final List<String> extensions;

    public FileTypes(List<String> mimeTypes, List<String> extensions) {
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
    }

    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
