/*
 * Pairs an integer id with a caption TextView and a value TextView; the two setters write text
 * straight into those views, so each needs its view to be non-null.
 */
package somo.android.layout;

import android.widget.TextView;

public class ScreenItem {

	public static final int ID_SPEED_PACE = 1;
	private final TextView caption;
	private final TextView value;
	private final int id;

	public ScreenItem(int id, TextView caption, TextView value) {
		this.caption = caption;
		this.value = value;
		this.id = id;
	}
	
	public void update() {
		// noop
	}
	
	public TextView getCaption() {
		return caption;
	}

	public TextView getValue() {
		return value;
	}
	
	public void setCaptionText(CharSequence text) {
		caption.setText(text);
	}
	
	public void setValueText(CharSequence text) {
		value.setText(text);
	}

}
