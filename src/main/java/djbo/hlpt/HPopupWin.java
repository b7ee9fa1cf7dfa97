package djbo.hlpt;

/**
 * Interface for popups returned by a tool.
 */
interface HPopupWin {

	/**
	 * Shows the popup to the user. Not named show, which a popup window already has from
	 * java.awt.Window.
	 */
	void showPopup();
}
