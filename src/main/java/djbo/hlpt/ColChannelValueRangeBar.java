/*
 * Builds a two-handle range selector over a painter-filled w×h image, where a low and a high
 * handle are dragged along the strip and each value is clamped into a range that may be reversed.
 * setLowValue and setHighValue keep lowValue ≤ highValue by carrying the other value along when
 * they would cross. Hovering or dragging a handle puts a hint in the frame's status bar, and
 * changes go out through fireChange, which notifies a listener if set and records the last
 * notified pair. Only horizontal strips get value labels.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ColChannelValueRangeBar
{
    /**
     * Filled by the painter from prm and drawn unscaled at 0,0, so it is sized exactly w×h.
     */
    final BufferedImage image;
    final StripImagePainter painter;
    
    final int w, h;
    final boolean hz;
    final _ColValueRangeBarStrip strip;

    Object prm;

    final Color lowColor;
    final Color highColor;

    
    
    /**
     * sarea is maxV-minV, negative when the range is reversed.
     */
    private double minV, maxV, sarea;
    
    /**
     * lastLowValue and lastHighValue hold the pair at the last fireChange or setRange; mouse
     * release compares against them.
     */
    private double lowValue, highValue, lastLowValue, lastHighValue;

    private JPanel panel;
    
    private ChangeListener changeListener;
    
    private boolean fireOnRel;
    /**
     * Frame whose status bar shows the hover and drag hints.
     */
    private HFrm root;
    
    
    ColChannelValueRangeBar(int w, int h, boolean hz, Object prm, Color lowColor, Color colSumColor, Color highColor, Color xorColor, JLabel lbl, HFrm root, StripImagePainter painter)
    {
        this.root = root;
        this.w = w;
        this.h = h;
        this.hz = hz;
        this.prm = prm;        
        
        this.lowColor = lowColor;
        this.highColor = highColor;

        image = ImUtils.createRgb(this.w, this.h);
        
        this.painter = painter;
        refreshImage();
        
        
        strip = new _ColValueRangeBarStrip();
        strip.setPreferredSize(new Dimension(this.w, this.h));        
                

        panel = new JPanel();

        if(hz)
        {
            panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

            if(lbl!=null)
            {
                panel.add(lbl);
                panel.add(strip);
            }
            else
            {
                panel.add(strip);
            }
        }
        else
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            if(lbl!=null)
            {
                panel.add(lbl);
                panel.add(strip);
            }
            else
            {
                panel.add(strip);
            }
        }
    }
    
    
    
    /**
     * Low is set before high, so conflicting arguments let high win: from 0–10, low 5 and high 3
     * first sets low to 5, then high 3 pulls low down to 3. From 0–10 to 20–30, low 20 first
     * pushes high to 20, then high becomes 30.
     */
    final void setRange(double min, double max, double lowValue, double highValue)
    {
        minV = min;
        maxV = max;
        sarea = maxV-minV;
        
        setLowValue(lowValue);
        setHighValue(highValue);
        
        // The raw arguments, not the clamped values, become the last notified pair.
        lastLowValue = lowValue;    
        lastHighValue = highValue;    
    }    
    
    
    private void refreshImage()
    {
        painter.paintStrip(image, prm);
    }
    
    

   
    
    
    
    final JPanel getPanel(){return panel;}


    final double getLowValue(){return lowValue;}   
    final double getHighValue(){return highValue;}  
    
    final int getRoundedLowValue(){return (int)Math.round(lowValue);}   
    final int getRoundedHighValue(){return (int)Math.round(highValue);}   
    
    /**
     * True only when the clamped value differs from lowValue; raising low past highValue carries
     * highValue with it.
     */
    final boolean setLowValue(double v)
    {
        double clampedV = clampValue(v);
        
        if(lowValue!=clampedV)
        {
            lowValue = clampedV;

            if(lowValue>highValue)
                highValue = lowValue;

            strip.repaint();
            
            return true;
        }
        
        else
        {
            return false;
        }
    }
    
    final boolean setHighValue(double v)
    {
        double clampedV = clampValue(v);
        
        if(highValue!=clampedV)
        {
            highValue = clampedV;

            if(highValue<lowValue)
                lowValue = highValue;

            strip.repaint();
            
            return true;
        }
        
        else
        {
            return false;
        }
    }
    
    /**
     * Reversed example: with minV 255 and maxV 0, 300 becomes 255 and -5 becomes 0.
     */
    private double clampValue(double v)
    {
        // the range may be reversed (minV > maxV)
        if(minV<maxV)
        {
            if(v<minV)
                v=minV;
            else if(v>maxV)
                v=maxV;
        }
        else
        {        
            if(v>minV)
                v=minV;
            else if(v<maxV)
                v=maxV;
        }

        return v;
    }

    
    private void fireChange()
    {
        if(changeListener!=null)
            changeListener.stateChanged(new ChangeEvent(this));

        lastLowValue = lowValue;
        lastHighValue = highValue;
    }
    
    
    
    private class _ColValueRangeBarStrip extends JPanel implements MouseListener, MouseMotionListener
    {
        private boolean enabled=true;
        
        private Image cachedEnaImg;
        
        private boolean draggingLow;
        private boolean draggingHigh;
        
        private _ColValueRangeBarStrip()
        {
            addMouseListener(this);
            addMouseMotionListener(this);
        }
        
        
        
        public void update(Graphics g)
        {
            paint(g);
        }
        
        public void paint(Graphics g)
        {
            Graphics2D g2=(Graphics2D)g;
            
            Image img = image;
            
            // While disabled, a greyscale copy is built once and reused until the strip paints
            // enabled again.
            if(!enabled)
            {
                img=cachedEnaImg;
                if(img==null)
                {
                    img = ImFs.toGrayscale(image);
                    cachedEnaImg=img;
                }
            }
            else
                cachedEnaImg=null;
            
            g2.drawImage(img, 0, 0, null);
            
            // High is drawn after low, so it covers low where the handles overlap.
            drawHandle(g2, lowColor, lowValue, true);
            drawHandle(g2, highColor, highValue, false);
        }
        
        private void drawHandle(Graphics2D g2, Color color, double value, boolean lowHandle)
        {
            g2.setColor(color);

            Rectangle r=getHandleRect(value);
            g2.fill(r);
            
            DecimalFormat df=new DecimalFormat("0.####");
            String txt = df.format(value);

            g2.setFont(g2.getFont().deriveFont(Font.BOLD, 11f));
            FontMetrics fontMetrics=g2.getFontMetrics();

            if(hz)
            {
                int txtWidth = fontMetrics.stringWidth(txt);
                int txtPosLeftOfBar = r.x-txtWidth-3;
                int txtPosRightOfBar = r.x+r.width+3;

                boolean drawLeft;

                // Low's label goes left of its handle unless it would start before x 0; high's
                // goes right unless it would reach w. Example: w 200, high at 190, label 20 wide:
                // r.x 187, right start 197, 197+20 ≥ 200, so it is drawn left at 164.
                if(lowHandle)
                    drawLeft = txtPosLeftOfBar >= 0? true: false;
                else
                    drawLeft = txtPosRightOfBar+txtWidth >= w? true: false;

                if(drawLeft)
                    g2.drawString(txt, txtPosLeftOfBar, h/2+(fontMetrics.getAscent()/2)-1);
                else
                    g2.drawString(txt, txtPosRightOfBar, h/2+(fontMetrics.getAscent()/2)-1);
            }

        
            
            g2.setPaintMode();
            
            g2.setColor(Color.black);
            // At r.x+3, this black line marks the handle's centre pixel.
            g2.drawLine(r.x+3, 0, r.x+3, h);            
        }

        /**
         * Same mapping as the single bar, (value-minV)·length/sarea, then a 7-pixel band
         * horizontally or a 5-pixel band vertically around it.
         */
        private Rectangle getHandleRect(double value)
        {
            if(hz)
            {
                int losc=(int)Math.round(((double)w/sarea)*(value-minV));            
                return new Rectangle(losc-3, 0, 7, h);
            }
            else
            {
                int losc=(int)Math.round(((double)h/sarea)*(value-minV));            
                return new Rectangle(0, losc-2, w, 5);            
            }
        }
        

        /**
         * High is tested first, so a press where the handles overlap grabs high; dragging it below
         * low then pulls low along. A press off both handles starts no drag.
         */
        public void mousePressed(MouseEvent e)
        {
            if(enabled)
            {
                if(isOverHigh(e))
                {
                    draggingHigh = true;
                }
                else if(isOverLow(e))
                {
                    draggingLow = true;
                }
            }
        }

        /**
         * There is no step snapping here; the mapped value is only clamped by the setter, and each
         * change fires.
         */
        public void mouseDragged(MouseEvent e)
        {
            if(enabled)
            {
                if(draggingLow || draggingHigh)
                {
                    double v;

                    if(hz)
                    {
                        v = (((double)e.getX()/(double)w)*sarea)+minV;
                    }
                    else
                    {
                        v = (((double)e.getY()/(double)h)*sarea)+minV;
                    }            

                    boolean valueChanged = false;

                    if(draggingLow)
                    {
                        valueChanged = setLowValue(v);
                    }
                    else if(draggingHigh)
                    {
                        valueChanged = setHighValue(v);
                    }

                    if(valueChanged)
                    {
                        repaint();
                        fireChange();
                    }
                }
            }
            
        }

        /**
         * Fires again only if the pair moved since the last notification or fireOnRel is set; any
         * enabled release resets the status text.
         */
        public void mouseReleased(MouseEvent e)
        {
            if(enabled)
            {
                if(draggingLow || draggingHigh)
                {
                    draggingLow = false;
                    draggingHigh = false;


                    if(lastLowValue!=lowValue || lastHighValue!=highValue || fireOnRel)
                    {
                        fireChange();
                    }
                }

                root.statusBar.setText(HFrm.DEFAULT_STATUS);
            }
        }


        public void mouseMoved(MouseEvent e)
        {
            if(enabled)
            {
                if(draggingLow || draggingHigh || isOverLow(e) || isOverHigh(e))
                {
                    root.statusBar.setText(HFrm.DRAG_HINT_STATUS);
                }
                else
                {
                    root.statusBar.setText(HFrm.DEFAULT_STATUS);
                }
            }
        }

        public void mouseClicked(MouseEvent e)
        {
        }
        
        public void mouseEntered(MouseEvent e)
        {
            mouseMoved(e);
        }
        
        /**
         * While a handle is being dragged, the hint stays after leaving the strip, and the release
         * resets it.
         */
        public void mouseExited(MouseEvent e)
        {
            if(!draggingLow && !draggingHigh)
            {
                root.statusBar.setText(HFrm.DEFAULT_STATUS);
            }
        }
        
        
        /**
         * Hit tests use the same rectangles that are drawn, so the grab area matches the visible
         * handle.
         */
        private boolean isOverLow(MouseEvent e)
        {
            return getHandleRect(lowValue).contains(e.getX(), e.getY());            
        }
        
        private boolean isOverHigh(MouseEvent e)
        {
            return getHandleRect(highValue).contains(e.getX(), e.getY());            
        }
        
        
        
        
    }
    
    
}
