package djbo.hlpt;

/**
 * Interface for popups returned by a tool.
 */
interface HPopupWin {

	/**
	 * Shows the popup to the user.
	 */
	void show();
}
