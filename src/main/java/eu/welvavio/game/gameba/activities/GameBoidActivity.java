/*
 * Hosts a game screen whose lifecycle, state-saving, dialog, key and options-menu callbacks are
 * passed to one GameBoidManager held in a static field. The manager is fetched on the first
 * onCreate and is never released here, so every later instance reuses it and rebinds it with
 * setActivity before calling its onCreate. Most callbacks call the framework first and then the
 * manager. Restoration is the exception: the manager reads saved state before the framework
 * restores views.
 */
package eu.welvavio.game.gameba.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class GameBoidActivity extends Activity{
    /**
     * Static, so the same manager survives the destruction of a single instance (for example
     * across a rotation) and is shared by every instance.
     */
    private static GameBoidManager manager;

	public GameBoidActivity() {
		super();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation fetches the manager; each later instance reuses it.
        if(manager==null){
            manager = GameBoidManager.getInstance(this, false);
        }
        // Rebinding comes before manager.onCreate so the manager works against this live instance
        // and not one that was already destroyed.
        manager.setActivity(this);
        manager.onCreate(savedInstanceState);

        Log.d("manager", "oncreate 2");
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if(manager!=null)
            manager.onDestroy();
        Log.d("manager", "ondestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(manager!=null)
            manager.onPause();
        Log.d("manager", "onpause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume();
        Log.d("manager", "onresume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        manager.onStop();
        Log.d("manager", "onpause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        manager.onSaveInstanceState(outState);
        Log.d("manager", "onSaveInstanceState");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The manager reads the saved bundle before the framework restores view state.
        manager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// A null result means the manager does not build this dialog id, so the framework's
    	// default handling produces it instead.
    	Dialog res = manager.onCreateDialog(id);
    	if(res == null)
    		res= super.onCreateDialog(id);
        return res;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		manager.onPrepareDialog(id, dialog);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// With no manager, every key is reported as handled and none reach the framework. With a
    	// manager, the framework only gets keys for which the manager returns false.
    	return ((manager==null)||
    			manager.onKeyDown(keyCode, event))?
    			true:super.onKeyDown(keyCode, event);
    }
        
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return ((manager==null)||
    			manager.onKeyUp(keyCode, event))?
    			true:super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The manager's return value is what the framework uses to decide whether the options menu
        // is shown.
        return manager.onCreateOptionsMenuBack(getMenuInflater(), menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        manager.onOptionsMenuClosedBack(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Same rule as the key handlers: the framework only sees items the manager declines.
    	return (manager.onOptionsItemSelectedBack(item))?
    			true:super.onOptionsItemSelected(item);
    }
    
}
