package djbo.hlpt;

import java.awt.image.BufferedImage;

//! Paints to the background of a strip slider.
//! 
abstract class StripImagePainter {

    /**
     * Paints the strip background into img; obj is an extra value passed by the caller.
     */
    abstract void paintStrip(BufferedImage img, Object obj);
}
