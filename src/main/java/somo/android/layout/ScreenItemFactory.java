package somo.android.layout;

import android.widget.TextView;

/**
 * Holds the application and sport ids. Each item it creates gets the id passed to
 * createScreenItem().
 */
public class ScreenItemFactory {

	private final int applicationID;
	private final int sportID;

	public ScreenItemFactory(byte applicationId, int sportId) {
		this.applicationID = applicationId;
		this.sportID = sportId;
	}

	public ScreenItem createScreenItem(int screenItemID) {
		final TextView caption = null;
		final TextView value = null;
		
		return new ScreenItem(screenItemID, caption, value);
	}

}
