package eu.welvavio.game.gameba.activities;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list in the sliding menu of GameBoidFragmentActivity: one row per item of
 * getMenuItems, with its icon and title. A tapped row hands its id to onOptionItemSelected.
 */
public class SlidingMenuFragment extends ListFragment {
	private GameBoidFragmentActivity _activity;

	/**
	 * Used when the support library re-creates the fragment; the activity is then taken from
	 * getActivity once it is attached.
	 */
	public SlidingMenuFragment() {
	}

	public SlidingMenuFragment(GameBoidFragmentActivity activity) {
		_activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (_activity == null)
			_activity = (GameBoidFragmentActivity) getActivity();
		setListAdapter(new ArrayAdapter<Items>(_activity, android.R.layout.simple_list_item_1,
				_activity.getMenuItems()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				Items item = getItem(position);
				row.setText(item.title);
				row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
				return row;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		_activity.onOptionItemSelected(((Items) l.getItemAtPosition(position)).id);
	}
}
