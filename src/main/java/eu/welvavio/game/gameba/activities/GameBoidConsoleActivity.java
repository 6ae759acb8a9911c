/*
 * Forwards lifecycle, state, dialog, key and options-menu callbacks to a static GameBoidManager,
 * as the plain activity does, and also keeps a static count of live instances. onCreate fetches
 * the manager only when none is held, increments the count and rebinds the manager to this
 * instance. onDestroy decrements the count and releases the manager when the count reaches zero,
 * so the next creation calls getInstance again.
 */
package eu.welvavio.game.gameba.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Forwards callbacks to a GameBoidManager that is cleared when its last instance is destroyed,
 * hence the null checks.
 */
public class GameBoidConsoleActivity extends Activity{
    private static GameBoidManager manager;
    /**
     * Number of instances created and not yet destroyed, shared across the class. For example, two
     * stacked instances give 2: the first onDestroy leaves 1 and keeps the manager, and the second
     * brings it to 0, which drops the manager.
     */
    private static int instances;

	public GameBoidConsoleActivity() {
		super();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(manager==null){
            manager = GameBoidManager.getInstance(this, false);
        }
        // Counted on every creation, whether or not a manager was already held, so each later
        // onDestroy has a matching increment.
        instances++;
        // Binding comes before manager.onCreate so the manager acts on this instance.
        manager.setActivity(this);
        manager.onCreate(savedInstanceState);

        Log.d("manager", "oncreate 2");
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if(manager!=null)
            manager.onDestroy();
        // Dropping the static reference, once no instance is left, means a later onCreate fetches
        // a manager afresh.
        if(--instances==0)
            manager = null;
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
        if(manager!=null)
        	manager.onResume();
        Log.d("manager", "onresume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(manager!=null)
        	manager.onStop();
        Log.d("manager", "onpause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(manager!=null)
        	manager.onSaveInstanceState(outState);
        Log.d("manager", "onSaveInstanceState");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The manager reads saved state before the framework restores views.
        if(manager!=null)
        	manager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// When no manager is held, the framework's default dialog is used.
    	Dialog res = (manager!=null)?manager.onCreateDialog(id):null;
    	if(res == null)
    		res= super.onCreateDialog(id);
        return res;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(manager!=null)
			manager.onPrepareDialog(id, dialog);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// With no manager, every key is reported handled and none reach the framework. Otherwise
    	// the framework only handles keys the manager returns false for.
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
        return manager.onCreateOptionsMenuBack(getMenuInflater(), menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if(manager!=null)
        	manager.onOptionsMenuClosedBack(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Same rule for menu items: with no manager, the item counts as handled. Otherwise the
    	// framework gets only the items the manager declines.
    	return ((manager==null)||
    			manager.onOptionsItemSelectedBack(item))?
    			true:super.onOptionsItemSelected(item);
    }
    
}
