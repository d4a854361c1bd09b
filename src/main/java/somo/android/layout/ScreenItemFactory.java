/*
 * Holds an application id and sport id and builds ScreenItems carrying only the requested id, with
 * no caption or value views.
 */
package somo.android.layout;

public class ScreenItemFactory {

	private final int applicationID;
	private final int sportID;

	public ScreenItemFactory(byte applicationId, int sportId) {
		this.applicationID = applicationId;
		this.sportID = sportId;
	}

	public ScreenItem createScreenItem(int screenItemID) {
		return new ScreenItem(screenItemID, null, null);
	}

}
