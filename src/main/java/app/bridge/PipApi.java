/*
 * Gathers the API 26 picture-in-picture constructor and builder calls behind static methods.
 * prepare is an empty step that callers run before them.
 */
package app.bridge;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.Rect;
import android.graphics.drawable.Icon;

/** The API 26 picture-in-picture calls that PipController makes. */
public final class PipApi {
    /**
     * No instances; every member is static.
     */
    private PipApi() {
    }

    /** Called before the API 26 calls below; they need nothing readied on this platform level. */
    public static void prepare() {
    }

    /**
     * The action fires its pending intent when its button is tapped in the PiP window.
     */
    public static RemoteAction createAction(Icon icon, CharSequence title, CharSequence description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Sets the hint on the builder it is given and returns nothing, so callers keep chaining on
     * their own reference.
     */
    public static void setSourceRect(PictureInPictureParams.Builder builder, Rect sourceRect) {
        builder.setSourceRectHint(sourceRect);
    }
}
