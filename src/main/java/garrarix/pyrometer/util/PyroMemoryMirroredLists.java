/*
 * Keeps two ListViews over the application's list of memory records in step, with the bottom one
 * read backward, so top position p matches bottom position count - 1 - p. Scrolling either list
 * moves the other to the mirrored scroll offset, and flags plus a shared timestamp keep that
 * programmatic scroll from echoing back. A click in either list looks up the record through the
 * top list, stores its index in StorageFactory.selectedRowId, checks the mirrored row and reports
 * the index through OnRowSelected. notifyDataSetChanged repeats that check and report after the
 * data changes.
 */
package garrarix.pyrometer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;
import garrarix.pyrometer.interfaces.OnRowSelected;
import garrarix.util.StorageFactory;

public class PyroMemoryMirroredLists {

	private OnRowSelected onRowSelected;
	
	private ListView lvTop;
	private ListView lvBottom;

	private ReversingArrayAdapter aaTop;
	private ReversingArrayAdapter aaBottom;
	/**
	 * Selected row as a top-list position that counts blank rows; the bottom list's row is always
	 * derived from it.
	 */
	private int topListPositionSelected;

	long timestampScroll;			//<time of the last mirrored scroll, shared by both lists

	public PyroMemoryMirroredLists(Context context, ListView lvTop,	ListView lvBottom, OnRowSelected onRowSelected, boolean sunlight){

		this.onRowSelected = onRowSelected;
		PyroApplication app = (PyroApplication)context.getApplicationContext();

		this.lvTop = lvTop;
		this.lvBottom = lvBottom;
		
		// Both adapters wrap the same PyroApplication list and differ only in the boolean passed,
		// which is true for the bottom list.
		aaTop = new ReversingArrayAdapter(
				context.getResources(), false,
				context, R.layout.temp_row_view,  app.getPdiList(), sunlight);

		aaBottom = new ReversingArrayAdapter(
				context.getResources(), true,
				context, R.layout.temp_row_view,  app.getPdiList(), sunlight); 

		this.lvTop.setAdapter(aaTop);
		aaTop.setDividerHeight(this.lvTop.getDividerHeight());
		this.lvBottom.setAdapter(aaBottom);
		aaBottom.setDividerHeight(this.lvBottom.getDividerHeight());

		this.lvTop.setOnScrollListener(lTop);
		this.lvBottom.setOnScrollListener(lBottom);

		this.lvTop.setSelector(R.drawable.bg_key);
		this.lvBottom.setSelector(R.drawable.bg_key);

		this.lvTop.setOnItemClickListener( lvClickListenerTop );
		this.lvBottom.setOnItemClickListener( lvClickListenerBottom );
	}
	
	/**
	 * While one list's listener is mirroring, its flag is set and the other listener's onScroll
	 * returns at once, so the scroll it causes is not mirrored back.
	 */
	private boolean fInTopScrollListener = false;					//<used for tugging back and forth
	private boolean fInBottomScrollListener = false;
	
	AbsListView.OnScrollListener lTop = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (!fInBottomScrollListener){
				fInTopScrollListener = true;

				View itemZeroTop = lvTop.getChildAt(0);					//this is ListItem
				View itemZeroBottom = lvBottom.getChildAt(0);
				if ((itemZeroTop != null) && (itemZeroBottom != null)){
					// Total scrollable pixels, taking every row to be as tall as the first visible
					// child: rows times (height + divider), minus one divider and the visible
					// height. Rows of 50, a divider of 2, 20 items and a 300-pixel list give 52 *
					// 20 - 2 - 300 = 738.
					int topheight = ((itemZeroTop.getHeight() + lvTop.getDividerHeight()) * totalItemCount) -
								lvTop.getDividerHeight() - lvTop.getHeight();

					int bottomheight = ((itemZeroBottom.getHeight() + lvBottom.getDividerHeight()) * totalItemCount)
							- lvBottom.getDividerHeight() - lvBottom.getHeight();

					// Pixels already scrolled are first visible item times pitch, minus the first
					// child's top, which is negative when it is partly off screen; item 5 at top
					// -10 gives 270, leaving 468.
					int topheightremain = topheight -					//<height to end (not correct for last few entries)
									((itemZeroTop.getHeight() + lvTop.getDividerHeight()) * firstVisibleItem
									- itemZeroTop.getTop());			//this is pixels

					// Since the other list is reversed, the distance left here is how far the
					// other should be scrolled down, scaled by the ratio of the two ranges; 468 of
					// 738 on equal lists gives 468.
					int bottomheightamount = (int)( ((float)topheightremain / (float)topheight) * (float)bottomheight);

					// Splits the pixel distance into a row and the pixels into it: 468 / 52 is row
					// 9 with 0 left over, and the negated offset pulls that row up by the
					// remainder.
					int positionToScrollTo = (bottomheightamount) / (itemZeroBottom.getHeight() +  lvBottom.getDividerHeight());
					int offset = bottomheightamount -
							((itemZeroBottom.getHeight() + lvBottom.getDividerHeight()) * positionToScrollTo);

					// Stamped before the programmatic scroll so the delayed check sees recent
					// activity.
					timestampScroll = System.currentTimeMillis();
					lvBottom.setSelectionFromTop(positionToScrollTo, -offset);

					// start timed loop to check for bottom feed
					lvTop.postDelayed(new Runnable() {
						public void run()
						{
							if ((System.currentTimeMillis() - timestampScroll) > SCROLL_DELAY - 10)
								fInTopScrollListener = false;
						}

					}, SCROLL_DELAY);			//<delay to make scroll finish before allowing next scroll message
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	};
	
	private static final int SCROLL_DELAY = 100;
	AbsListView.OnScrollListener lBottom = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (!fInTopScrollListener){
				fInBottomScrollListener = true;
				View itemZeroTop = lvTop.getChildAt(0);					//this is ListItem
				View itemZeroBottom = lvBottom.getChildAt(0);

				if ((itemZeroTop != null) && (itemZeroBottom != null)){
					// Same mapping as the top listener with the two lists' roles swapped.
					int topheight = ((itemZeroTop.getHeight() + lvTop.getDividerHeight()) * totalItemCount) -
								lvTop.getDividerHeight() - lvTop.getHeight();

					int bottomheight = ((itemZeroBottom.getHeight() + lvBottom.getDividerHeight()) * totalItemCount)
							- lvBottom.getDividerHeight() - lvBottom.getHeight();

					int bottomheightremain = bottomheight -					//<height to end (not correct for last few entries)
									((itemZeroBottom.getHeight() + lvBottom.getDividerHeight()) * firstVisibleItem
									- itemZeroBottom.getTop());			//this is pixels

					int topheightamount = (int)(((float)bottomheightremain / (float)bottomheight) * (float)topheight);

					int positionToScrollTo = (topheightamount) / (itemZeroTop.getHeight() +  lvTop.getDividerHeight());
					int offset = topheightamount -
							((itemZeroTop.getHeight() + lvTop.getDividerHeight()) * positionToScrollTo);

					timestampScroll = System.currentTimeMillis();
					lvTop.setSelectionFromTop(positionToScrollTo, -offset);


					// start timed loop
					lvBottom.postDelayed(new Runnable() {
						public void run()
						{
							if ((System.currentTimeMillis() - timestampScroll) > SCROLL_DELAY - 10)
								fInBottomScrollListener = false;
						}

					}, SCROLL_DELAY);			//<delay to make scroll finish before allowing next scroll message
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	};
	
	AdapterView.OnItemClickListener lvClickListenerTop = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> listview, View item, int position,
				long clickId) {

			// The clicked position counts blank rows, and getItemAtPosition is called with those
			// blanks subtracted; a spacer record ends the click with nothing selected.
			ReversingArrayAdapter rTop = (ReversingArrayAdapter)lvTop.getAdapter();

			int blanks = rTop.getNumBlankItems();

			// top + bottom = size - 1
			// bottom = size - 1 - top

			PyroDataItem pdi = (PyroDataItem)lvTop.getItemAtPosition(position - blanks);
			if (pdi.getEmpty()) return; // ignore if this is a spacer

			int id = pdi.getIndex();
			StorageFactory.selectedRowId = id;

			rTop.notifyDataSetChanged();
			aaBottom.notifyDataSetChanged();

			topListPositionSelected = position;
			// Mirrors the check: top position 7 in a 10-row list is bottom position 2.
			lvBottom.setItemChecked(lvBottom.getCount() - position - 1, true);

			onRowSelected.onRowSelected(id);
		}

	};

	// clicking on cell in bottom list
	AdapterView.OnItemClickListener lvClickListenerBottom = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> listview, View item, int position,
				long clickId) {

			ReversingArrayAdapter rBottom = (ReversingArrayAdapter)lvBottom.getAdapter();

			int blanks = rBottom.getNumBlankItems();

			// Converts the bottom position to the top one, then subtracts the blanks as the top
			// handler does; in a 10-row list, bottom position 2 reads top position 7 minus the
			// blanks.
			PyroDataItem pdi = (PyroDataItem)lvTop.getItemAtPosition(lvBottom.getCount() - position - 1 - blanks);
			if (pdi.getEmpty()) return; // ignore if this is a spacer

			int id = pdi.getIndex();
			StorageFactory.selectedRowId = id;

			aaTop.notifyDataSetChanged();
			rBottom.notifyDataSetChanged();

			topListPositionSelected = lvBottom.getCount() - position - 1;
			lvTop.setItemChecked(topListPositionSelected, true);

			onRowSelected.onRowSelected(id);
		}

	};

	public void notifyDataSetChanged()
	{
		aaTop.notifyDataSetChanged();
		aaBottom.notifyDataSetChanged();
		
		// Clamps after the data shrinks: a selection at 12 in a list that now holds 10 rows moves
		// to 9.
		if (topListPositionSelected > (lvTop.getCount() - 1))
			topListPositionSelected = (lvTop.getCount() - 1);
		

		lvTop.setItemChecked(topListPositionSelected, true);
		lvBottom.setItemChecked(lvBottom.getCount() - topListPositionSelected - 1, true);

		// The position counts the blank rows; the item is looked up without them, as on a click.
		// A position among the blanks, or -1 for an empty list, selects no item.
		if ((topListPositionSelected != 0) && (topListPositionSelected >= aaTop.getNumBlankItems()))	//if this is set to 0, no row is highlighted
			onRowSelected.onRowSelected(((PyroDataItem)lvTop.getItemAtPosition(topListPositionSelected - aaTop.getNumBlankItems())).getIndex());
	}

	public void setListViewHeight()
	{
		// measure(0, 0) passes an UNSPECIFIED spec of size 0 in both directions, so each list
		// takes its natural size.
		lvBottom.measure(0,0);
		lvTop.measure(0,0);
	}

	public void scrollToFirst()
	{
		// The top list goes to its first row after the blanks; the bottom list goes to the
		// mirrored position, count - 1 - blanks.
		int positionToScrollTo = lvTop.getCount() - 1;

		ReversingArrayAdapter rTop = (ReversingArrayAdapter)lvTop.getAdapter();

		lvTop.setSelection(rTop.getNumBlankItems());
		lvBottom.setSelection(positionToScrollTo - rTop.getNumBlankItems());
	}

	/**
	 * Measures the list without bounds and one row taken from adapter position 1, so the adapter
	 * needs at least two rows, then sets the layout height to the whole rows that fit. A measured
	 * 530 with rows of 50 and dividers of 2 gives 530 / 52 = 10 rows and a height of 500 + 18 =
	 * 518; the return value is the 52-pixel row pitch.
	 */
	private int calcTotalHeightofListView(ListView listview)
	{
		ListAdapter adapter = listview.getAdapter();

		listview.requestLayout();
		listview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int measuredHeight = listview.getMeasuredHeight();

		//total = itemsize * totalcount + divider*(totalcount-1)
		// measure a single row
		View listItem = adapter.getView(1, null, listview);
		listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int listItemHeight = listItem.getMeasuredHeight();

		int totalCount = measuredHeight / (listItemHeight + listview.getDividerHeight());
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = (totalCount * listItemHeight) + (listview.getDividerHeight() * Math.max(0, totalCount - 1));

		return listItemHeight + listview.getDividerHeight();
	}
}
