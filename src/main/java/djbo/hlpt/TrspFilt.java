/*
 * Shifts each pixel's alpha by a signed offset taken from an alpha slider. When the slider is
 * released, the change listener stores the rounded value and calls applyAsync. The reset listener
 * puts the slider back to zero. apply computes the new alpha from the tool's cached pixels, not
 * from the current raster, and clamps it to 0–255.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/** This filter simply alters the alpha value of the image. */
final class TrspFilt extends Filt
{
  /** Constructor. */
  TrspFilt(final ColEffTl tl)
  {
    super(tl);
  }
  
  
  @Override
  final String getTitle()
    { return Lang.strings.transparencyName; }
  
  
  @Override
  final String getLabel()
    { return Lang.strings.transparencyDescription; }
  
  
  @Override
  final boolean isPreviewable()
    { return true; }
    
    
  @Override
  final boolean isSelectionAware()
    { return false; }
  
  
  @Override
  final void writeHelp(final StyledDocument sDoc)
  {
    QG.write(sDoc, new Object[][] {
      {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"},
      {" - Changes the image Transparency."}
    });
  }
  
  
  @Override
  final String getIconFile()
    { return "transp_filter.gif"; }

  
  /** Holds the transparency offset. */
  private int alphaOffset;

  
  @Override
  final JPanel createPanel()
  {
    final ColChannelBar channelB =
      ColChannelBFactory.alphaBar(270, 18, true, false, -255.0d, 255.0d, 0.0d, (byte)1, 1.0d, null);
    channelB.attachTo(frame);
    
    final JPanel cPanel = new JPanel(new BorderLayout());
    cPanel.add(new JLabel(" "+Lang.strings.amount+":"), BorderLayout.NORTH);
    cPanel.add(channelB.getPanel(), BorderLayout.SOUTH);
    // The offset is seeded from the bar's starting value, so an apply before any change uses it.
    alphaOffset = channelB.getRoundedValue();
    
    final ChangeListener listen = new ChangeListener()
    {
      public final void stateChanged(final ChangeEvent e)
      {
        Object src = e.getSource();
        // Events from a ColChannelBar are skipped while it is being dragged, so the image is
        // recomputed once the drag ends; events from any other source always trigger it.
        if (!(src instanceof ColChannelBar) || !((ColChannelBar)src).isDragging())
        {
          alphaOffset = channelB.getRoundedValue();
          applyAsync();
        }
      }
    };
    channelB.setChangeListener(listen, true);
    channelB.setChangeListener(listen, true);
    
    setResetListener(new Filt.ResetFilterControlsListener() 
    {
      public final void reset() 
      {
        if (channelB.getValue() != 0.0d) { channelB.setValue(0.0d); }
      }
    });
    
    return cPanel;
  }
  
  
  @Override
  final void apply()
  {
    // The offset is read once into a local, so the whole pass uses one value even if the listener
    // changes the field meanwhile.
    final int offs = alphaOffset;
    final PntOperable pntOp = canvas.getActiveOperable(); 
    final BufferedImage img = pntOp.getImage();
    final int w = img.getWidth();
    final int h = img.getHeight();
    // The cached pixels are row-major with width w, so pixel (x, y) is at x + y*w.
    final int[] pxls = colorTool.getPixels(false);
    
    boolean isCh = false;
    WritableRaster ras = img.getRaster();
    for (int y = 0, yy; y < h; y++)
    {
      yy = y*w;
      for (int x = 0, px, alph; x < w; x++)
      {
        px = pxls[x+yy];
        // On a SelAra operable, pixels that are exactly 0 are left alone and keep whatever alpha
        // the raster has.
        if (pntOp instanceof SelAra && px == 0x00000000) { continue; } //Test selection
        alph = (px >> 24) & 0xFF;
        // For example, alpha 200 with offset 100 gives 300 and is clamped to 255, and alpha 30
        // with offset -50 gives -20 and is clamped to 0.
        alph = alph+offs < 0 ? 0 : alph+offs > 0xFF ? 0xFF : alph+offs;
        // Band 3 is written as alpha, and only when it differs, so isCh records whether any pixel
        // really changed.
        if (ras.getSample(x, y, 3) != alph) 
        {
          ras.setSample(x, y, 3, alph); 
          isCh = true;
        }
      }
    }
    
    // The canvas is refreshed only when at least one sample changed.
    if (isCh) { colorTool.refreshCanvas(true, true); }
  }
}
