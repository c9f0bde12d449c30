/*
 * Shows PyroDataItem rows in a ListView, either in list order or reversed, and pads the list with
 * invisible rows so the data rows sit against one end. The padding count comes from the list
 * height and divider height set by the caller and the height of the first row that has been laid
 * out. getCount adds the padding to the item count, and getView maps each position past the
 * padding back to an item. The row matching StorageFactory.selectedRowId is highlighted, and the
 * sunlight flag picks between two colour schemes.
 */
package garrarix.pyrometer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import garrarix.CustomView.CustomTextView;
import garrarix.pyrometer.R;
import garrarix.util.StorageFactory;

public class ReversingArrayAdapter extends ArrayAdapter<PyroDataItem> {
    /**
     * When true, padding goes at the bottom and position 0 shows the last item.
     */
    private boolean mReverse;
    private int mRowLayoutId;
    private boolean mSunlight;
    
    /**
     * Stays 0 until a row has been measured; getCount includes it, so changing it needs
     * notifyDataSetChanged.
     */
    private int numBlankItems = 0;
    /**
     * Taken once from the first laid-out row and never reset, so a later change in row or list
     * height does not recompute the padding.
     */
    private int rowHeight;
    /**
     * While 0, getView returns rows without filling them in.
     */
    private int lvHeight;
    private int dividerHeight;
    Resources resources;
    
    public int getNumBlankItems() {
        return numBlankItems;
    }

    
    public void setDividerHeight(int pixels) {
        dividerHeight = pixels;
    }
    
    /**
     * Should be set, together with setDividerHeight, before rows are drawn; both are read only
     * when the first measured row arrives.
     */
    public void setLVHeight(int pixels) {
        lvHeight = pixels;
    }
    
    /**
     * Resources supplies the highlight colours, and the list becomes the ArrayAdapter's backing
     * data, which getItem reads.
     */
    public ReversingArrayAdapter(Resources resources, boolean reverse, Context context, int rowLayoutId, ArrayList<PyroDataItem> pyroDataList, boolean sunlight) {
        super(context, rowLayoutId, pyroDataList);
        mSunlight = sunlight;
        mReverse = reverse;
        mRowLayoutId = rowLayoutId;
        this.resources = resources;
    }
    
    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        PyroDataItem currentPyroData;
        View currentRowView = inView;
        // A recycled row is reused; a new one is inflated only when the ListView has none to give.
        if (currentRowView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            currentRowView = mInflater.inflate(mRowLayoutId, parent, false);
        }
        
        if (lvHeight == 0)
            return currentRowView;
        
        // A freshly inflated row reports height 0 before layout, so this waits for a measured row.
        // For example, lvHeight 1000, row 90, divider 10 gives 1000/100 - 1 = 9 blank rows. The
        // refresh is needed because getCount changes.
        if (rowHeight == 0 && currentRowView.getHeight() > 0) {
            rowHeight = currentRowView.getHeight();
            numBlankItems = lvHeight/(rowHeight + dividerHeight) - 1;
            notifyDataSetChanged();
        }
        
        // Padding rows: at the top when not reversed, at the bottom when reversed. Until a row has
        // been measured every row is hidden.
        if (rowHeight == 0 || ((!mReverse && position < numBlankItems) || (mReverse && (position >= this.getCount() - numBlankItems)))) {    
            // INVISIBLE rather than GONE keeps the row's height in the layout, which is what lets
            // padding rows push the data toward one end.
            TextView mIndexView = (TextView)currentRowView.findViewById(R.id.temp_index);
            mIndexView.setText("**");
            currentRowView.setVisibility(View.INVISIBLE);
            return currentRowView;
        }
        
        int textColor;
        Drawable rowBackground;
        TextView mIndexView;
        // With 5 items and 3 blanks getCount is 8; unreversed, positions 0 to 2 are blank and
        // position 3 shows item 0; reversed, position 0 shows item 8-3-0-1 = 4, position 4 shows
        // item 0, and positions 5 to 7 are blank.
        if (!mReverse) {
            currentPyroData = this.getItem(position - numBlankItems);
        } else {
            currentPyroData = this.getItem(this.getCount() - numBlankItems - position - 1);
        }
        // Selected: white on red in sunlight, black on yellow otherwise; unselected rows get black
        // or white text on a transparent background.
        if (currentPyroData.getIndex() == StorageFactory.selectedRowId) {
            if (mSunlight) {
                textColor = resources.getColor(R.color.white);
                rowBackground = resources.getDrawable(R.color.red);
            } else {
                textColor = resources.getColor(R.color.black);
                rowBackground = resources.getDrawable(R.color.yellow);
            }
        } else {
            if (mSunlight) {
                textColor = Color.BLACK;
                rowBackground = resources.getDrawable(R.color.transparent);
            } else {
                textColor = Color.WHITE;
                rowBackground = resources.getDrawable(R.color.transparent);
            }
        }
        CustomTextView mLeftOutsideView;
        CustomTextView mLeftCenterView;
        CustomTextView mLeftInsideView;
        CustomTextView mRightOutsideView;
        CustomTextView mRightCenterView;
        CustomTextView mRightInsideView;
        // A recycled view may last have been used as a hidden padding row, so visibility is
        // restored here.
        currentRowView.setVisibility(View.VISIBLE);
        mIndexView = (TextView)currentRowView.findViewById(R.id.temp_index);
        mIndexView.setText(String.valueOf(currentPyroData.getIndex()));
        if (mSunlight) {
            mIndexView.setTextColor(resources.getColor(R.color.grey_memory));
        } else {
            mIndexView.setTextColor(resources.getColor(R.color.red));            
        }
        
        // Set on every call because a recycled row keeps the background of the item it last
        // showed.
        currentRowView.setBackground(rowBackground);
        
        // Each column passes the same last argument in both layouts; the reversed layout uses 2
        // and 1 as the third argument where the other uses 3 and 0.
        if (!mReverse) {
            mLeftOutsideView = (CustomTextView)currentRowView.findViewById(R.id.tempLOutside);
            mLeftOutsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 3, 0));
            mLeftOutsideView.setTextColor(textColor);
            
            mLeftCenterView = (CustomTextView)currentRowView.findViewById(R.id.tempLCenter);
            mLeftCenterView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 3, 1));
            mLeftCenterView.setTextColor(textColor);
            
            mLeftInsideView = (CustomTextView)currentRowView.findViewById(R.id.tempLInside);
            mLeftInsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 3, 2));
            mLeftInsideView.setTextColor(textColor);
            
            mRightInsideView = (CustomTextView)currentRowView.findViewById(R.id.tempRInside);
            mRightInsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 0, 2));
            mRightInsideView.setTextColor(textColor);
            
            mRightCenterView = (CustomTextView)currentRowView.findViewById(R.id.tempRCenter);
            mRightCenterView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 0, 1));
            mRightCenterView.setTextColor(textColor);

            mRightOutsideView = (CustomTextView)currentRowView.findViewById(R.id.tempROutside);
            mRightOutsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 0, 0));
            mRightOutsideView.setTextColor(textColor);
        } else {
            mLeftOutsideView = (CustomTextView)currentRowView.findViewById(R.id.tempLOutside);
            mLeftOutsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 2, 0));
            mLeftOutsideView.setTextColor(textColor);
            
            mLeftCenterView = (CustomTextView)currentRowView.findViewById(R.id.tempLCenter);
            mLeftCenterView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 2, 1));
            mLeftCenterView.setTextColor(textColor);
            
            mLeftInsideView = (CustomTextView)currentRowView.findViewById(R.id.tempLInside);
            mLeftInsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 2, 2));
            mLeftInsideView.setTextColor(textColor);
            
            mRightInsideView = (CustomTextView)currentRowView.findViewById(R.id.tempRInside);
            mRightInsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 1, 2));
            mRightInsideView.setTextColor(textColor);
            
            mRightCenterView = (CustomTextView)currentRowView.findViewById(R.id.tempRCenter);
            mRightCenterView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 1, 1));
            mRightCenterView.setTextColor(textColor);

            mRightOutsideView = (CustomTextView)currentRowView.findViewById(R.id.tempROutside);
            mRightOutsideView.setText(currentPyroData.getTempString(StorageFactory.units, StorageFactory.resolution, 1, 0));
            mRightOutsideView.setTextColor(textColor);
        }
        
        return currentRowView;
    }

    @Override
    public int getCount() {
        // Padding rows are counted as real positions so the ListView asks getView for them.
        return super.getCount() + numBlankItems;
    }
}
