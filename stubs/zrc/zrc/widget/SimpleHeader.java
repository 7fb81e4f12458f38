// Stand-in for the zrc.widget pull-to-refresh list (see README): the header row that shows while a
// refresh runs and then shows its outcome for a moment.
package zrc.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleHeader extends TextView {

	int circleColor;

	public SimpleHeader(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setVisibility(GONE);
	}

	/**
	 * Only stored here, never drawn, unlike zrc, which paints its refresh circles in this colour.
	 */
	public void setCircleColor(int color) {
		circleColor = color;
	}
}
