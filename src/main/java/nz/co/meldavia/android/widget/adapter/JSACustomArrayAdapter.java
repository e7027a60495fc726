package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An {@link ArrayAdapter} that inflates its rows from a layout, keeps a row wrapper of the given
 * class as each row's tag, and lets subclasses fill the row through {@link #updateRow}.
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {

	protected final Class<W> mWrapperClass;
	protected final int mResource;
	private int mSelectedIndex = -1;

	/**
	 * The adapter shows the given list itself, not a copy.
	 */
	@SuppressWarnings("unchecked")
	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int resource, List<? extends T> objects) {
		// The unchecked cast lets a list of a subtype be shown. Items added through the adapter
		// must still fit that list.
		super(context, resource, (List<T>) objects);
		mWrapperClass = wrapperClass;
		mResource = resource;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		W wrapper;

		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
			try {
				// Found by reflection, so the wrapper class needs a public constructor taking the
				// row View.
				wrapper = mWrapperClass.getConstructor(View.class).newInstance(row);
			} catch (Exception e) {
				throw new IllegalStateException("row wrapper could not be created", e);
			}
			row.setTag(wrapper);
		} else {
			// A recycled row already carries its wrapper as its tag.
			wrapper = (W) row.getTag();
		}

		// Set on every bind, because a recycled row may still carry the activated state of another
		// position.
		row.setActivated(position == mSelectedIndex);
		updateRow(wrapper, getItem(position));

		return row;
	}

	/**
	 * Marks the row at the index as selected; -1 selects none.
	 */
	public void setSelectedIndex(int selectedIndex) {
		mSelectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	/**
	 * Fills the wrapped row with the item's values.
	 */
	protected abstract void updateRow(W wrapper, T item);
}
