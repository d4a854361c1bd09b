/*
 * Declares the per-sport hooks the Android layer calls: filling and refreshing ScreenItems,
 * supplying menu and icon ids, titles, name and folder, and listing and selecting sports.
 */
package somo.core.sport;

import android.app.Activity;

import somo.android.layout.ScreenItem;

public interface SportManager {
    void initScreenItem(ScreenItem screenItem);
    void updateScreenItem(ScreenItem screenItem);
    int getDataScreenMenuId();
    String getActivityTitle(Activity activity);
    int getSportIconId();
    String getApplicationName();
    
    String getApplicationFolder();

    String[] getSportSelectorItems(boolean inAppMode);

    void selectSport(byte sportType);
}
