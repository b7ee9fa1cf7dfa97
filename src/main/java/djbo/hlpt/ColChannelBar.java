/*
 * Builds a one-value slider: a painter fills a fixed w×h RGB image from prm, and an inner strip
 * panel draws that image with a bar at the current value, moving the value when the mouse clicks
 * or drags on it. Depending on valueTyp, a numeric spinner (1), a minus/plus button pair (2) or
 * nothing sits next to the strip, editing the same value. Every edit goes through clampAndSet,
 * which keeps the value inside a range that may be reversed, and listeners are told through
 * fireChange, which also records lastValue. Range, mid, sarea and step stay zero until setRange is
 * called.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ColChannelBar
{
    /**
     * Backing image redrawn by the painter from prm; the strip paints it unscaled at 0,0, which is
     * why it is created at exactly w×h.
     */
    final BufferedImage image;
    final StripImagePainter painter;
    
    final int w, h;
    /**
     * True maps value to x on the strip, false maps it to y.
     */
    final boolean hz;
    final _ColSingleValueBarStrip strip;
    final JSpinner spinner;
    /**
     * Plus button at index 0 and minus at index 1 when valueTyp is 2, otherwise null; spinner is
     * likewise null unless valueTyp is 1.
     */
    final HIconSingleClickBtn[] ib;

    final Color barColor;
    final Color xorColor;

    Object prm;

    /**
     * mid is the halfway value that picks the label side; sarea is maxV-minV and is negative for a
     * reversed range.
     */
    private double minV, maxV, mid, sarea, value, step;
    /**
     * Value at the last fireChange or setRange; a mouse release compares against it to decide
     * whether to notify again.
     */
    private double lastValue;

    private JPanel panel;
    
    private ChangeListener changeListener;
    private JComponent compToTransferFocusOnPClick;
    /**
     * When true, every mouse release on the strip notifies the listener even if the value did not
     * change.
     */
    private boolean fireOnRel;
    
    
    
    ColChannelBar(int w, int h, boolean hz, byte valueTyp, Object prm, Color barColor, Color xorColor, JLabel lbl, StripImagePainter painter)
    {
        this.w = w;
        this.h = h;
        this.hz = hz;
        this.prm = prm;        
        
        this.barColor = barColor;
        this.xorColor = xorColor;

        image = ImUtils.createRgb(this.w, this.h);
        
        this.painter = painter;
        refreshImage();
        
        
        strip = new _ColSingleValueBarStrip();
        strip.setPreferredSize(new Dimension(this.w, this.h));        
                
        
        JToolBar toolLefSpinBt = null, toolRigSpinBt = null;
        
        // 1: numeric spinner, 2: plus/minus buttons
        if(valueTyp==1)
        {
            // This placeholder model is replaced in setRange by one with the real bounds and step.
            spinner = new JSpinner(new SpinnerNumberModel());

            spinner.setPreferredSize(new Dimension(58, spinner.getPreferredSize().height));
            spinner.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    // The model value is read through its string form so any Number becomes a
                    // double. setValue stores value before updating the spinner, so those updates
                    // arrive here equal to value and do not fire twice.
                    double v = Double.parseDouble(spinner.getValue().toString());
                    if(v!=value)
                    {
                        clampAndSet(v, false);
                        fireChange();
                    }
                }
            });
            
            ib = null;
        }
        
        else if(valueTyp==2)
        {
            spinner = null;

            int bBorder1 = 0, bBorder2 = 0;
            
            ib = new HIconSingleClickBtn[2];

            // Shared by both buttons: the plus button adds step and any other source subtracts it,
            // firing only when the clamped value really moved, e.g. at maxV a plus press changes
            // nothing and stays silent.
            ActionListener listener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Object src = e.getSource();

                    if(src==ib[0].getButton())
                    {
                        if(clampAndSet(getValue()+step, false))
                            fireChange();
                    }
                    else
                    {
                        if(clampAndSet(getValue()-step, false))
                            fireChange();
                    }
                    
                    
                    if(compToTransferFocusOnPClick!=null)
                        compToTransferFocusOnPClick.requestFocus();
                }
            };

            ib[0] = UIUtils.createIconButton("plus.gif", null, 6, 8);
            // Presses reach the shared listener through PressHoldBtn rather than a direct action
            // listener.
            new PressHoldBtn(ib[0].getButton(), listener, null, 200, 0, false);
            toolRigSpinBt = new JToolBar();
            toolRigSpinBt.setFloatable(false);
            toolRigSpinBt.setBorderPainted(false);
            toolRigSpinBt.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            toolRigSpinBt.add(ib[0].getButton());

            ib[1] = UIUtils.createIconButton("minus.gif", null, 6, 8);
            new PressHoldBtn(ib[1].getButton(), listener, null, 200, 0, false);
            toolLefSpinBt = new JToolBar();
            toolLefSpinBt.setFloatable(false);
            toolLefSpinBt.setBorderPainted(false);
            toolLefSpinBt.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            toolLefSpinBt.add(ib[1].getButton());
        }
        
        else
        {
            spinner = null;
            ib = null;
        }
        
        

        panel = new JPanel();

        if(hz)
        {
            // Horizontal row: label, then strip with the spinner on its right, or minus, strip,
            // plus.
            panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

            if(lbl!=null)
                panel.add(lbl);

            if(spinner!=null)
            {
                panel.add(strip);
                panel.add(UIUtils.createSpacer(1, 1));
                panel.add(spinner);
            }
            else if(ib!=null)
            {
                panel.add(toolLefSpinBt);
                panel.add(strip);
                panel.add(toolRigSpinBt);
            }
            else
                panel.add(strip);
        }

        else
        {
            // Vertical stack; each spinner or button toolbar is wrapped in a left-aligned
            // FlowLayout panel, which keeps the control at its preferred size.
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            if(lbl!=null)
                panel.add(lbl);

            if(spinner!=null)
            {
                panel.add(strip);
                JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                p.add(spinner);
                panel.add(p);
            }
            else if(ib!=null)
            {
                JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                p.add(toolLefSpinBt);
                panel.add(p);
                panel.add(strip);
                p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                p.add(toolRigSpinBt);
                panel.add(p);
            }
            else
                panel.add(strip);
        }
    }
    
    
    
    /**
     * Accepts the bounds in either order and clamps value into them. Example: min 0, max 255 gives
     * mid 127.5 and sarea 255; min 255, max 0 gives sarea -255. lastValue takes the raw argument,
     * so an out-of-range value leaves it differing from the clamped value and the next mouse
     * release fires.
     */
    final void setRange(double min, double max, double value, double step)
    {
        minV = min;
        maxV = max;
        mid = ((maxV-minV)*.5)+minV;
        sarea = maxV-minV;
        
        this.step = step;        
        
        clampAndSet(value, false);
        lastValue = value;    
        

        // SpinnerNumberModel needs minimum ≤ maximum and a value between them, hence the min/max
        // swap and the already clamped this.value.
        if(spinner!=null)
            spinner.setModel(new SpinnerNumberModel(this.value, Math.min(min, max), Math.max(min, max), step));            
    }



    
    /**
     * Buttons get the frame's key bindings; with a spinner only its text field is registered with
     * the frame.
     */
    final void attachTo(HFrm root)
    {
        if(ib!=null)
        {
            root.installKeyBindings(ib[0].getButton(), null);
            root.installKeyBindings(ib[1].getButton(), null);
        }
        else if(spinner!=null)
        {   
            root.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner));
        }
    }
    
    
    
    private void refreshImage()
    {
        painter.paintStrip(image, prm);
    }
    
    
    
    final JPanel getPanel()
    {
        return panel;
    }

    final double getValue()
    {
        return value;
    }   
    
    final int getRoundedValue()
    {
        return (int)Math.round(value);
    }   
    
    final boolean setValue(double v)
    {
        return clampAndSet(v, true);
    }
    
    /**
     * Compares against the larger rounded end, so reversed ranges work too; e.g. range 0–10 with
     * value 9.6 rounds to 10 and counts as at max.
     */
    final boolean isAtMax()
    {
        return getMaxInt()==getRoundedValue()? true: false;
    }
    
    /**
     * Clamps v and, only if the result differs from value, stores it, optionally mirrors it into
     * the spinner, repaints and returns true; callers fire only on true.
     */
    private boolean clampAndSet(double v, boolean setSpinner)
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
            // Reversed range, where minV is the upper bound: with minV 255 and maxV 0, -5 becomes
            // 0 and 300 becomes 255.
            if(v>minV)
                v=minV;
            else if(v<maxV)
                v=maxV;
        }
        
        
        if(value!=v)
        {
            value = v;
            // value is already assigned, so the spinner's change listener sees no difference and
            // does not fire a second time.
            if(setSpinner && spinner!=null)
                spinner.setValue(value);
            strip.repaint();
            return true;
        }
        
        else
        {
            return false;
        }
    }

    
    final int getRoundedMin()
    {
        return (int)Math.round(minV);
    } 
    
    final int getRoundedMax()
    {
        return (int)Math.round(maxV);
    }       
    
    final int getMinInt()
    {
        return Math.min(getRoundedMin(), getRoundedMax());
    }    
    final int getMaxInt()
    {
        return Math.max(getRoundedMin(), getRoundedMax());
    }     

    
    /**
     * Null when there is no spinner or its editor is not a NumberEditor.
     */
    final JTextField getTextField2()
    {
        JFormattedTextField tf = null;
        
        if(spinner!=null)
        {        
            if(spinner.getEditor() instanceof JSpinner.NumberEditor)
            {
                JSpinner.NumberEditor e = (JSpinner.NumberEditor) spinner.getEditor();
                tf = e.getTextField();

            }
        }
        
        return tf;
    }

    final boolean isDragging()
    {
        return strip.dragging;
    }
    
    
    private void setEditorText(String txt)
    {
        if(spinner!=null)        
        {
            if(spinner.getEditor() instanceof JSpinner.NumberEditor)
            {
                JSpinner.NumberEditor e = (JSpinner.NumberEditor) spinner.getEditor();
                e.getTextField().setText(txt);
            }
        }
    }

    
    /**
     * Puts the same tooltip on every input part present: spinner and its text field, or both
     * buttons, plus the strip.
     */
    final void setToolTip(String txt)
    {
        if(spinner!=null)
        {        
            spinner.setToolTipText(txt);

            if(spinner.getEditor() instanceof JSpinner.NumberEditor)
            {
                JSpinner.NumberEditor e = (JSpinner.NumberEditor) spinner.getEditor();
                e.getTextField().setToolTipText(txt);
            }
        }

        else if(ib!=null)
        {
            ib[0].setToolTip(txt);
            ib[1].setToolTip(txt);                
        }
        
        strip.setToolTipText(txt);
    }
    

    /**
     * A disabled bar greys its strip and spinner, which then take no input.
     */
    final void setEnabled(boolean b)
    {
        strip.enabled = b;
        if(spinner!=null)
            spinner.setEnabled(b);
        strip.repaint();
    }

    final boolean isEnabled()
    {
        return strip.enabled;
    }

    final void setFocusTarget(JComponent c)
    {
        compToTransferFocusOnPClick = c;
    }
    
    
    
    /**
     * Only one listener is kept; a later call replaces the earlier one and its fireOnRel setting.
     */
    final void setChangeListener(ChangeListener l, boolean onRel)
    {
        fireOnRel = onRel;
        changeListener = l;
    }

    /**
     * lastValue is updated even when no listener is set.
     */
    private void fireChange()
    {
        if(changeListener!=null)
            changeListener.stateChanged(new ChangeEvent(this));

        lastValue = value;
    }
    
    /**
     * Redraws the backing image in place from the new data before repainting the strip.
     */
    final void setData(Object d)
    {
        prm = d;        
        refreshImage();
        strip.repaint();
    }
    
    
    
    private class _ColSingleValueBarStrip extends JPanel implements MouseListener, MouseMotionListener
    {
        private boolean enabled=true;
        
        private Image cachedDisabledImg;
        
        private boolean dragging;

        private _ColSingleValueBarStrip()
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
            
            // The greyscale copy is built on the first disabled paint and dropped on the next
            // enabled paint, so disabling again rebuilds it from the current image.
            if(!enabled)
            {
                img=cachedDisabledImg;
                if(img==null)
                {
                    img = ImFs.toGrayscale(image);
                    cachedDisabledImg=img;
                }
            }
            else
                cachedDisabledImg=null;
            
            g2.drawImage(img, 0, 0, null);
            
            
            
            g2.setColor(barColor);
            
            if(xorColor!=null)
                g2.setXORMode(xorColor);
            
            Rectangle r=getBarRect();
            g2.fill(r);
            
            
            // With no spinner the value is written on the strip, on the side away from the near
            // edge: once the bar is past mid toward maxV (value < mid in a reversed range) the
            // horizontal label goes to the bar's left, otherwise to its right.
            if(spinner == null)
            {
                boolean above = false;
                if(minV < maxV)
                {
                    if(value>mid)
                        above = true;
                }
                else
                {
                    if(value<mid)
                        above = true;                                    
                }

                // Prints up to four decimals without trailing zeros, e.g. 3.0 as 3 and 12.5 as
                // 12.5.
                DecimalFormat df=new DecimalFormat("0.####");
                String txt = df.format(value);

                g2.setFont(g2.getFont().deriveFont(Font.BOLD, 11f));
                FontMetrics fontMetrics=g2.getFontMetrics();

                if(hz)
                {
                    if(above)
                        g2.drawString(txt, r.x-fontMetrics.stringWidth(txt)-2, h/2+(fontMetrics.getAscent()/2)-1);
                    else
                        g2.drawString(txt, r.x+r.width+2, h/2+(fontMetrics.getAscent()/2)-1);
                }
                else
                {
                    if(above)
                        g2.drawString(txt, (w-fontMetrics.stringWidth(txt))/2, r.y-fontMetrics.getMaxDescent()-2);
                    else
                        g2.drawString(txt, (w-fontMetrics.stringWidth(txt))/2, r.y-fontMetrics.getMaxAscent()+2);
                }
            }
            
            // Leaves XOR mode so the black line is drawn plainly; at r.x+2 it marks the bar's
            // centre pixel.
            g2.setPaintMode();
            
            g2.setColor(Color.black);
            g2.drawLine(r.x+2, 0, r.x+2, h);            

            
        }
        
        /**
         * Offset along the strip is (value-minV)·length/sarea, and the bar is a 5-pixel band
         * centred on it. Example: w 200, range 0–100, value 25 gives 50, so x 48 to 52; reversed
         * 100–0 with value 25 gives 150.
         */
        private Rectangle getBarRect()
        {
            if(hz)
            {
                int barPos=(int)Math.round(((double)w/sarea)*(value-minV));            
                return new Rectangle(barPos-2, 0, 5, h);            
            }
            else
            {
                int barPos=(int)Math.round(((double)h/sarea)*(value-minV));            
                return new Rectangle(0, barPos-2, w, 5);            
            }
        }
        

        /**
         * A press is handled as a drag, so clicking jumps the bar to the pointer.
         */
        public void mousePressed(MouseEvent e)
        {
            mouseDragged(e);
        }

        public void mouseDragged(MouseEvent e)
        {
            if(enabled)
            {
                dragging = true;

                double v;

                if(hz)
                {
                    // Inverse of getBarRect: x 50 on a 200-pixel strip over 0–100 gives 25; points
                    // beyond the strip fall outside the range and are clamped by setValue.
                    v = (((double)e.getX()/(double)w)*sarea)+minV;
                }
                else
                {
                    v = (((double)e.getY()/(double)h)*sarea)+minV;
                }            


                // snap to the step size
                double fac = 1d/step;
                // Example: step 0.5 gives fac 2, so 25.3 becomes round(50.6)/2 = 25.5.
                double dd = Math.round(v*fac);
                v = dd/fac;

                // setValue also pushes the value to the spinner; the listener fires on each
                // changed drag step, not only on release.
                if(setValue(v))
                {
                    setEditorText(new DecimalFormat("0.####").format(value));
                    repaint();

                    fireChange();
                }
            }
            
        }

        public void mouseReleased(MouseEvent e)
        {
            dragging = false;
            
            if(enabled)
            {
                // Drag steps already fire, so this fires only if the value changed without
                // notification (e.g. after setRange got an out-of-range value) or fireOnRel is
                // set.
                if(lastValue!=value || fireOnRel)
                    fireChange();
            }
        }

        public void mouseClicked(MouseEvent e){}
        public void mouseMoved(MouseEvent e){}
        public void mouseEntered(MouseEvent e){}
        public void mouseExited(MouseEvent e){}
        
        
        
    }
    
    
}
