/*
 * Points the shared list behaviour of ActivitiesHelperSpecific at a fixed folder, roms/gba on
 * external storage, and shows only files ending in "gba" or "zip". The constructor creates the
 * folder and an empty .nomedia marker when they are missing, then tags each file picked from the
 * R.id.gba list as Game.GBA.
 */
package eu.welvavio.androidemu;

import android.app.Activity;
import android.os.Environment;

import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.IOException;

public class ActivitiesHelperGBA extends ActivitiesHelperSpecific {

	public ActivitiesHelperGBA(){
		
	}
	public ActivitiesHelperGBA(Activity active, FileSelectedListener listener){
		_list_int = R.id.gba;
		_type = Game.GBA;
		
		File f = new File(Environment.getExternalStorageDirectory(), "roms");
		// mkdir results are ignored; if roms cannot be created, the gba folder cannot be either.
		f.mkdir();
		f = new File(f, "gba");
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
		return new String[] { "gba", "zip" };
	}

}
