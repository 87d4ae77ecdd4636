package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.cynelin.pagetoflip.R;

/**
 * A GridView like pager adapter that spreads the items of a BaseAdapter over pages.
 */
public class GridViewPageAdapter extends PagerAdapter implements AdapterDataObserver.AdapterListener {

	private final Context context;
	private BaseAdapter adapter;
	private int mWidth, mHeight,
				baseCols, baseRows,
				cols, rows,
				verticalSpacing, horizontalSpacing,
				itemWidth, itemHeight;
	private OnSizeChangedListener onSizeChangedListener;
	
	public interface OnSizeChangedListener {
		public void onSizeChanged(int pages);
	}
	
	public GridViewPageAdapter(Context context, OnSizeChangedListener onSizeChangedListener) {
		super();
		this.context = context;
		this.onSizeChangedListener = onSizeChangedListener;
	}
	
	/**
	 * Later data changes of the adapter call notifyDataSetChanged, which recomputes the grid.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new AdapterDataObserver(this));
		notifyDataSetChanged();
	}
	
	
	public void setDimensions(int width, int height, int cols, int rows, int verticalSpacing, int horizontalSpacing) {
		// Returns early when nothing changed, because every notify rebuilds all pages.
		if (!(mWidth != width || mHeight != height || baseRows != rows || baseCols != cols || this.verticalSpacing != verticalSpacing || this.horizontalSpacing != horizontalSpacing)) return;
		
		mWidth = width;
		mHeight = height;
		baseRows = rows;
		baseCols = cols;
		this.verticalSpacing = verticalSpacing;
		this.horizontalSpacing = horizontalSpacing;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int ret = 0;
		if (adapter != null) {
			int itemCount = adapter.getCount();
			int itemsPerPage = rows * cols;
			// Ceiling division: 10 items at 3 cols x 2 rows give 1 + 1 = 2 pages. The page count
			// is reported on every call and drives the indicators.
			ret = (itemCount / itemsPerPage) + ((itemCount % itemsPerPage > 0) ? 1 : 0);
			onSizeChangedListener.onSizeChanged(ret);
		}
		return ret;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridViewPageItem view = new GridViewPageItem(context);
		view.init(context, cols, rows, verticalSpacing, horizontalSpacing, position, adapter, itemWidth, itemHeight);
		container.addView(view);
		return view;
	}
	
	@Override
	public void notifyDataSetChanged () {
		// is this an dynamic gridview?
		boolean dynmaic = context.getResources().getBoolean(R.bool.dynamic_num_rows_cols);
		// on default rows and cols are the set values
		rows = Math.max(1, baseRows);
		cols = Math.max(1, baseCols);
		
		// on a dynamic gridview the values will be changed regarding the findings
		if (adapter != null && dynmaic) {
			// find out how many rows and cols do we need on minimum
			int length = adapter.getCount();
			int newRows;
			if (length > 0) {
				// entire rows and a rest for the last row that must support more cols
				newRows = (length / cols) + ((length % cols > 0) ? 1 : 0);
				if (rows > newRows) {
					rows = newRows;
				}
				if (cols > length) {
					cols = length;
				}
			}
		}
		
		// rows and cols must be bigger than 0 otherwise the divides below would be crashing
		if (rows < 1) rows = 1;
		if (cols < 1) cols = 1;
		
		// Spacing is counted once per column or row: width 1000, 3 cols and spacing 10 give (1000
		// - 30) / 3 = 323.
		int totalVerticalSpacing = rows * verticalSpacing;
		int totalHorizontalSpacing = cols * horizontalSpacing;
		
		itemWidth = (mWidth - totalHorizontalSpacing) / cols;
		itemHeight = (mHeight - totalVerticalSpacing) / rows;
		
		// call super method
		super.notifyDataSetChanged();
	}
	
	@Override
	public void onChanged() {
		notifyDataSetChanged();
	}
	
	@Override
	public void onInvalidated() {
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager recreate every page on each notify, so new item sizes
		// reach pages already shown.
		return POSITION_NONE;
	}
}
