/*
 * Base for sub-tools of a BaseAraSlMvTl, holding the frame, canvas and owning tool. The main panel
 * and sub-panel are built on first request through overridable factories and then cached. By
 * default both are spacers, the main one 44 high in compact layout and 45 otherwise. Subclasses
 * must report options and update operation info, while the overlay and activation hooks do nothing
 * unless overridden.
 */
package djbo.hlpt;

import javax.swing.JPanel;

abstract class SlTlSubTl {
   final HFrm frame;
   final ImCanv canvas;
   final BaseAraSlMvTl toolbar;
   JPanel panel;
   JPanel subPanel;

   SlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl toolbar) {
      this.frame = frame;
      this.canvas = canvas;
      this.toolbar = toolbar;
   }

   final JPanel getPanel() {
      if (this.panel == null) {
         this.panel = this.createPanel();
      }

      return this.panel;
   }

   JPanel createPanel() {
      return UIUtils.createSpacer(1, HFrm.isCompactLayout() ? 44 : 45);
   }

   final JPanel getSubPanel() {
      if (this.subPanel == null) {
         this.subPanel = this.createSubPanel();
      }

      return this.subPanel;
   }

   JPanel createSubPanel() {
      return UIUtils.createSpacer(1, 1);
   }

   abstract boolean hasOptions();

   abstract void updateInfo(PaintOpInfo info);

   void onOverlayChanged(GhostDashLnShapeGraphOvrl overlay) {
   }

   void onActivate() {
   }

   void onDeactivate() {
   }
}
