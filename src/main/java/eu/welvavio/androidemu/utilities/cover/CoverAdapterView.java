package eu.welvavio.androidemu.utilities.cover;

import android.view.View;

/**
 * An adapter view of covers, with the selection and click callbacks its listeners receive. The
 * parent handed to them is the cover view itself.
 */
public interface CoverAdapterView<T> {

	T getAdapter();

	/**
	 * Called when the centred cover changes, or when none is left.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CoverAdapterView<?> parent);
	}

	/**
	 * Called when a cover is tapped or chosen with the centre key.
	 */
	public interface OnItemClickListener {
		void onItemClick(CoverAdapterView<?> parent, View view, int position, long id);
	}
}
