/*
 * Builds a single cover-flow list of ROMs from three fixed folders on external storage: roms/gba,
 * roms/gbc and roms/nds. The constructor creates each folder with an empty .nomedia file. Once
 * setClickView attaches a layout, changeTo lists all three folders and adds one entry per ROM plus
 * one entry per existing save-state slot. Selecting an entry shows its label, and clicking it
 * reports the ROM, its console type and the slot to the listener. Arrow keys move the selection.
 */
package eu.welvavio.androidemu;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.welvavio.androidemu.gbcdroid.ListListener;
import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.androidemu.utilities.cover.CoverAdapterView;
import eu.welvavio.androidemu.utilities.cover.CoverFlow;
import eu.welvavio.androidemu.utilities.cover.ImageAdapter;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

public class ActivitiesHelperSpecialGBA implements ListListener, FileFilter,
		View.OnKeyListener, IActivitiesHelper, CoverAdapterView.OnItemSelectedListener,
		CoverAdapterView.OnItemClickListener {

	protected EditText pathEdit;
	protected int _list_int;
	protected Activity _activity;
	protected View click = null;
	protected String[] filters;
	protected final File sdcardDir = Environment.getExternalStorageDirectory();
	protected File currentDir;
	protected FileSelectedListener _file_selected_listener;
	/**
	 * Fixed ROM folders; every changeTo call lists these three, whatever argument it is given.
	 */
	private File gba, gbc, nds;
	/**
	 * Rebuilt on each listing; it stays null until changeTo runs with a layout that contains the
	 * cover flow.
	 */
	protected ImageAdapter coverImageAdapter;
	protected CoverFlow _coverFlow;
	protected TextView _coverFlowText;

	public ActivitiesHelperSpecialGBA() {

	}

	public ActivitiesHelperSpecialGBA(Activity active,
			FileSelectedListener listener) {
		_list_int = R.id.coverflow;

		gba = new File(Environment.getExternalStorageDirectory(), "roms");
		gba.mkdir();
		gba = new File(gba, "gba");
		gba.mkdir();
		File nomedia = new File(gba, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		gbc = new File(Environment.getExternalStorageDirectory(), "roms");
		gbc.mkdir();
		gbc = new File(gbc, "gbc");
		gbc.mkdir();
		nomedia = new File(gbc, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		nds = new File(Environment.getExternalStorageDirectory(), "roms");
		nds.mkdir();
		nds = new File(nds, "nds");
		nds.mkdir();
		nomedia = new File(nds, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		_activity = active;

		_file_selected_listener = listener;

		filters = getFileFilter();
		currentDir = getDirectoryFromFile(gbc.getAbsolutePath());

		changeTo(currentDir);
	}

	/**
	 * Depends on coverImageAdapter, so it is only meaningful after setClickView has produced a
	 * listing.
	 */
	public boolean hasRoms() {
		return coverImageAdapter.getCount() > 0;
	}

	@Override
	public String[] getFileFilter() {
		return new String[] { "gbc", "gb", "gba", "zip", "nds" };
	}

	public final void setClickView(View v) {
		click = v;
		// Key events come from the attached view itself, not from a path field; pathEdit is never
		// set here.
		click.setOnKeyListener(this);
		changeTo(currentDir);
	}

	public final void refresh() {
		changeTo(currentDir);
	}

	/**
	 * The folders are fixed, so sdcard and parent simply rebuild the same listing.
	 */
	public final void sdcard() {
		changeTo(currentDir);
	}

	public final void parent() {
		changeTo(currentDir);
	}

	/**
	 * Reports the file with Game.UNKNOWN and no slot, unlike onItemClick.
	 */
	public final void onListItemClick(String name, View view, int position, long id) {
		File file = new File(currentDir, name);
		if (!file.isDirectory()) {
			_file_selected_listener.onFileSelected(Game.UNKNOWN,
					Uri.fromFile(file), null);
		}
	}

	/**
	 * Only non-hidden files whose lowercased names end with a filter entry pass; directories are
	 * always excluded, so the cover flow holds only files.
	 */
	public final boolean accept(File file) {
		boolean accepted = false;
		String name = file.getName();
		if (name.startsWith(".")) {
			return accepted;
		}
		if (file.isDirectory()) {
			return accepted;
		}
		name = name.toLowerCase();
		for (String f : filters) {
			if (name.endsWith(f)) {
				return true;
			}
		}
		return accepted;
	}

	public final File getDirectoryFromFile(String path) {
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
	 * Replaces the last extension with ".ss" plus the slot number: "mario.gbc" with slot 3 becomes
	 * "mario.ss3", and "rom" with no dot becomes "rom.ss3". The file sits beside the ROM.
	 */
	private static File getGameStateFile(File _currentDir, String filename,
			int slot) {
		if (filename == null) {
			return null;
		}
		int i = filename.lastIndexOf('.');
		if (i >= 0) {
			filename = filename.substring(0, i);
		}
		filename += ".ss" + slot;

		return new File(_currentDir, filename);
	}

	/**
	 * Keeps the extension and appends to it: "game.nds" with slot 2 becomes "game.nds.ds2".
	 */
	private static File getGameStateFileNDS(File _currentDir, String filename,
			int slot) {
		if (filename == null) {
			return null;
		}
		filename += ".ds" + slot;

		return new File(_currentDir, filename);
	}

	/**
	 * The argument is ignored; all three fixed folders are relisted.
	 */
	public final void changeTo(File dir) {
		changeTo(gba, gbc, nds);
	}

	public final void changeTo(File dirgba, File dirgbc, File dirnds) {
		// Without a layout or any of the folders, nothing is built and the previous adapter stays.
		if (click == null || dirgba == null || dirgbc == null || dirnds == null) {
			return;
		}

		_coverFlow = (CoverFlow) click.findViewById(_list_int);
		_coverFlowText = (TextView) click.findViewById(R.id.coverflow_text);

		if (_coverFlow != null) {
			// listFiles returns null on an I/O error or for a missing folder, and such a folder
			// contributes nothing.
			File[] filesgba = dirgba.listFiles(filters == null ? null : this);
			if (filesgba == null) {
				filesgba = new File[0];
			}
			File[] filesgbc = dirgbc.listFiles(filters == null ? null : this);
			if (filesgbc == null) {
				filesgbc = new File[0];
			}

			File[] filesnds = dirnds.listFiles(filters == null ? null : this);
			if (filesnds == null) {
				filesnds = new File[0];
			}

			// currentDir follows the folder being walked and ends on the nds folder, which is what
			// the adapter and the log receive.
			currentDir = dirgba;

			ArrayList<CoupleFileSave> items = new ArrayList<CoupleFileSave>(
					filesgba.length);

			// Items are ordered GBA, then GBC, then NDS, in listFiles order without sorting. Each
			// ROM comes first, followed by its existing slots 0 to 9, so a ROM with slots 0 and 4
			// produces three entries.
			for (File f : filesgba) {
				String name = f.getName();
				if (!f.isDirectory()) {
					items.add(new CoupleFileSave(new File(currentDir, name), null,
							-1, Game.GBA));

					for (int i = 0; i < 10; ++i) {
						File save_game = getGameStateFile(currentDir, name, i);
						if (save_game != null && save_game.exists()) {
							items.add(new CoupleFileSave(new File(currentDir, name),
									save_game, i, Game.GBA));
						}
					}
				}
			}

			currentDir = dirgbc;

			for (File f : filesgbc) {
				String name = f.getName();
				if (!f.isDirectory()) {
					items.add(new CoupleFileSave(new File(currentDir, name), null,
							-1, Game.GBC));

					for (int i = 0; i < 10; ++i) {
						File save_game = getGameStateFile(currentDir, name, i);
						if (save_game != null && save_game.exists()) {
							items.add(new CoupleFileSave(new File(currentDir, name),
									save_game, i, Game.GBC));
						}
					}
				}
			}

			currentDir = dirnds;
			for (File f : filesnds) {
				String name = f.getName();
				if (!f.isDirectory()) {
					items.add(new CoupleFileSave(new File(currentDir, name), null,
							-1, Game.NDS));
					for (int i = 0; i < 10; ++i) {
						File save_game = getGameStateFileNDS(currentDir, name, i);
						if (save_game != null && save_game.exists()) {
							items.add(new CoupleFileSave(new File(currentDir, name),
									save_game, i, Game.NDS));
						}
					}
				}
			}

			coverImageAdapter = new ImageAdapter(_activity, this, items, currentDir);

			_coverFlow.setAdapter(coverImageAdapter);
			// Negative spacing makes neighbouring covers overlap.
			_coverFlow.setSpacing(-15);
			_coverFlow.setAdapter(coverImageAdapter);
			_coverFlow.setOnItemSelectedListener(this);
			_coverFlow.setOnItemClickListener(this);
		}
		Log.d("Changing to", currentDir != null ? currentDir.getAbsolutePath():"--");
	}

	/**
	 * Left and right step the cover selection by one a press, on key down, and are consumed even
	 * when the selection cannot move. Other keys pass through.
	 */
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (event.getAction() == KeyEvent.ACTION_DOWN && _coverFlow != null
					&& _coverFlow.getSelectedItemPosition() > 0)
				_coverFlow.setSelection(_coverFlow.getSelectedItemPosition() - 1, true);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_DOWN && _coverFlow != null
					&& _coverFlow.getSelectedItemPosition() < _coverFlow.getCount() - 1)
				_coverFlow.setSelection(_coverFlow.getSelectedItemPosition() + 1, true);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Shows the entry's label from CoupleFileSave.toString, for example "GBA mario.gba - slot 3".
	 */
	public void onItemSelected(CoverAdapterView<?> parent, View view, int position,
			long id) {
		if (_coverFlow != null && _coverFlowText != null) {
			CoupleFileSave game = (CoupleFileSave) _coverFlow.getAdapter().getItem(position);
			_coverFlowText.setText(game.toString());
		}
	}

	public void onNothingSelected(CoverAdapterView<?> parent) {

	}

	/**
	 * For the plain ROM entry game_slot is null, and for a save entry it carries the slot, 0 to 9.
	 */
	public void onItemClick(CoverAdapterView<?> parent, View view, int position,
			long id) {
		CoupleFileSave item = (CoupleFileSave) _coverFlow.getAdapter().getItem(position);
		File _file_selected = item.game_name;
		if (!_file_selected.isDirectory()) {
			_file_selected_listener.onFileSelected(item.game_type,
					Uri.fromFile(_file_selected), item.game_slot);
		}
	}

	/**
	 * One cover entry: a ROM, an optional save-state file and slot, and the console type.
	 */
	public class CoupleFileSave {
		public File game_name;
		public Integer game_slot;
		private File game_save_name;

		public CoupleFileSave(File _game_name, File _game_save_name,
				int _save_int, Game _type) {
			game_name = _game_name;
			game_save_name = _game_save_name;
			// A negative slot, -1 from changeTo, marks the plain ROM entry and stores a null slot.
			if (_save_int >= 0) {
				game_slot = _save_int;
			} else {
				game_slot = null;
			}
			game_type = _type;
		}

		public File getSaveName() {
			return game_save_name;
		}

		public Game game_type;

		/**
		 * Builds the label: slot 0 reads "Auto", slots 1 to 9 read "slot n", and a null slot reads
		 * as the reset entry. GBC games are labelled "GB"; a null or UNKNOWN type leaves the
		 * prefix empty, so the label starts with a space.
		 */
		public String toString() {
			String _return = "", console = "";
			if (game_type != null && game_type != Game.UNKNOWN) {
				if (game_type == Game.GBA)
					console = "GBA";
				else if(game_type == Game.NDS)
					console = "NDS";
					else
					console = "GB";
			}
			
			if (game_slot != null) {
				if (game_slot > 0) {
					_return = console + " " + game_name.getName()
							+ " - slot " + game_slot;
				}else{
					_return = console + " " + game_name.getName()
					+ " - " + "Auto";
				}
			} else {
				_return = console + " " + game_name.getName()
						+ " - Reset (erase auto save)";
			}
			return _return;
		}
	}
}
