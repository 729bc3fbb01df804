package app.camera;

import android.hardware.camera2.DngCreator;
import android.media.Image;

/**
 * No-op holder; the given creator and image are ignored.
 */
public class DngWriter {

    /**
     * Neither argument is stored or closed, so callers keep ownership of both.
     */
    public DngWriter(final DngCreator dngCreator, final Image image) {}

}
