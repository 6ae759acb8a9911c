/*
 * Shows a directory's entries as a list, one inflated row per name, with an icon chosen from the
 * name's ending. For .gb, .gbc, .gba and .zip entries, a preview image path from GameLoader
 * replaces the generic type icon when one is found. A row click is passed to the ListListener with
 * the entry name and its position. The adapter keeps the caller's list, not a copy, and reads it
 * on every call, so count and rows follow whatever the caller puts in it.
 */
package eu.welvavio.androidemu.gbcdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.src.game.R;

import java.io.File;
import java.util.ArrayList;

public class FileChooserAdapter extends BaseAdapter {

	private File _currentDir = null;
	private ArrayList<String> _item;
	private ListListener _listener;
	private Context context;

	public FileChooserAdapter(Context context, ListListener listener,
			ArrayList<String> items, File _currentDir) {
		// Base directory used to turn each bare entry name into an absolute path for the preview
		// lookup.
		this._currentDir = _currentDir;

		this._item = items;
		this._listener = listener;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never reused.
		final View view = inflater.inflate(R.layout.file_folder, null);

		TextView bTitle = (TextView) view.findViewById(R.file.name);

		bTitle.setText(_item.get(position));

		ImageView typeIcon = (ImageView) view.findViewById(R.file.type);

		// The lookup runs for every row, folders included, but its result is only used by the game
		// and zip branches below.
		final String img = GameLoader.getGameMainImage(new File(_currentDir,
				_item.get(position)).getAbsolutePath());

		// The ending tests are exact and case-sensitive, so "game.gbc".endsWith(".gb") is false
		// and a .gbc file reaches the next branch instead of getting the .gb icon.
		if (_item.get(position).endsWith(".gb")) {

			if (img != null) {
				final Bitmap imagebmp = BitmapFactory.decodeFile(img);
				typeIcon.setImageBitmap(imagebmp);
			} else
				typeIcon.setImageResource(R.drawable.gb);
		} else if (_item.get(position).endsWith(".gbc")) {

			if (img != null) {
				final Bitmap imagebmp = BitmapFactory.decodeFile(img);
				typeIcon.setImageBitmap(imagebmp);
			} else
				typeIcon.setImageResource(R.drawable.gbc);
		} else if (_item.get(position).endsWith(".gba")) {
			if (img != null) {
				final Bitmap imagebmp = BitmapFactory.decodeFile(img);
				typeIcon.setImageBitmap(imagebmp);
			} else
				typeIcon.setImageResource(R.drawable.gba);
		} else if ("..".equals(_item.get(position))
				|| _item.get(position).endsWith("/")) {
			typeIcon.setImageResource(R.drawable.folder);

		} else if (_item.get(position).endsWith(".zip")) {
			if (img != null) {
				final Bitmap imagebmp = BitmapFactory.decodeFile(img);
				typeIcon.setImageBitmap(imagebmp);
			} else
				typeIcon.setImageResource(R.drawable.zip);

		} else {
			typeIcon.setImageResource(R.drawable.file);
		}

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked_view) {
				// The position is passed both as position and as id, matching getItemId.
				_listener.onListItemClick(_item.get(position), clicked_view,
						position, position);
			}
		});
		return view;

	}

	@Override
	public int getCount() {
		return _item.size();
	}

	@Override
	public Object getItem(int position) {
		return _item.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable when the list changes.
		return position;
	}
}
