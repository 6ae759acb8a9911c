/*
 * Game screen with a sliding side panel. It forwards lifecycle, state, dialog and key callbacks to
 * a static GameBoidManager that is fetched once and never released here, as the plain activity
 * does. onCreate binds the manager and runs its onCreate. It then puts a SlidingMenuFragment in
 * the behind view and configures the panel, so that only the menu key and the action-bar home
 * button toggle it. getMenuItems exposes the manager's item list. onOptionItemSelected toggles the
 * panel and then passes an item index to manager.checkItem. Many callbacks finish with
 * manager.checkVars.
 */
package eu.welvavio.game.gameba.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import eu.welvavio.src.game.R;

import java.util.ArrayList;

public class GameBoidFragmentActivity extends SlidingFragmentActivity {
    /**
     * Fragment placed in the behind view. It is replaced with a new instance on each onCreate.
     */
    protected ListFragment mFrag;
    private static GameBoidManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(manager==null){
            manager = GameBoidManager.getInstance(this, false);
        }
        manager.setActivity(this);
        // Enabling home lets the action-bar home item reach onOptionsItemSelected as
        // android.R.id.home, where it toggles the side panel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        manager.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);

        // set the Behind View
        setBehindContentView(R.layout.menu_frame);
        // Using replace rather than add means a recreated activity swaps out any restored
        // fragment, so only one menu fragment sits in menu_frame.
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mFrag = new SlidingMenuFragment(this);
        t.replace(R.id.menu_frame, mFrag);
        t.commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.75f);
        // TOUCHMODE_NONE stops swipes over the content from opening the panel, which leaves the
        // menu key and the home button as the only toggles.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        manager.checkVars();

        Log.d("manager", "oncreate 2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(manager!=null)
        	manager.onDestroy();
        manager.checkVars();
        Log.d("manager", "ondestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(manager!=null)
        	manager.onPause();
        manager.checkVars();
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
        manager.checkVars();
        Log.d("manager", "onSaveInstanceState");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        manager.onRestoreInstanceState(savedInstanceState);
        manager.checkVars();
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog res = manager.onCreateDialog(id);
    	manager.checkVars();
    	if(res == null)
    		res= super.onCreateDialog(id);
        return res;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		manager.onPrepareDialog(id, dialog);
		manager.checkVars();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Worked cases: the MENU key toggles the panel and returns true, and the manager never
    	// sees it. Any other key returns true when no manager is held. Otherwise it goes to the
    	// framework only if the manager returns false.
    	boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
        }else{
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
                getSlidingMenu();
        	}
        	res = ((manager!=null)&&
        			!manager.onKeyDown(keyCode, event))?
        	        super.onKeyDown(keyCode, event):res;
        }
        return res;
    }
        
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return ((manager==null)||
    			manager.onKeyUp(keyCode, event))?
    			true:super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Uses the ActionBarSherlock menu and inflater. The manager's return value decides whether
        // the menu is shown.
        return manager.onCreateOptionsMenu(getSupportMenuInflater(), menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        manager.onOptionsMenuClosedBack(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home item toggles the panel and counts as handled. Any other id goes to the manager
    	// first and reaches the framework only if the manager returns false.
    	boolean res = true;
    	Log.d("onOptionsItemSelected", " "+item.getItemId());
        if(item.getItemId() == android.R.id.home){
            toggle();
        }else{
           res = manager.onOptionsItemSelected(item)?true:super.onOptionsItemSelected(item);
        }
        return res;
    }
    
    /**
     * Returns the manager's list as is; callers see the same list the manager holds.
     */
    public ArrayList<Items> getMenuItems(){
		return manager.getMenuItems();
	}

	/**
	 * Toggles the panel before the manager checks the item. The result is whatever
	 * manager.checkItem returns for that index.
	 */
	public boolean onOptionItemSelected(int item) {
		toggle();
		return manager.checkItem(item);
	}
}
