/*
 * Shared base for single-folder ROM lists. A subclass sets the list id, the game type, the filters
 * and currentDir, and calls changeTo. Once setClickView attaches the layout, changeTo fills the
 * ListView with the accepted files of currentDir, sorted ignoring case. Navigation calls only
 * reload that folder, and picking a row reports the file, tagged with _type, to the listener.
 */
package eu.welvavio.androidemu;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import eu.welvavio.androidemu.gbcdroid.FileChooserAdapter;
import eu.welvavio.androidemu.gbcdroid.ListListener;
import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.androidemu.utilities.Game;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public abstract class ActivitiesHelperSpecific implements ListListener, FileFilter, IActivitiesHelper {

	protected EditText pathEdit;
	protected int _list_int;
	protected Game _type;
	protected Activity _activity; 
	protected View click = null;
	protected String[] filters;
    protected final File sdcardDir = Environment.getExternalStorageDirectory();
	protected File currentDir;
	protected FileSelectedListener _file_selected_listener;

	/**
	 * Suffixes matched against lowercased file names by accept; no dot is required.
	 */
	public abstract String[] getFileFilter();
	
	public final void setClickView(View v){
		click = v;
		changeTo(currentDir);
	}	
	
	public final void refresh() {
		changeTo(currentDir);
	}

	/**
	 * The folder is fixed, so sdcard and parent reload the same listing.
	 */
	public final void sdcard() {
		changeTo(currentDir);
	}

	public final void parent() {
		changeTo(currentDir);
	}

	/**
	 * Directory rows cannot reach the listener, though accept already keeps them out of the list.
	 */
	public final void onListItemClick(String name, View view, int position, long id){
		File _file_selected = new File(currentDir, name);
		if(!_file_selected.isDirectory()){ 
			_file_selected_listener.onFileSelected(_type, Uri.fromFile(_file_selected), null);
		}
	}
	
    public final boolean accept(File file) {
    	boolean accepted = false;
    	String name = file.getName();
    	if (name.startsWith(".")){
    		return accepted;
    	}
    	if (file.isDirectory()){
    		return accepted;
    	}
        name = name.toLowerCase();
        for (String f : filters){
            if (name.endsWith(f)){
                return true;
            }
        }
        return accepted;
    }

    public final File getDirectoryFromFile(String path){
		File _dir = new File(path);
		if (!_dir.isDirectory()) {
			_dir = _dir.getParentFile();
			if (_dir != null && !_dir.isDirectory()) {
				_dir = null;
			}
		}
		return _dir;
    }
    
	/**
	 * Without a layout or a directory nothing happens. If the layout lacks the list, currentDir
	 * stays unchanged and is only logged.
	 */
	public final void changeTo(File dir) {
		if(click == null || dir == null){
			return;
		}
		
		ListView _l = (ListView) click.findViewById(_list_int); 

		if(_l != null){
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
		    // No ".." row is added, so the user cannot leave the folder.
		    Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
		    _l.setAdapter(new FileChooserAdapter(_activity, this, items, currentDir));
		}
	    Log.d("Changing to", currentDir != null ? currentDir.getAbsolutePath():"--");
	}

	/**
	 * Key events are never consumed here.
	 */
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
}
