import djbo.hlpt.HFrm;

/**
 * Entry point of the program; opens the main frame.
 */
public final class HeliosPaint {

	private HeliosPaint() {
		//Ensures this cannot be constructed
	}

	/**
	 * Opens the main frame, passing it the first command line argument if there is one.
	 * 
	 * @param args
	 *            command line arguments, may be null.
	 */
	public static void main(String[] args) {
		// firstCmd stays null when args is null or empty, and HFrm then receives null.
		String firstCmd=null;
		if ( (args != null) && (args.length>=1) ) {
		    firstCmd = args[0];
		}
		new HFrm(firstCmd);
	}
}
