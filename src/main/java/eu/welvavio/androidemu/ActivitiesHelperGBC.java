/*
 * Points the shared list behaviour of ActivitiesHelperSpecific at a fixed folder, roms/gbc on
 * external storage, and shows only files ending in "gbc", "gb" or "zip". The constructor creates
 * the folder and an empty .nomedia marker when they are missing, then tags each file picked from
 * the R.id.gbc list as Game.GBC.
 */
package eu.welvavio.androidemu;

import android.app.Activity;
import android.os.Environment;

import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.IOException;

public class ActivitiesHelperGBC extends ActivitiesHelperSpecific {

	public ActivitiesHelperGBC(){
		
	}
	public ActivitiesHelperGBC(Activity active, FileSelectedListener listener){
		_list_int = R.id.gbc;
		_type = Game.GBC;
		
		File f = new File(Environment.getExternalStorageDirectory(), "roms");
		// mkdir results are ignored; if roms cannot be created, the gbc folder cannot be either.
		f.mkdir();
		f = new File(f, "gbc");
		f.mkdir();
		File nomedia = new File(f, ".nomedia");
		if(!nomedia.exists()){
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		_activity = active;
		_file_selected_listener = listener;
		
		filters = getFileFilter();
		// Until setClickView supplies the layout, changeTo returns at once.
		currentDir = getDirectoryFromFile(f.getAbsolutePath());
		changeTo(currentDir);
	}
	
	@Override
	public String[] getFileFilter() {
		return new String[] { "gbc", "gb", "zip" };
	}

}
