package eu.welvavio.androidemu.utilities.cover;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import eu.welvavio.androidemu.ActivitiesHelperSpecialGBA.CoupleFileSave;
import eu.welvavio.androidemu.gbcdroid.ListListener;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.src.game.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Covers of the cover flow, one per game or save slot. A cover shows the slot's screenshot, else
 * the game's newest screenshot, else the icon of its console. Clicks go through the CoverFlow's
 * listener, so the ListListener and folder are not kept.
 */
public class ImageAdapter extends BaseAdapter {

	private static final int COVER_SIZE_DP = 120;

	private Activity _activity;
	private ArrayList<CoupleFileSave> _items;

	public ImageAdapter(Activity activity, ListListener listener,
			ArrayList<CoupleFileSave> items, File currentDir) {
		_activity = activity;
		_items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cover = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(_activity);
		final int size = (int) (COVER_SIZE_DP
				* _activity.getResources().getDisplayMetrics().density + 0.5f);
		cover.setLayoutParams(new Gallery.LayoutParams(size, size));
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);

		final CoupleFileSave item = _items.get(position);

		// The slot's screenshot is its save-state file name plus ".png", e.g. "zelda.ss3.png".
		String img = null;
		if (item.getSaveName() != null
				&& new File(item.getSaveName().getPath() + ".png").exists()) {
			img = item.getSaveName().getPath() + ".png";
		} else {
			img = GameLoader.getGameMainImage(item.game_name.getAbsolutePath());
		}

		final Bitmap imagebmp = img != null ? BitmapFactory.decodeFile(img) : null;
		if (imagebmp != null) {
			cover.setImageBitmap(imagebmp);
		} else if (item.game_type == Game.GBA) {
			cover.setImageResource(R.drawable.gba);
		} else if (item.game_type == Game.GBC) {
			cover.setImageResource(R.drawable.gbc);
		} else {
			cover.setImageResource(R.drawable.file);
		}
		return cover;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
