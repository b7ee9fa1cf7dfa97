package djbo.hlpt;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One listener shared by all six mix bars. The field order matches the order of the mixValues
 * array.
 */
class ChMixFilt$1 implements ChangeListener {
	final ColChannelBar val$redRedCb;
	final ColChannelBar val$redGreenCb;
	final ColChannelBar val$greenRedCb;
	final ColChannelBar val$greenGreenCb;
	final ColChannelBar val$blueRedCb;
	final ColChannelBar val$blueGreenCb;
	final ChMixFilt this$0;

	ChMixFilt$1(ChMixFilt filter, ColChannelBar redRed, ColChannelBar redGreen,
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

	public void stateChanged(final ChangeEvent changeEvent) {
		final Object source = changeEvent.getSource();
		// Only the red bar of each pair triggers access$200, together with its partner bar and the
		// channel letter.
		if (source == this.val$redRedCb) {
			ChMixFilt.access$200(this.this$0, this.val$redRedCb, this.val$redGreenCb, 'r');
		}
		else if (source == this.val$greenRedCb) {
			ChMixFilt.access$200(this.this$0, this.val$greenRedCb, this.val$greenGreenCb, 'g');
		}
		else if (source == this.val$blueRedCb) {
			ChMixFilt.access$200(this.this$0, this.val$blueRedCb, this.val$blueGreenCb, 'b');
		}
		// Snapshots all six values only when the source is not a bar being dragged. The array
		// order is rr, rg, gr, gg, br, bg.
		if ((!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging())) {
			this.this$0.mixValues = new int[] {
					this.val$redRedCb.getRoundedValue(), this.val$redGreenCb.getRoundedValue(), this.val$greenRedCb.getRoundedValue(),
					this.val$greenGreenCb.getRoundedValue(), this.val$blueRedCb.getRoundedValue(), this.val$blueGreenCb.getRoundedValue() };
			// Replaces the whole array before applying, so apply never sees a half-updated set.
			this.this$0.applyAsync();
		}

	}
}
