package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * PAINT APPLICATION GRAPHIC OVERLAY THAT REPRESENTS TEXT
 *
 */
final class TxtGraphOvrl extends AbstractGraphOvrl {

    private String text; //the text being rendered
    private String[] lines; //the text split into lines
    private Font font; //the font in which the text is rendered
    private boolean useGlyphVectors; //whether to use text layout (false) or glyph vectors (true)
    private Paint color = Color.BLACK; //the color of the text
    private int y; //the overlay's y-coordinate on the canvas
    private int x; //the overlay's x-coordinate on the canvas
    private int originX; //x-offset accumulated by translations since the last reset
    private int originY; //y-offset accumulated by translations since the last reset
    private double angle; //the angle of rotation
    private boolean visible; //whether the overlay is visible
    private int caret; //caret position
    private boolean underlined; //whether the text is underlined
    private boolean doubleStrikethrough; //whether the text is double-strikethrough
    private boolean strikethrough; //whether the text is strikethrough
    private boolean outlined; //whether the text is outlined
    private float outlineWidth; //the width of the outline when applicable
    private byte alignment = (byte) 0; //the text alignment (0 = left)
    private float scale = 1.0f; //line spacing scale
    private LineShapeAndWidth[] lineShapes; //the shapes of each rendered line of text (in glyphs)
    private Polygon bounds; //the bounding polygon

    /**
     * Constructs a new text graphical overlay.
     * @param canvas the canvas containing the overlay.
     * @param font the font in which the text is rendered
     */
    TxtGraphOvrl(final ImCanv canvas, final Font font) {
        super(canvas);
        setFont(font);
    }

    /**
     * Sets the current text, splitting the text into separate lines, and
     * validates the caret position.
     * @param text the new text
     */
    private void setText(final String text) {
        final String newText;
        this.text = newText = TxtGraphOvrl.stripControls(text);
        if (newText == null) {
            this.lines = null;
        } else {
            final int textLen = newText.length();
            final List<StringBuilder> tempLines;
            StringBuilder tempLine = new StringBuilder();
            (tempLines = new LinkedList<StringBuilder>()).add(tempLine);
            char charValue;
            // Each '\n' starts a new line, so n newlines always give n+1 lines, and a trailing
            // newline yields a final empty line; the newline itself is not stored in any line.
            for (int charOffset = 0; charOffset < textLen; ++charOffset) {
                if ((charValue = newText.charAt(charOffset)) == '\n') {
                    tempLine = new StringBuilder();
                    tempLines.add(tempLine);
                } else {
                    tempLine.append(charValue);
                }
            }
            final String[] tempStrs = new String[tempLines.size()];
            int lineIndex = 0;
            final Iterator<StringBuilder> linesIter = tempLines.iterator();
            while (linesIter.hasNext()) {
                tempStrs[lineIndex++] = linesIter.next().toString();
            }
            this.lines = tempStrs;
        }
        this.bounds = null;
        // The caret is only pulled down here, never up; a null text clamps it to 0.
        final int caretUpperLimit = (newText == null) ? 0 : newText.length();
        if (this.caret > caretUpperLimit) {
            this.caret = caretUpperLimit;
        }
    }

    /**
     * Returns the current text.
     * @return the current text
     */
    final String getText() {
        return this.text;
    }

    /**
     * Clears the overlay.
     */
    final void clear() {
        this.setText(null);
        this.lineShapes = null;
    }

    /**
     * Returns a the specified text, stripped of all control characters.
     * @param text the text to be stripped
     * @return the specified text, stripped of all control characters
     */
    private static String stripControls(final String text) {
        String newText = text;
        if (text != null && text.length() > 0) {
            final StringBuilder sb;
            int index;
            // Deletion runs from the end so removing a character does not shift the indexes still
            // to be visited.
            for (index = (sb = new StringBuilder(text)).length() - 1; index >= 0; --index) {
                if (TxtGraphOvrl.isControlChar(sb.charAt(index))) {
                    sb.deleteCharAt(index);
                }
            }
            newText = sb.toString();
        }
        return newText;
    }

    /**
     * Inserts the specified text at the current caret position, and advances
     * the caret by the length of the text.
     * @param text the text to be inserted
     */
    final void insertText(final String text) {
        final String cText;
        String newText;
        if ((cText = TxtGraphOvrl.stripControls(text)) != null && cText.length() > 0) //remove unwanted characters
        {
            if (this.text != null && this.text.length() != 0) {
                String[] pString = null;
                if (this.lines != null) {
                    pString = new String[this.lines.length];
                    for (int index = 0; index < pString.length; ++index) {
                        pString[index] = this.lines[index];
                    }
                }
                String lText = this.text.substring(0, this.caret);
                String rText = "";
                if (this.caret < this.text.length()) {
                    rText = this.text.substring(this.caret, this.text.length());
                }
                newText = lText + cText + rText;
                this.setText(newText);
                // The previous lines are copied before setText replaces them, because
                // dropStaleShapes needs old and new lines side by side to decide which cached
                // shapes survive.
                this.dropStaleShapes(pString, this.lines);
            } else {
                this.setText(cText);
                this.lineShapes = null;
            }
            // Caret advances after setText so the clamp in setCaret uses the new, longer text;
            // advancing first would be clamped to the old length.
            this.moveCaret(cText.length()); //set caret after the new text
        }
    }

    /**
     * Deletes the specified number of characters before the caret position.
     * @param amount the number of characters to be deleted
     */
    final void deleteBeforeCaret(int amount) {
        if (this.text != null && this.text.length() > 0) //do nothing on empty text
        {
            String[] pString = null;
            // Deletion is capped at the caret, so at most the characters before it are removed and
            // the substring start never goes negative.
            if (amount > this.caret) {
                amount = this.caret;
            }
            if (amount > 0) {
                if (this.lines != null) {
                    pString = new String[this.lines.length];
                    for (int index = 0; index < pString.length; ++index) {
                        pString[index] = this.lines[index];
                    }
                }
                final String lText = this.text.substring(0, this.caret - amount);
                String rText = "";
                if (this.caret < this.text.length()) {
                    rText = this.text.substring(this.caret, this.text.length());
                }
                // The caret is moved before the text shrinks; setCaret clamps against the current,
                // still longer text, so moving afterwards could clamp to the new length first and
                // land wrongly.
                this.moveCaret(-amount); //deleting before caret
                this.setText(lText + rText);
                this.dropStaleShapes(pString, this.lines);
            }
        }
    }

    /**
     * Discards shapes after a line changes.
     * @param oldLines the previous set of lines.
     * @param newLines the new set of lines.
     */
    private void dropStaleShapes(final String[] oldLines, final String[] newLines) {
        final LineShapeAndWidth[] cShapes;
        if ((cShapes = this.lineShapes) != null) {
            // Only slots whose line text changed are cleared, so an edit on one line keeps the
            // cached outlines of the others; drawShapes later rebuilds just the null slots.
            for (int lIndex = 0; lIndex < cShapes.length; ++lIndex) {
                if (cShapes[lIndex] != null) //shape isn't null
                {
                    final String lOldLine;
                    final String lNewLine;
                    // A null array is treated like an array of nulls for the indexes compared, so
                    // only when an array exists and is too short does the line count as absent.
                    if (oldLines != null && lIndex >= oldLines.length) {
                        lOldLine = null;
                    } else {
                        lOldLine = oldLines[lIndex];
                    }
                    if (newLines != null && lIndex >= newLines.length) {
                        lNewLine = null;
                    } else {
                        lNewLine = newLines[lIndex];
                    }
                    // A slot is kept when both strings are the same object or equal; the reference
                    // test also covers both being null, which equals() alone could not.
                    if (lOldLine != lNewLine && (lOldLine == null || !lOldLine.equals(lNewLine))) {
                        cShapes[lIndex] = null;
                    }
                }
            }
        }
    }

    /**
     * Sets the font to be used.
     * @param font the font to be used.
     */
    final void setFont(final Font font) {
        if (font != null && (this.font == null || !font.equals(this.font))) {
            this.font = font;
            // Fonts that cannot display both 'a' and 'z' are drawn glyph by glyph through
            // toGlyphCodes instead of through TextLayout.
            this.useGlyphVectors = !font.canDisplay('a') || !font.canDisplay('z');
            this.lineShapes = null;
            this.bounds = null;
        }
    }

    /**
     * Sets the y-coordinate of the overlay.
     * @param y the y-coordinate to be used.
     */
    private void setY(final int y) {
        if (this.y != y) {
            this.y = y;
            this.bounds = null;
        }
    }

    /**
     * Sets the x-coordinate of the overlay.
     * @param x the x-coordinate to be used.
     */
    private void setX(final int x) {
        if (this.x != x) {
            this.x = x;
            this.bounds = null;
        }
    }

    /**
     * Sets the color of the overlay.
     * @param color the color to be used.
     */
    final void setColor(final Paint color) {
        if (color != null) {
            this.color = color;
        }
    }

    /**
     * Sets whether the text is visible.
     * @param visible true if the text is to be visible. False otherwise.
     */
    final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets whether the text is underlined.
     * @param underlined true if the text is to be underlined. False otherwise
     */
    final void setUnderlined(final boolean underlined) {
        if (underlined != this.underlined) //underlined mode has changed
        {
            this.underlined = underlined;
            this.lineShapes = null; //reset shapes.
        }
    }

    /**
     * Sets whether the text is strike through.
     * @param strikethrough true if the text is to be strikethrough. False otherwise
     */
    final void setStrikethrough(final boolean strikethrough) {
        if (strikethrough != this.strikethrough) //strikethrough mode has changed
        {
            this.strikethrough = strikethrough;
            this.lineShapes = null; //reset shapes.
        }
    }

    /**
     * Sets whether the text is double-strike through.
     * @param doubleStrikethrough true if the text is to be double-strikethrough. False otherwise
     */
    final void setDoubleStrikethrough(final boolean doubleStrikethrough) {
        if (doubleStrikethrough != this.doubleStrikethrough) //Double-strikethrough mode has changed
        {
            this.doubleStrikethrough = doubleStrikethrough;
            this.lineShapes = null; //reset shapes.
        }
    }

    /**
     * Sets whether the text is outlined, and the width of the outline.
     * @param outlined true if the text is to be outlined. False otherwise.
     * @param width the width of the outline.
     */
    final void setOutline(final boolean outlined, final float width) {
        // A width change alone is ignored while not outlined; the width is stored only on a mode
        // change or while outlined.
        if (this.outlined != outlined //outline mode has changed, or
            ||
                (outlined && this.outlined //dealing with outlined text, and
                    &&
                    this.outlineWidth != width)) //outline width has changed
        {
            this.outlined = outlined;
            this.outlineWidth = width;
            this.bounds = null; //reset bounds.
        }
    }

    /**
     * Sets the angle of rotation in degrees.
     * @param deg the angle of rotation in degrees. Any value that is NaN will
     * be ignored.
     */
    final void setAngleDegrees(final double deg) {
        final double lRad;
        // Degrees become radians; e.g. 90 becomes about 1.5708, and a repeat of the same angle
        // leaves the bounds cached.
        if (!Double.isNaN(deg) && (lRad = deg * Math.PI / 180.0) != this.angle) {
            this.angle = lRad;
            this.bounds = null;
        }
    }

    /**
     * Sets the text alignment. Values other than 0, 1, or 2 will default to
     * left-alignment.
     * @param alignment the alignment code. 0 = left, 1 = center, 2 = right.
     */
    final void setAlignment(final byte alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns the current text alignment code.
     * @return the current text alignment code.
     */
    final byte getAlignment() {
        return this.alignment;
    }

    /**
     * Sets the line spacing scale.
     * @param scale the scale. 1.0 = normal spacing.
     */
    final void setScale(final float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            this.bounds = null;
        }
    }

    /**
     * Returns the line spacing scale.
     * @return the scale 
     */
    final float getScale() {
        return this.scale;
    }

    /**
     * Sets the caret position for the text. The caret position is de facto
     * clamped to the range 0 to the length of the string.
     * @param caret the position to be set for the caret.
     */
    private void setCaret(int caret) {
        final int strLen = (this.text == null) ? 0 : this.text.length();
        if (caret < 0) {
            caret = 0;
        } else if (caret > strLen) {
            caret = strLen;
        }
        if (this.caret != caret) //caret position has changed
        {
            this.caret = caret;
            this.canvas.repaint();
        }
    }

    /**
     * Returns the caret position.
     * @return the caret position
     */
    final int getCaret() {
        return this.caret;
    }

    /**
     * Moves the text caret the specified number of characters after its current
     * position. To move the caret backwards, simply pass a negative value. The
     * caret is clamped such that it will not be set to a negative value or to
     * exceed the length of the text.
     * @param offset the number of characters to move the caret after its
     * current point. Negative values will move the caret before its current
     * point.
     */
    final void moveCaret(final int offset) {
        this.setCaret(this.caret + offset);
    }

    /**
     * Checks whether a point is contained by the graphical overlay.
     *
     * @param x the x-coordinate of the specified point.
     * @param y
     * the y-coordinate of the specified point.
     * @return true if the specified point is contained by the overlay. False
     * otherwise.
     */
    final boolean contains(final int x, final int y) {
        if (this.bounds == null) //no bounds stored
        {
            this.bounds = this.makePolygon(
                this.measureBounds(this.x, this.y), this.x, this.y);
        }
        if (this.bounds != null) {
            return this.bounds.contains(x, y);
        } else {
            return false;
        }
    }

    /**
     * Gets the bounds of the visible portion of this
     * <code>AbstractGraphOvrl</code>.
     * @return the bounds of the visible portion of this
     * <code>AbstractGraphOvrl</code>.
     */
    public final Rectangle getBounds() {
        if (this.bounds == null) //no bounds stored
        {
            this.bounds = this.makePolygon(
                this.getBoundsFor(this.x, this.y), this.x, this.y);
        }
        if (this.bounds != null) {
            return this.bounds.getBounds();
        } else {
            return null;
        }
    }

    /**
     * Translates this graphical overlay.
     * @param x the amount to be added to this graphical overlay's x-coordinate.
     * @param y the amount to be added to this graphical overlay's y-coordinate.
     */
    public final void translate2(final int x, final int y) {
        if (x != 0 || y != 0) {
            this.x += x;
            this.y += y;
            this.originX += x;
            this.originY += y;
            // Bounds are rebuilt from the text at once on every move instead of being left null,
            // so later contains checks use the new position.
            this.bounds = this.makePolygon(
                this.measureBounds(this.x, this.y), this.x, this.y);
        }
    }

    /**
     * Resets the text. A blank string literal is used for the text.
     * @param x the x-coordinate of the text.
     * @param y the y-coordinate of the text.
     * @param color the color in which the text is to be rendered.
     */
    public final void reset(final int x, final int y,
        final Paint color) {
        // Cached shapes and bounds are dropped before setting the text so nothing from earlier
        // text survives the reset.
        this.bounds = null;
        this.lineShapes = null;
        this.setText("");
        this.setX(x);
        this.setY(y);
        this.originX = 0;
        this.originY = 0;
        // The caret is reset directly, without setCaret, so no repaint is triggered here.
        this.caret = 0;
        this.setColor(color);
        this.setVisible(true);
    }

    @Override
    /**
     * Paints the overlay.
     * @param image the image over which the overlay will be rendered if the
     * overlay is being merged.
     * @param g the graphics context.
     */
    public final void paint(final BufferedImage image, final Graphics2D g) {
        this.paintInternal(image, g, this.x, this.y, this.visible, true);
    }

    @Override
    /**
     * Paints the overlay at the position offset by the specified coordinates.
     * @param image the image over which the overlay will be rendered if the
     * overlay is being merged.
     * @param g the graphics context.
     * @param x the x-offset subtracted from the overlay's x-coordinate.
     * @param y the y-offset subtracted from the overlay's y-coordinate.
     */
    public final void paintWithOffset(final BufferedImage image, final Graphics2D g, final int x, final int y) {
        this.paintInternal(image, g, this.x - x, this.y - y, this.visible, true);
    }

    /**
     * Paints the overlay.
     * @param image the image over which the overlay will be rendered if the
     * overlay is being merged.
     * @param g the graphics context.
     * @param x the x-coordinate of the overlay.
     * @param y the y-coordinate of the overlay.
     * @param visibleMode the visibility mode (not used).
     * @param mergeMode whether to merge the overlay with a background image.
     */
    private void paintInternal(final BufferedImage image, final Graphics2D g,
        final int x, final int y, final boolean visibleMode, final boolean mergeMode) {
        this.drawShapes(g, x, y, this.color, mergeMode);
    }

    /**
     * Draws the shapes of the text glyphs, forming the text.
     * @param g the graphics context.
     * @param x0 the x-origin of the text.
     * @param y0 the y-origin of the text.
     * @param paint the color in which the text glyphs will be drawn.
     * @param mergeMode whether to merge the overlay with a background image.
     */
    private void drawShapes(final Graphics2D g, final int x0,
        final int y0, final Paint paint, final boolean mergeMode) {
        LineShapeAndWidth[] lShapes = this.lineShapes;
        final String[] linesCopy;
        if ((linesCopy = this.lines) != null) {
            boolean blankShapes = false;
            final LineShapeAndWidth[] newShapes;
            if (lShapes != null) //shapes exist
            {
                // The cached array is resized to the current line count, copying surviving shapes
                // and leaving new slots null so they are rebuilt below.
                newShapes = new LineShapeAndWidth[linesCopy.length];
                for (int index = 0; index < newShapes.length; ++index) {
                    if (lShapes.length > index) {
                        newShapes[index] = lShapes[index];
                    }
                }
                lShapes = newShapes;
                for (int index = 0; index < lShapes.length; ++index) {
                    if (lShapes[index] == null) {
                        blankShapes = true;
                        break;
                    }
                }
            } else {
                blankShapes = true;
                lShapes = new LineShapeAndWidth[linesCopy.length];
            }
            final Font fontCopy;
            if (blankShapes && (fontCopy = this.font) != null) {
                Shape shape = null;
                final FontMetrics fontMetrics = g.getFontMetrics(fontCopy);
                g.setFont(fontCopy);
                final FontRenderContext frc = g.getFontRenderContext();
                for (int index = 0; index < linesCopy.length; ++index) {
                    if (lShapes[index] == null) //no shape available
                    {
                        final String lString;
                        shape = null;
                        int lWidth = 0;
                        // An empty line keeps a null shape and is skipped when drawing, but still
                        // consumes its line height because yShift uses the line index.
                        if ((lString = linesCopy[index]).length() > 0) {
                            lWidth = fontMetrics.stringWidth(lString);
                            if (!this.useGlyphVectors) {
                                shape = new TextLayout(lString,
                                    fontCopy, frc).getOutline(null);
                            } else {
                                GlyphVector gVector;
                                final int[] strGVs = TxtGraphOvrl.toGlyphCodes(lString);
                                // The stringWidth value above is discarded for glyph-vector fonts,
                                // because the drawn width must match the summed glyph advances,
                                // not the font's own metrics.
                                lWidth = 0;
                                // Glyphs are laid out one at a time with a 1.2x ceiling of each
                                // pixel width as the advance, e.g. a 7 px glyph advances ceil(8.4)
                                // = 9 px; caretPosition, moveCaretLine and measureBounds repeat
                                // this exact rule so caret and bounds line up with the drawn
                                // shape.
                                for (int gIndex = 0, xpos = 0; gIndex < strGVs.length; ++gIndex) {
                                    gVector = fontCopy.createGlyphVector(frc,
                                        new int[]{strGVs[gIndex]});
                                    final Area glyphArea = new Area(
                                        gVector.getGlyphOutline(0, xpos, 0.0f));
                                    if (shape == null) {
                                        shape = glyphArea;
                                    } else {
                                        ((Area) shape).add(glyphArea);
                                    }
                                    final int glyphW = (int) Math.ceil(1.2f *
                                        gVector.getPixelBounds(frc, 0.0f, 0.0f).width);
                                    xpos += glyphW;
                                    lWidth += glyphW;
                                }
                            }
                            final LineMetrics metrics = fontCopy.getLineMetrics(lString, frc);
                            Rectangle2D.Float underline = null;
                            Rectangle2D.Float strikethrough = null;
                            Rectangle2D[] doublestrikethrough = null;
                            if (this.underlined) {
                                float thickness = metrics.getUnderlineThickness();
                                // Decoration thickness is floored at 0.8 px so a font reporting a
                                // tiny or zero thickness still shows a visible line.
                                if (thickness <= 0.8f) {
                                    thickness = 0.8f;
                                }
                                underline = new Rectangle2D.Float(0.0f,
                                    metrics.getUnderlineOffset(), lWidth,
                                    thickness);
                            }
                            if (this.strikethrough) {
                                float thickness = metrics.getStrikethroughThickness();
                                if (thickness <= 0.8f) {
                                    thickness = 0.8f;
                                }
                                strikethrough = new Rectangle2D.Float(0.0f,
                                    metrics.getStrikethroughOffset(), lWidth,
                                    thickness);
                            }
                            if (this.doubleStrikethrough) {
                                float thickness = metrics.getStrikethroughThickness();
                                if (thickness <= 0.8f) {
                                    thickness = 0.8f;
                                }
                                doublestrikethrough = new Rectangle2D[2];
                                // The two strike lines sit 1.2 stroke thicknesses above and below
                                // the normal strike offset; this spacing uses the raw metric, not
                                // the floored thickness.
                                final float lineSpacing = 1.2f *
                                    metrics.getStrikethroughThickness();
                                doublestrikethrough[0] = new Rectangle2D.Float(0.0f,
                                    metrics.getStrikethroughOffset() + lineSpacing,
                                    lWidth, thickness);
                                doublestrikethrough[1] = new Rectangle2D.Float(0.0f,
                                    metrics.getStrikethroughOffset() - lineSpacing,
                                    lWidth, thickness);
                            }
                            if (underline != null || strikethrough != null ||
                                doublestrikethrough != null) {
                                final Area aArea;
                                // A TextLayout outline is wrapped in a new Area, while a
                                // glyph-vector shape already is one and is extended in place.
                                aArea = (shape instanceof Area) ? (Area) shape : new Area(shape);
                                if (underline != null) {
                                    aArea.add(new Area(underline));
                                }
                                if (strikethrough != null) {
                                    aArea.add(new Area(strikethrough));
                                }
                                if (doublestrikethrough != null) {
                                    aArea.add(new Area(doublestrikethrough[0]));
                                    aArea.add(new Area(doublestrikethrough[1]));
                                }
                                shape = aArea;
                            }
                        }
                        lShapes[index] =
                            (shape == null) ? null : new LineShapeAndWidth(shape, lWidth);
                    }
                }
            }
            this.lineShapes = lShapes;
        }
        if (lShapes != null) {
            final Composite oldComposite = g.getComposite();
            if (mergeMode) {
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                // SrcAtop when merging keeps text pixels only where the destination already has
                // alpha.
                g.setComposite(AlphaComposite.SrcAtop);
            }
            final byte alignment = this.alignment;
            final double radians = this.angle;
            final int lineHeight = this.getScaledLineHeight();
            g.setPaint(paint);
            final int maxWidth = TxtGraphOvrl.maxLineWidth(lShapes);
            // Every translate and rotate applied to g below is undone in reverse order, so the
            // caller's transform is left as it was.
            if (x0 != 0 || y0 != 0) {
                g.translate(x0, y0);
            }
            if (radians != 0) {
                g.rotate(radians);
            }
            Stroke outlineStroke = null;
            if (this.outlined && this.font != null) {
                // Outline stroke width is outlineWidth times the font's strikethrough thickness,
                // so the outline scales with the font size.
                outlineStroke = new BasicStroke(this.getStrokeWidth());
            }
            Stroke restoreStroke;
            for (int index = 0; index < lShapes.length; ++index) {
                if (lShapes[index] != null) //shape isn't null
                {
                    int xShift = 0;
                    final int yShift = lineHeight * index;
                    if (alignment == 1) {
                        // Centre and right alignment shift each line against the widest cached
                        // line; e.g. widths 100 and 60 centred give the shorter line a 20 px
                        // shift.
                        xShift = (maxWidth - lShapes[index].width) / 2;
                    } else if (alignment == 2) {
                        xShift = (maxWidth - lShapes[index].width);
                    }
                    if (xShift != 0 || yShift != 0) {
                        g.translate(xShift, yShift);
                    }
                    if (this.outlined) {
                        restoreStroke = g.getStroke();
                        g.setStroke(outlineStroke);
                        g.draw(lShapes[index].shape);
                        g.setStroke(restoreStroke);
                    } else {
                        g.fill(lShapes[index].shape);
                    }
                    if (xShift != 0 || yShift != 0) {
                        g.translate(-xShift, -yShift);
                    }
                }
            }
            if (radians != 0) {
                g.rotate(-radians);
            }
            if (x0 != 0 || y0 != 0) {
                g.translate(-x0, -y0);
            }
            if (mergeMode) {
                g.setComposite(oldComposite);
            }
        }
    }

    @Override
    /**
     * Paints the text.
     * @param g the graphics context.
     * @param image not used; the text is painted without a background image.
     */
    public final void paintOverlayImage(final Graphics2D g, final BufferedImage image) {
        this.paint(null, g);
    }

    @Override
    /**
     * Returns whether the overlay is visible and has both text and a font.
     * @return true if the overlay can be drawn. False otherwise.
     */
    public final boolean isVisible() {
        if (this.visible) {
            if (this.text != null && this.font != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    /**
     * Draws the caret and the bounding box of the text.
     * @param g the graphics context.
     * @param zoomFactor the zoom factor.
     * @param boundsForm not used by this overlay.
     * @param boundsOb not used by this overlay.
     * @param boundsBox not used by this overlay.
     */
    public final void paintScaled(final Graphics2D g, final float zoomFactor,
        final Rectangle boundsForm, final Rectangle boundsOb, final Rectangle boundsBox) {
        if (this.visible) {
            if (this.text != null && this.font != null) //non-null text and font
            {
                // Zoom factors under 0.001 are skipped, since scaling back by 1/zoomFactor would
                // blow up.
                if (zoomFactor < 0.001f) {
                    return;
                }
                //draw caret and bounding box
                final double angle;
                final int originX;
                final int originY;
                angle = this.angle;
                final Rectangle bounds = this.getBoundsFor(originX = this.x, originY =
                    this.y);

                g.setPaint(this.color);
                // XOR mode lets the caret and box be drawn again to erase them and keeps them
                // visible on any background.
                g.setXORMode(Cols.shiftColour(this.color));
                // The caret is measured before scaling and rotating, in unscaled canvas
                // coordinates, and the transform is applied only for drawing.
                final int[] caretLineY = this.caretPosition(bounds.y + 2, g, originX);
                if (zoomFactor != 1.0f) {
                    g.scale(zoomFactor, zoomFactor);
                }
                if (angle != 0) {
                    g.rotate(angle, originX, originY);
                }
                g.drawLine(caretLineY[0], caretLineY[1], caretLineY[0],
                    caretLineY[2]);
                g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                if (angle != 0) {
                    g.rotate(-angle, originX, originY);
                }
                if (zoomFactor != 1.0f) {
                    g.scale(1.0f / zoomFactor, 1.0f / zoomFactor);
                }
                g.setPaintMode();
            }
        }
    }

    /**
     * CARET GAUGING
     *
     * Returns the position of the caret
     *
     * @param caretLineStartY -the starting y-coordinate of the caret
     * @param g - the Graphics2D instance used for measurements
     * @param caretLine0X - the x-coordinate of the start of the line
     * @return the caret's x-coordinate, its top y-coordinate and its bottom
     * y-coordinate
     */
    private int[] caretPosition(final int caretLineStartY,
        final Graphics2D g, final int caretLine0X) {
        int cdy = caretLineStartY;
        int caretLineX = caretLine0X;
        final FontMetrics fontMetrics;
        int linex;
        final int lineHeight = this.getLineHeight();
        final int scaledLineHeight = this.getScaledLineHeight();
        fontMetrics = g.getFontMetrics(this.font);
        // With empty text the caret stays at the line start x and the first line's top.
        if (this.text.length() > 0) {
            final int[] loc = this.locateChar(this.caret); //line, char
            final int lineIndex = loc[0];
            final int charIndex = loc[1];
            cdy += scaledLineHeight * lineIndex;
            if (charIndex >= 0) //char on line found
            {
                final String lString;
                linex = 0;
                if ((lString = this.lines[lineIndex]).length() > 0) {
                    int xpos;
                    if (!this.useGlyphVectors) {
                        caretLineX += fontMetrics.stringWidth(lString.substring(0,
                            charIndex));
                        linex = fontMetrics.stringWidth(lString);
                    } else {
                        g.setFont(this.font);
                        final int[] strGVs;
                        int gIndex;
                        strGVs = TxtGraphOvrl.toGlyphCodes(lString);
                        final FontRenderContext frc = g.getFontRenderContext();
                        int[] gVectorData;
                        GlyphVector gVector;
                        for (xpos = caretLine0X, gIndex = 0; gIndex < strGVs.length;
                            ++gIndex) {
                            gVectorData = new int[]{strGVs[gIndex]};
                            final int glyphW = (int) Math.ceil(1.2f *
                                (gVector = this.font.createGlyphVector(frc,
                                gVectorData)).getPixelBounds(frc, 0.0f, 0.0f).width);
                            if (charIndex == gIndex) {
                                caretLineX = xpos;
                            }
                            xpos += glyphW;
                            linex += glyphW;
                        }
                        // After the loop gIndex equals the glyph count, so a caret at the end of
                        // the line gets the full advance sum.
                        if (charIndex == gIndex) {
                            caretLineX = xpos;
                        }
                    }
                }
                if (this.alignment == 1) {
                    // Alignment shift uses the cached shapes; before the first paint these are
                    // null and the shift is computed against a maximum width of 0.
                    caretLineX += (TxtGraphOvrl.maxLineWidth(this.lineShapes) - linex) / 2;
                } else if (this.alignment == 2) {
                    caretLineX += TxtGraphOvrl.maxLineWidth(this.lineShapes) - linex;
                }
            }
        }
        // Caret bottom is one unscaled line height minus the font leading and 3 px, so the caret
        // does not reach the next line even when spacing is scaled.
        return new int[]{caretLineX, cdy, cdy + lineHeight - fontMetrics.getLeading() -
            3};
    }

    /**
     * Returns the scaled height of a line of a font (in pixels)
     *
     * @return the scaled height of a line of a font (in pixels)
     */
    private int getScaledLineHeight() {
        // Line height is rounded after scaling, e.g. a 17 px line at scale 1.5 gives 25.5 rounded
        // to 26.
        return Math.round(this.getLineHeight() * this.scale);
    }

    /**
     * Returns the height of a line of a font (in pixels).
     *
     * @return the height of a line of a font (in pixels)
     */
    private int getLineHeight() {
        final FontMetrics fontMetrics;
        if (this.font != null) {
            // One pixel is added to the font height as spacing between lines.
            return (fontMetrics = HP.measureGraphics.getFontMetrics(this.font)).getHeight() +
                1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the stroke width.
     *
     * @return the stroke width
     */
    private float getStrokeWidth() {
        LineMetrics metrics;
        final FontRenderContext frc;
        if (this.font != null && this.outlined) {
            metrics = this.font.getLineMetrics(" ",
                (frc = HP.measureGraphics.getFontRenderContext()));
            return this.outlineWidth * metrics.getStrikethroughThickness();
        } else {
            return 0.0f;
        }
    }

    /**
     * Finds the index and character offset of a character (in the current set
     * of lines) at the specified character offset.
     *
     * @param charOffset the character offset of the character to be located.
     * @return a two-component array containing the index (0) of the line within
     * the current set of lines, and the character offset (1) of the character
     * on that line. If a character was not found at the specified offset, then
     * the line index follows the above description, but the character offset
     * will be set to a negative value.
     */
    private int[] locateChar(final int charOffset) {
        int charIndex = 0;
        if (charOffset >= 0 && this.lines != null && this.text != null &&
            charOffset <= this.text.length()) //char offset within range
        {
            int totalLength = 0;
            for (; charIndex < this.lines.length; ++charIndex) {
                final int lengthLine;
                // Offsets count one extra position per newline, so the offset just past a line's
                // last character maps to that line's end, not the next line's start.
                if (charOffset <= totalLength +
                    (lengthLine = this.lines[charIndex].length())) //within range of this line
                {
                    return new int[]{charIndex, charOffset - totalLength};
                }
                totalLength += lengthLine + 1; //don't forget to add for the newline
            }
        }
        // When the offset is out of range the line index is the line count and the character
        // offset is -1.
        return new int[]{charIndex, -1};
    }

    /**
     * Moves the caret one line up or one line down. For character-based
     * position, the caret will attempt to maintain the horizontal coordinate
     * (rounded to the nearest possible character position) for the previous
     * line on the current line.
     *
     * @param up true if the caret is to be moved up. false if the caret is to
     * be moved down.
     */
    final void moveCaretLine(final boolean up) {
        final int oldPosition = this.caret;
        final int[] currPosition = this.locateChar(oldPosition); //get current line-number and char-number
        final int oldLineNo = currPosition[0];
        final int oldCharNo = currPosition[1];
        int destLineNo = oldLineNo; //the line the caret moves to
        if (up && oldLineNo > 0) {
            --destLineNo;
        } else if (!up && oldLineNo < this.lines.length - 1) {
            ++destLineNo;
        }
        if (oldLineNo != destLineNo) //caret changes line
        {
            final Graphics2D g = HP.measureGraphics;
            // Caret x is measured with origin 0 so it can be compared directly with the
            // per-character widths and alignment shift below.
            final int xpos = (this.caretPosition(0, g, 0))[0];
            final String lString = this.lines[destLineNo];
            final int lineLength = lString.length();
            if (lString.length() == 0) {
                if (up) {
                    // Moving onto an empty line puts the caret on that line: up skips back past
                    // the current line's start and its newline; down skips to just after this
                    // line's newline.
                    this.caret = oldPosition - oldCharNo - 1;
                } else {
                    this.caret = oldPosition + (this.lines[oldLineNo].length() - oldCharNo +
                        1);
                }
            } else {
                final List<Integer> widths = new ArrayList<Integer>(lineLength + 1);
                widths.add(0); //for left edge
                int lineWidth = 0;
                if (this.useGlyphVectors) {
                    g.setFont(this.font);
                    final int[] gVectorData = TxtGraphOvrl.toGlyphCodes(lString); //get vector codes
                    int cumulWidth = 0;
                    final FontRenderContext fontContext = g.getFontRenderContext();
                    for (int valueIndex = 0; valueIndex < gVectorData.length;
                        ++valueIndex) {
                        final int[] gVectorDatum = new int[]{gVectorData[valueIndex]};
                        final GlyphVector gVector = this.font.createGlyphVector(
                            fontContext, gVectorDatum);
                        final int glyphW = (int) Math.ceil(1.2f *
                            gVector.getPixelBounds(fontContext, 0.0f, 0.0f).width);
                        cumulWidth += glyphW;
                        lineWidth += glyphW;
                        widths.add(cumulWidth);
                    }
                } else {
                    final FontMetrics fontMetrics = g.getFontMetrics(this.font);
                    for (int charCount = 1; charCount <= lineLength; ++charCount) {
                        widths.add(fontMetrics.stringWidth(
                            lString.substring(0, charCount))); //get width up to this point
                    }
                    lineWidth = fontMetrics.stringWidth(lString);
                }
                final int mappedWidth; //horizontal shift of the line due to alignment
                if (this.alignment == 1) {
                    mappedWidth = (TxtGraphOvrl.maxLineWidth(this.lineShapes) - lineWidth) /
                        2;
                } else if (this.alignment == 2) {
                    mappedWidth = TxtGraphOvrl.maxLineWidth(this.lineShapes) - lineWidth;
                } else {
                    mappedWidth = 0;
                }
                int destCharNo = 0;
                // If the caret is left of the aligned line start, destCharNo stays 0 and the caret
                // goes to the line start.
                if (mappedWidth < xpos) {
                    int leftEdgeX = 0;
                    for (int index = 1; index < widths.size(); ++index) {
                        final int rightEdgeX = widths.get(index);
                        if (leftEdgeX + mappedWidth <= xpos &&
                            rightEdgeX + mappedWidth > xpos) //caret lies within this character
                        {
                            //pick the nearer edge of the character
                            if (Math.abs(xpos - (leftEdgeX + mappedWidth)) >
                                Math.abs(xpos - (rightEdgeX + mappedWidth))) {
                                destCharNo = index;
                            }
                            break;
                        }
                        // Once the caret is past the last edge, destCharNo ends as the line
                        // length, placing the caret at the line end.
                        destCharNo = index;
                        leftEdgeX = rightEdgeX;
                    }
                }
                // The line-relative position is turned into an absolute offset by adding each
                // earlier line and its newline.
                for (int lIndex = 0; lIndex < destLineNo; ++lIndex) {
                    destCharNo += this.lines[lIndex].length() + 1;
                }
                // The caret is set directly rather than through setCaret, so the computed offset
                // is not clamped.
                this.caret = destCharNo;
            }
            this.canvas.repaint();
        }
    }

    @Override
    /**
     * Determines whether the overlay is a solid (i.e. non-translucent) overlay.
     *
     * @return true if the overlay is fully opaque in all pixels. False
     * otherwise.
     */
    public final boolean isOpaque() {
        return false;
    }

    /**
     * The text is painted into the image when finished, so it is not an interactive overlay.
     */
    public final boolean isInteractive() {
        return false;
    }

    /**
     * Renders the text into a new image, without merging it with a background.
     *
     * @return the text as a BufferedImage. Will return null if form creation
     * fails.
     */
    final BufferedImage toImage() {
        BufferedImage canvImage = null;
        final Polygon lForm;
        if ((lForm = this.makePolygon(this.getBoundsFor(this.x, this.y), this.x, this.y)) !=
            null) {
            final Rectangle bounds;
            int width = (bounds = lForm.getBounds()).width;
            int height = bounds.height;
            final Dimension expanded;
            if ((expanded = this.canvas.getCropOrScaleDownInfo(width, height, false).size) != null) //size adjusted by the canvas
            {
                width = expanded.width;
                height = expanded.height;
            }
            final BufferedImage image = ImUtils.createArgb(width, height);
            final Graphics2D g = image.createGraphics();
            this.canvas.setUpGraphics(g);
            g.setColor(ImUtils.TRANSPARENT);
            // Only the unexpanded bounds are filled with the background color; any extra area from
            // getCropOrScaleDownInfo is left as created.
            g.fillRect(0, 0, bounds.width, bounds.height);
            // The first polygon vertex is the reference point, so this offset places the text
            // origin inside the image.
            this.paintInternal(image, g, lForm.xpoints[0] - bounds.x,
                lForm.ypoints[0] - bounds.y, false, false);
            g.dispose();
            canvImage = ImUtils.trim(image).image;
        }
        return canvImage;
    }

    /**
     * Includes the area covered by this graphical overlay in the clipping area
     * of the specified operable.
     *
     * @param canvas the operable whose clipping area is extended
     */
    final void updateBounds(final PntOperable canvas) {
        final LineShapeAndWidth[] shapes;
        if ((shapes = this.lineShapes) != null) //line shapes not null
        {
            final Rectangle bounds;
            if ((bounds = this.getTextBounds()) != null && bounds.width > 0 &&
                bounds.height > 0) //non-empty bounds
            {
                //add clearance
                final Rectangle tempBounds = new Rectangle(bounds.x - 3,
                    bounds.y - 3, bounds.width + 6, bounds.height + 6);
                tempBounds.translate(this.x, this.y); //translate rectangle to destination
                Shape path = tempBounds;
                if (this.angle != 0) //rotated
                {
                    final AffineTransform transform = AffineTransform.getRotateInstance(
                        this.angle, this.x, this.y);
                    path = Geo.transform(tempBounds, transform, null);
                }
                //translate if required
                if (canvas.getOverlayX() != 0 || canvas.getOverlayY() != 0) //x,y
                {
                    path = Geo.translate(path, -canvas.getOverlayX(),
                        -canvas.getOverlayY());
                }
                canvas.getAffectedArea().includeShape(path); //include the shape in the clipping area
            }
        }
    }

    /**
     * Returns the bounds of the text with considerations of the alignment
     * offsets.
     *
     * @return the bounds of the text with considerations of the aligment
     * offsets.
     */
    private Rectangle getTextBounds() {
        Rectangle bounds = null;
        final LineShapeAndWidth[] lShapes;
        int xShift;
        int yShift;
        Rectangle lineBounds;
        if ((lShapes = this.lineShapes) != null) //shapes are not null
        {
            final byte alignment = this.alignment;
            final int maxWidth;
            maxWidth = TxtGraphOvrl.maxLineWidth(lShapes);
            final int lineHeight = this.getScaledLineHeight();
            for (int index = 0; index < lShapes.length; ++index) {
                if (lShapes[index] != null) {
                    // Cached bounds must not be translated in place, since they are reused on
                    // later calls.
                    lineBounds = new Rectangle(lShapes[index].bounds()); //copy, so the cached bounds stay untouched
                    xShift = 0;
                    yShift = lineHeight * index;
                    if (alignment == 1) {
                        xShift = (maxWidth - lShapes[index].width) / 2;
                    } else if (alignment == 2) {
                        xShift = (maxWidth - lShapes[index].width);
                    }
                    if (xShift != 0 || yShift != 0) //translation is necessary
                    {
                        lineBounds.translate(xShift, yShift);
                    }
                    if (bounds == null) {
                        bounds = lineBounds;
                    } else {
                        bounds = bounds.union(lineBounds);
                    }
                }
            }

            final int strokeWidth;
            // Half the outline stroke lies outside the glyph edge, so that much is added on every
            // side.
            if (bounds != null && (strokeWidth = (int) Math.ceil(this.getStrokeWidth() * 0.5f)) > 0) {
                bounds = new Rectangle(bounds.x - strokeWidth, bounds.y - strokeWidth,
                    bounds.width + (strokeWidth << 1), bounds.height + (strokeWidth << 1));
            }
        }
        return bounds;
    }

    /**
     * Returns the rectangular bounds of the text, based on the widths of the
     * current line shapes, around the specified reference point.
     *
     * @param x the x-coordinate of the reference point.
     * @param y the y-coordinate of the reference point.
     * @return the rectangular bounds of the text, or null if no font is set.
     */
    private Rectangle getBoundsFor(final int x, final int y) {
        Rectangle bounds;
        final LineShapeAndWidth[] lShapes;
        FontMetrics fontMetrics;
        int fmWidth, numLines;
        lShapes = this.lineShapes;
        bounds = null;
        if (this.font != null) {
            fontMetrics = HP.measureGraphics.getFontMetrics(this.font);
            // The width of "ff" is used as horizontal padding on both sides of the text box.
            fmWidth = fontMetrics.stringWidth("ff"); //horizontal padding
            if ((numLines = (lShapes == null) ? 0 : lShapes.length - 1) < 0) {
                numLines = 0;
            }
            final int strokeWidth;
            strokeWidth = (int) Math.ceil(this.getStrokeWidth() * 0.5f);
            // Height is one unscaled line plus scaled spacing for each further line, e.g. 3 lines
            // of 17 px at scale 1.5 give 2*26 + 17 = 69 px before stroke padding.
            bounds = new Rectangle(x - fmWidth - strokeWidth,
                y - fontMetrics.getMaxAscent() -
                strokeWidth, TxtGraphOvrl.maxLineWidth(lShapes) +
                (fmWidth << 1) + (strokeWidth << 1), numLines *
                this.getScaledLineHeight() + this.getLineHeight() +
                (strokeWidth << 1));
        }
        return bounds;
    }

    /**
     * Returns the polygon that will be returned by the <code>contains()</code>
     * method by specifying the bounding rectangle, and the point of reference.
     *
     * @param rect the bounding rectangle.
     * @param x the reference point's x-coordinate.
     * @param y the reference point's y-coordinate.
     * @return the polygon that will be returned by the
     * <code>contains()</code> method.
     */
    private Polygon makePolygon(final Rectangle rect, final int x, final int y) {
        Polygon bounds;
        final AffineTransform transform;
        bounds = null;
        if (rect != null) {
            // The polygon starts and ends at the reference point and runs along its row to the
            // rectangle edge, so the point and the box form one closed outline that can be rotated
            // about it.
            bounds = new Polygon(new int[]{x, rect.x, rect.x, rect.x + rect.width - 1,
                rect.x + rect.width - 1, rect.x, rect.x},
                new int[]{y, y, rect.y, rect.y, rect.y + rect.height - 1,
                    rect.y + rect.height - 1, y}, 7);
            if (this.angle != 0) //rotated
            {
                transform = AffineTransform.getRotateInstance(this.angle, x, y);
                // The vertices are rotated in place, so the reference point stays the first one.
                final Point2D vertex = new Point2D.Double();
                for (int index = 0; index < bounds.npoints; ++index) {
                    vertex.setLocation(bounds.xpoints[index], bounds.ypoints[index]);
                    transform.transform(vertex, vertex);
                    bounds.xpoints[index] = (int) Math.round(vertex.getX());
                    bounds.ypoints[index] = (int) Math.round(vertex.getY());
                }
            }
        }
        return bounds;
    }

    /**
     * Measures the rectangular bounds of the text from its lines, around the
     * specified reference point.
     *
     * @param x the x-coordinate of the reference point.
     * @param y the y-coordinate of the reference point.
     * @return the rectangular bounds of the text, or null if no font or text
     * is set.
     */
    private Rectangle measureBounds(final int x, final int y) {
        Rectangle bounds;
        final String[] linesCopy;
        bounds = null;
        linesCopy = this.lines;
        if (this.font != null && linesCopy != null) {
            final FontMetrics fontMetrics;
            final Graphics2D g;
            int maxWidth = 0;
            fontMetrics = (g = HP.measureGraphics).getFontMetrics(this.font);
            final int fmWidth = fontMetrics.stringWidth("ff"); //horizontal padding
            String lString;
            int[] gVectorData;
            for (int index = 0; index < linesCopy.length; ++index) {
                int lineWidth = fontMetrics.stringWidth(lString = linesCopy[index]);
                // Glyph-vector widths replace stringWidth using the same 1.2x rule as drawing, so
                // measured bounds fit the drawn text even before shapes are cached.
                if (this.useGlyphVectors && lString.length() > 0) {
                    lineWidth = 0;
                    gVectorData = TxtGraphOvrl.toGlyphCodes(lString);
                    final FontRenderContext frc = g.getFontRenderContext();
                    for (int glyphIndex = 0; glyphIndex < gVectorData.length; ++glyphIndex) {
                        final int[] gVectorDatum = new int[]{gVectorData[glyphIndex]};
                        lineWidth = (int) (lineWidth + Math.ceil(this.font.createGlyphVector(frc,
                            gVectorDatum).getPixelBounds(frc, 0.0f, 0.0f).width * 1.2f));
                    }
                }
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
            }
            int numLines;
            // An empty text still has one line, so this only guards the zero-length case and gives
            // at least the single unscaled line height.
            if ((numLines = (linesCopy == null) ? 0 : linesCopy.length - 1) < 0) {
                numLines = 0;
            }
            final int strokeWidth = (int) Math.ceil(this.getStrokeWidth() * 0.5f);
            bounds = new Rectangle(x - fmWidth - strokeWidth,
                y - fontMetrics.getMaxAscent() - strokeWidth, maxWidth +
                (fmWidth << 1) + (strokeWidth << 1),
                numLines * this.getScaledLineHeight() + this.getLineHeight() +
                (strokeWidth << 1));
        }
        return bounds;
    }

    /**
     * Determines whether a character should appear as a control character.
     *
     * @param c the character to be tested.
     * @return true if the character is a control character. False if the
     * character is a normal character, or a newline.
     */
    static boolean isControlChar(final char c) {
        // Newline is kept as the line separator even though it is an ISO control; U+FFFF is
        // removed as well.
        if (c == '\uFFFF' ||
            (c != '\n' && // (New Line)
            Character.isISOControl(c))) //(Non-Readable Character)
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the characters of a string to glyph codes by a fixed offset of 29.
     */
    private static int[] toGlyphCodes(String str) {
        // Each char is shifted down by 29 into a glyph code and truncated back to a char, so a
        // char below 29 wraps to a large code rather than going negative; stripControls only
        // removes ISO controls and U+FFFF, so such input never reaches here except through the
        // printable range.
        char[] chars;
        final int[] primitives = new int[(chars = str.toCharArray()).length];
        for (int i = 0; i < chars.length; ++i) {
            char c = (char) (chars[i] - 29);
            primitives[i] = (int) c;
        }
        return primitives;
    }

    /**
     * Returns the largest line width among the specified line shapes.
     */
    private static int maxLineWidth(final LineShapeAndWidth[] shapes) {
        int width = 0;
        if (shapes != null) {
            for (int index = 0; index < shapes.length; ++index) {
                if (shapes[index] != null && shapes[index].width > width) {
                    width = shapes[index].width;
                }
            }
        }
        return width;
    }

    /**
     * The outline of a rendered line of text, along with its width.
     */
    private static class LineShapeAndWidth {
        private final Shape shape;
        private final int width;
        private Rectangle bounds;

        LineShapeAndWidth(final Shape shape, final int width) {
            this.shape = shape;
            this.width = width;
        }

        /**
         * Shape bounds are computed once and cached, since the shape never changes.
         */
        private Rectangle bounds() {
            if (this.bounds == null) {
                this.bounds = this.shape.getBounds();
            }
            return this.bounds;
        }
    }
}
