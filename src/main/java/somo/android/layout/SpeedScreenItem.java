/*
 * Extends ScreenItem with a second value TextView, exposed through its own getter and a setter
 * that writes text into it.
 */
package somo.android.layout;

import android.widget.TextView;

public class SpeedScreenItem extends ScreenItem {

	private final TextView value1;

	public SpeedScreenItem(int id, TextView caption, TextView value, TextView value1) {
		super(id, caption, value);
		this.value1 = value1;
	}

	public TextView getValue1() {
		return value1;
	}
	
	public void setValue1Text(CharSequence text) {
		value1.setText(text);
	}

}
