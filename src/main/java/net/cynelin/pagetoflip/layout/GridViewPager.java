/*
 * Pages a BaseAdapter's items through a ViewPager with a GridViewPageAdapter, and shows a row of
 * indicator images, one per page, with the selected page drawn with the active bitmap. Four XML
 * attributes must name resources for columns, rows and spacings. These are resolved on each real
 * size change and passed to the adapter with the width and the height left after the indicator row
 * and a 10 dp gap. The adapter reports the page count back through onSizeChanged(int), which
 * rebuilds the indicators, and page selection swaps the bitmaps.
 */
package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.Utils;

public class GridViewPager extends RelativeLayout 
								implements ViewPager.OnPageChangeListener, 
											GridViewPageAdapter.OnSizeChangedListener,
											SimpleAdapterView{
	
	private View baseView;
	private ViewPager viewpager;
	private GridViewPageAdapter pageAdapter;
	private LinearLayout indicatiorContainer;
	private Bitmap inactive;
	private Bitmap active;
	/**
	 * -1 until the first non-zero size is seen; used to skip repeated size callbacks.
	 */
	private int mWidth = -1, mHeight = -1;
	/**
	 * Last measure specs, kept so the inflated layout can be remeasured after the grid dimensions
	 * change.
	 */
	private int mWidthMeasureSpec = -1, mHeightMeasureSpec = -1;
	/**
	 * Resource ids, not values; each is resolved again on every size change.
	 */
	int numColsRef,
		numRowsRef,
		verticalSpacingRef,
		horizontalSpacingRef;
	
	/**
	 * Page whose indicator shows the active bitmap; starts at the first page.
	 */
	int oldActive;
	
	public GridViewPager(Context context) {
		this(context, null);
	}

	public GridViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridViewPager, 0, 0);
		numColsRef = a.getResourceId(R.styleable.GridViewPager_numColsRef, -1);
		numRowsRef = a.getResourceId(R.styleable.GridViewPager_numRowsRef, -1);
		verticalSpacingRef = a.getResourceId(R.styleable.GridViewPager_verticalSpacingRef, -1);
		horizontalSpacingRef = a.getResourceId(R.styleable.GridViewPager_horizontalSpacingRef, -1);
		a.recycle();
		// A missing attribute leaves -1, and any one missing reference makes construction fail.
		if (numColsRef < 0 || numRowsRef < 0 || verticalSpacingRef < 0 || horizontalSpacingRef < 0) {
			throw new IllegalArgumentException("references not set");
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, then added as the only child at the end of the constructor.
		baseView = inflater.inflate(R.layout.grid_view_pager, this, false);
		indicatiorContainer = (LinearLayout) baseView.findViewById(R.id.indicatior_container);
		viewpager = (ViewPager) baseView.findViewById(R.id.gridViewPager);
		viewpager.setOnPageChangeListener(this);
		
		pageAdapter = new GridViewPageAdapter(context, this);
		Resources res = getResources();
		oldActive = 0;
		inactive = BitmapFactory.decodeResource(res, R.drawable.indicator_inactive);
		active = BitmapFactory.decodeResource(res, R.drawable.indicator_active);
		addView(baseView);
	}


	@Override
	public void setAdapter(BaseAdapter adapter) {
		// The page adapter gets the items and recalculates its grid before the ViewPager takes it.
		pageAdapter.setAdapter(adapter);
		viewpager.setAdapter(pageAdapter);
	}

	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		// Zero sizes and unchanged sizes are ignored.
		if (width <= 0 || height <= 0 || mWidth == width && mHeight == height) return;
		mWidth = width;
		mHeight = height;
		
		Resources res = getResources();
		// Example: height 800, a visible indicator bitmap 20 px high and 10 dp converting to 20 px
		// leave 760 px for the grid.
		int innerHeight = mHeight - (indicatiorContainer.getVisibility() == VISIBLE ? inactive.getHeight() : 0) - Utils.dipToPx(getContext(), 10); 
		
		int cols = res.getInteger(numColsRef);
		int rows = res.getInteger(numRowsRef);
		int verticalSpacing = res.getDimensionPixelSize(verticalSpacingRef);
		int horizontalSpacing = res.getDimensionPixelSize(horizontalSpacingRef);
		
		pageAdapter.setDimensions(mWidth, innerHeight, cols, rows, verticalSpacing, horizontalSpacing);
		// Remeasures the inflated layout with the specs stored by the last onMeasure.
		baseView.measure(mWidthMeasureSpec, mHeightMeasureSpec);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// getChildAt returns null for an index without an indicator, as with a single page, and
		// then nothing changes.
		ImageView iv = (ImageView) indicatiorContainer.getChildAt(index);
		if (iv != null) {
			iv.setImageBitmap(active);
			
			if (oldActive > -1) {
				iv = (ImageView) indicatiorContainer.getChildAt(oldActive);
				if (iv != null) {
					iv.setImageBitmap(inactive);						
				}	
			}
			oldActive = index;
		}
	}

	@Override
	public void onSizeChanged(int size) {
		// do nothing if the size is the same as now
		if (size != indicatiorContainer.getChildCount() && !(size == 1 && indicatiorContainer.getChildCount() == 0)) {
			// add a indicator for every page
			indicatiorContainer.removeAllViews();
			// A single page gets no indicators.
			if (size != 1) {
				for (int i = 0; i < size; i++) {
					ImageView iv = new ImageView(getContext());
					// The remembered page keeps the active bitmap across rebuilds; if it lies
					// beyond the new count, none is active.
					if (i != oldActive) {
						iv.setImageBitmap(inactive);
					}
					else {
						iv.setImageBitmap(active);
					}
					indicatiorContainer.addView(iv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
			}
		}
		
	}
	
}
