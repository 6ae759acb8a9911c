/*
 * Browses directories on external storage and reports a chosen file to a FileSelectedListener. The
 * constructor picks a start directory and calls changeTo, but until setClickView supplies the
 * layout, changeTo only records the target in save, and setClickView replays it. Once a layout is
 * present, changeTo lists the directory through accept, sorts the names ignoring case and fills
 * the ListView. Picking a row either descends into a directory or reports the file, and pressing
 * Enter in the path field jumps to the typed directory.
 */
package eu.welvavio.androidemu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import eu.welvavio.androidemu.gbcdroid.FileChooserAdapter;
import eu.welvavio.androidemu.gbcdroid.ListListener;
import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class ActivitiesHelper implements ListListener, FileFilter, View.OnKeyListener, IActivitiesHelper {

	protected EditText pathEdit;
	protected Activity _activity; 
	protected View click = null;
	protected String[] filters;
    protected final File sdcardDir = Environment.getExternalStorageDirectory();
	protected File currentDir;
	protected FileSelectedListener _file_selected_listener;

	/**
	 * Last directory passed to changeTo, kept so that setClickView can show it once the layout
	 * exists.
	 */
	private  File save = null;
	public ActivitiesHelper(){
		
	}
	public ActivitiesHelper(Activity active, FileSelectedListener listener, String path){
		_activity = active;
		_file_selected_listener = listener;
		
		filters = getFileFilter();
		File dir = null;
		if(path != null){
			// Yields the path itself, its parent directory, or null; a null result falls back to
			// the storage root.
			dir = getDirectoryFromFile(path);
		}
		if(dir == null){
			dir = sdcardDir;
		}
		changeTo(dir);
	}
	
	public void setClickView(View v){
		click = v;
		pathEdit = (EditText) click.findViewById(R.id.path);
		pathEdit.setOnKeyListener(this);	
		changeTo(save);
	}	
	
	public String[] getFileFilter(){
		return _activity.getResources().getStringArray(R.array.file_chooser_filters);
	}
	
	public void refresh() {
		changeTo(currentDir);
	}

	public void sdcard() {
		changeTo(sdcardDir);
	}

	public void parent() {
		if(currentDir != null){
			File parent = currentDir.getParentFile();
			if (parent != null) {
				changeTo(parent);
			}
		}
	}

	/**
	 * At the filesystem root ".." keeps currentDir, so the list simply reloads. Directory rows
	 * carry a trailing slash from changeTo, which File's path normalisation drops in new
	 * File(currentDir, name).
	 */
	public void onListItemClick(String name, View view, int position, long id){
	  	File file = currentDir;
	    if ("..".equals(name)) {
	    	if(file.getParentFile() != null){
	    		file = file.getParentFile();
	    	}
	    }else {
	    	file = new File(currentDir, name);
	    }

	    if (file.isDirectory()) {
	    	changeTo(file);
	    } else {
	        _file_selected_listener.onFileSelected(Uri.fromFile(file), null);
	    }
	}

	public void onSaveInstanceState(Bundle outState) {
        if (currentDir != null) {
            outState.putString("currentDir", currentDir.getAbsolutePath());
        }
    }

    /**
     * Hidden names are rejected and directories are kept so they stay navigable. A file passes
     * when its lowercased name ends with any filter entry, and no dot is required: with an entry
     * "gbc", both "Game.GBC" and "xgbc" pass.
     */
    public boolean accept(File file) {
    	String name = file.getName();
    	if (name.startsWith(".")){
    		return false;
    	}
    	if (file.isDirectory()){
    		return true;
    	}
        name = name.toLowerCase();
        for (String f : filters){
            if (name.endsWith(f)){
                return true;
            }
        }
        return false;
    }

    /**
     * "/sdcard/roms/a.gbc" gives "/sdcard/roms" when that is a directory. If neither the path nor
     * its parent is a directory, the result is null.
     */
    public File getDirectoryFromFile(String path){
		File _dir = new File(path);
		if (!_dir.isDirectory()) {
			_dir = _dir.getParentFile();
			if (_dir != null && !_dir.isDirectory()) {
				_dir = null;
			}
		}
		return _dir;
    }
    
	public void changeTo(File dir) {
		// Before setClickView there is no view to fill, so the target is only remembered and a
		// later setClickView lists it.
		if(click == null){
			save = dir;
			return;
		}
		
		if(dir == null){
			return;
		}
		
		Log.d("changing to save", dir.getAbsolutePath());
		ListView _l = (ListView) click.findViewById(R.id.liste); 
		// The layout has no list, so nothing changes; save is seeded with currentDir only when
		// empty.
		if(_l == null){
			if(save == null){
				save = currentDir;
			}
			return;
		}
		
		// listFiles returns null for a non-directory or on an I/O error, and both cases show an
		// empty list.
		File[] files = dir.listFiles(filters == null ? null : this);
		if (files == null) {
			files = new File[0];
		}
		
	    currentDir = dir;
	    if (pathEdit != null) {
	        pathEdit.setText(dir.getAbsolutePath());
	    }
	    ArrayList<String> items = new ArrayList<String>(files.length);
	    for (File f : files){
	        String name = f.getName();
	        if (f.isDirectory()){
	            name += '/';
	        }
	        items.add(name);
	    }
	    Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
	    // The root has no parent, so it gets no ".." row; every other directory gets ".." at the
	    // top, above the sorted names.
	    if(!"/".equals(currentDir.getAbsolutePath())) {items.add(0, "..");}
	    _l.setAdapter(new FileChooserAdapter(_activity, this, items, currentDir));
	    save = currentDir;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Blank text is not consumed, so Enter then falls through and returns false.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
		    String name = pathEdit.getText().toString().trim();
		    if (name.length() > 0) {
		        File dir = new File(name);
		        // Acts once a press, on key down; the release is consumed too.
		        if (event.getAction() != KeyEvent.ACTION_DOWN) {
		        	return true;
		        }
		        if (dir.isDirectory() && click != null) {
		        	changeTo(dir);
		        } else {
					// Shown for a path that is not a directory, or when no layout has been
					// attached yet.
					_activity.runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(_activity, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
						}
					});
		        }
		        return true;
		    }
		}
		return false;
	}
}
