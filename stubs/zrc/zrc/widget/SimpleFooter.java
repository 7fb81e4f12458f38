// Stand-in for the zrc.widget pull-to-refresh list (see README): the footer row that shows while
// more rows load.
package zrc.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleFooter extends TextView {

	int circleColor;

	public SimpleFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setText("加载中...");
		setVisibility(GONE);
	}

	/**
	 * Only stored here, never drawn, unlike zrc, which paints its loading circles in this colour.
	 */
	public void setCircleColor(int color) {
		circleColor = color;
	}
}
