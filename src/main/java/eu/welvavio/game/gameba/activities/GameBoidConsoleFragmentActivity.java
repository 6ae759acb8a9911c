/*
 * Support-library version of the console activity, running on FragmentActivity. It keeps a
 * GameBoidManager and a live-instance count in static fields and forwards lifecycle, state,
 * dialog, key and options-menu callbacks to the manager. onCreate calls the framework, ensures a
 * manager is held, counts the instance, binds the manager and then runs its onCreate. onDestroy
 * tears down in the reverse order and releases the manager once the count hits zero. On restore,
 * the manager reads the bundle before the framework restores views.
 */
package eu.welvavio.game.gameba.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Support-library variant forwarding callbacks to a static GameBoidManager that the last live
 * instance's onDestroy clears.
 */
public class GameBoidConsoleFragmentActivity extends FragmentActivity{
    private static GameBoidManager manager;
    /**
     * Count of created but not yet destroyed instances. Two stacked instances give 2, and only the
     * second onDestroy reaches 0 and clears the manager.
     */
    private static int instances;

	public GameBoidConsoleFragmentActivity() {
		super();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first launch and after the last instance's onDestroy, so a manager is fetched
        // again here.
        if(manager==null){
            manager = GameBoidManager.getInstance(this, false);
        }
        instances++;
        // Binding comes before manager.onCreate so the manager acts on this instance.
        manager.setActivity(this);
        manager.onCreate(savedInstanceState);

        Log.d("manager", "oncreate 2");
    }

    @Override
    protected void onDestroy() {
    	// The framework's onDestroy runs before the manager's, and the count is only updated after
    	// both.
    	super.onDestroy();
        if(manager!=null)
            manager.onDestroy();
        // The pre-decrement means a count of 1 becomes 0 here, which releases the manager.
        if(--instances==0)
            manager = null;
        Log.d("manager", "ondestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    	// default is returned.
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
    	// With no manager, every key is reported handled. Otherwise the framework only handles
    	// keys the manager returns false for.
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
        // The manager's return value decides whether the options menu is shown.
        return manager.onCreateOptionsMenuBack(getMenuInflater(), menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        manager.onOptionsMenuClosedBack(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The framework only sees items for which the manager returns false.
    	return (manager.onOptionsItemSelectedBack(item))?
    			true:super.onOptionsItemSelected(item);
    }
}
