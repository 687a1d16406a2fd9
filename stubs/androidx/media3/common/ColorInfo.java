// Stand-in for media3's ColorInfo.
package androidx.media3.common;

/**
 * Holds no color range, unlike media3's ColorInfo.
 */
public final class ColorInfo {
    public final int colorSpace;
    public final int colorTransfer;

    public ColorInfo(int colorSpace, int colorTransfer) {
        this.colorSpace = colorSpace;
        this.colorTransfer = colorTransfer;
    }
}
