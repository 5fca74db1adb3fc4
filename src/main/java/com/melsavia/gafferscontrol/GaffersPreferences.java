/*
 * Keeps user settings in a Java Preferences node tied to this package and defines their key names.
 * It also exposes the app theme as a JavaFX property that defaults to "dark" and writes and syncs
 * every set to the store.
 */
package com.melsavia.gafferscontrol;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class GaffersPreferences {
  public final static Preferences    preferences = Preferences.userNodeForPackage(GaffersPreferences.class);
  public final static String         APP_THEME     = "AppTheme";
  public final static String         REPO_URL      = "RepoUrl";
  public final static String         REPO_TOKEN    = "RepoToken";
  public final static String         REPO_LOGIN    = "RepoLogin";

  /**
   * A failed sync only prints the stack trace, so callers carry on.
   */
  public static void sync() {
    try {
      preferences.sync();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  public static final StringProperty appThemeProperty =
      new SimpleStringProperty(preferences.get(APP_THEME, "dark")) {
        @Override
        public void set(String newValue) {
          preferences.put(APP_THEME, newValue);
          sync();
          super.set(newValue);
        }
      };
}
