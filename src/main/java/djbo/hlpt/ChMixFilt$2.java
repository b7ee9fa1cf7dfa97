package djbo.hlpt;

/**
 * Sets all six mix bars back to 0.
 */
class ChMixFilt$2 implements Filt$ResetFilterControlsListener {
	final ColChannelBar val$redRedCb;
	final ColChannelBar val$redGreenCb;
	final ColChannelBar val$greenRedCb;
	final ColChannelBar val$greenGreenCb;
	final ColChannelBar val$blueRedCb;
	final ColChannelBar val$blueGreenCb;
	final ChMixFilt this$0;

	ChMixFilt$2(ChMixFilt filter, ColChannelBar redRed, ColChannelBar redGreen,
			ColChannelBar greenRed, ColChannelBar greenGreen, ColChannelBar blueRed,
			ColChannelBar blueGreen) {
		this.this$0 = filter;
		this.val$redRedCb = redRed;
		this.val$redGreenCb = redGreen;
		this.val$greenRedCb = greenRed;
		this.val$greenGreenCb = greenGreen;
		this.val$blueRedCb = blueRed;
		this.val$blueGreenCb = blueGreen;
	}

	/**
	 * Only bars that are not already at 0 are set.
	 */
	public final void reset() {
		if (this.val$redRedCb.getValue() != 0.0D) {
			this.val$redRedCb.setValue(0.0D);
		}

		if (this.val$redGreenCb.getValue() != 0.0D) {
			this.val$redGreenCb.setValue(0.0D);
		}

		if (this.val$greenRedCb.getValue() != 0.0D) {
			this.val$greenRedCb.setValue(0.0D);
		}

		if (this.val$greenGreenCb.getValue() != 0.0D) {
			this.val$greenGreenCb.setValue(0.0D);
		}

		if (this.val$blueRedCb.getValue() != 0.0D) {
			this.val$blueRedCb.setValue(0.0D);
		}

		if (this.val$blueGreenCb.getValue() != 0.0D) {
			this.val$blueGreenCb.setValue(0.0D);
		}

		// Runs after every bar is at 0, once for each of the channels 'r', 'g' and 'b'.
		ChMixFilt.access$200(this.this$0, this.val$redRedCb, this.val$greenGreenCb, 'r');
		ChMixFilt.access$200(this.this$0, this.val$redGreenCb, this.val$blueRedCb, 'g');
		ChMixFilt.access$200(this.this$0, this.val$greenRedCb, this.val$blueGreenCb, 'b');
	}
}
