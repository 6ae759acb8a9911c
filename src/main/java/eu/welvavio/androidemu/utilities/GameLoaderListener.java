/*
 * Receives GameLoader's launch intents or failures, and says whether to add the console extra.
 */
package eu.welvavio.androidemu.utilities;

import android.content.Intent;

public interface GameLoaderListener {
	public void onGameLoaderIntent(Intent intent);
  public void onGameLoaderIntentFailed(Exception e);
  
	public boolean isConsole();
}
