package nz.co.meldavia.android.widget.adapter;

import android.view.View;

/**
 * Holds a list row and, in subclasses, the row's views, so they are looked up once per row.
 * Subclasses need a public constructor taking the row {@link View}.
 */
public class JSACustomRowWrapper {

	protected final View mRow;

	/**
	 * Subclasses must keep this signature, because the adapter finds it by reflection.
	 */
	public JSACustomRowWrapper(View row) {
		mRow = row;
	}

	public View getRow() {
		return mRow;
	}
}
