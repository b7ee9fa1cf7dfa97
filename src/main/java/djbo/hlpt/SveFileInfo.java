package djbo.hlpt;

import java.io.File;

/**
 * The file an image is saved to, whether the image changed since, and the JPEG quality (zoom) it
 * is saved with; tileX and tileY tell that the last image written had transparent (tileX) or
 * partly transparent (tileY) pixels.
 */
final class SveFileInfo {
    File file;
    boolean modified;
    float zoom = HFrm.getMaxJpegQuality();
    boolean tileX;
    boolean tileY;
    boolean tiled;

    final void reset() {
        file = null;
        modified = false;
        zoom = HFrm.getMaxJpegQuality();
        tileX = tileY = false;
    }

    /**
     * Keeps the tile flags, unlike assignFile, which keeps zoom instead.
     */
    final void setFile(File file) {
        this.file = file;
        modified = false;
        zoom = HFrm.getMaxJpegQuality();
    }

    final void assignFile(File file) {
        this.file = file;
        modified = false;
        tileX = tileY = false;
    }

    /**
     * At most one of tileX and tileY ends up set; tiled also needs a background that is not
     * transparent.
     */
    final void applyMode(byte trans, PrecalcedPnt bg) {
        tileX = tileY = false;
        if (trans == ImUtils.BITMASK) tileX = true;
        if (trans == ImUtils.TRANSLUCENT) tileY = true;
        tiled = (tileX || tileY) && !bg.isTransparent();
    }
}
