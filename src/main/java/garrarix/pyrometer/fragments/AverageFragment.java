/*
 * Shows the four wheel temperatures and the front, rear, left and right averages for one stored
 * memory row, next to a picture of the chosen car. onCreateView builds the views and a
 * PyroMemoryMirroredLists that ties the two lists to the onRowSelected callback, so onStart and
 * onResume need it to have run first. The chosen row lives in the static
 * StorageFactory.selectedRowId, which is shared state that this fragment both writes and reads.
 * onResume and updateCarImage refresh the lists, replay the stored selection and choose the car
 * image from StorageFactory.selectedCar. The device callbacks from FireOnDevice do nothing here.
 */
package garrarix.pyrometer.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import garrarix.CustomView.CustomTextView;
import garrarix.pyrometer.FireOnDevice;
import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;
import garrarix.pyrometer.datastructure.ButtonStatus;
import garrarix.pyrometer.datastructure.ProbeTempData;
import garrarix.pyrometer.interfaces.OnRowSelected;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.PyroMemoryMirroredLists;
import garrarix.pyrometer.util.ReversingArrayAdapter;
import garrarix.util.StorageFactory;

public class AverageFragment extends Fragment implements FireOnDevice {

	private PyroApplication app;
	CustomTextView tvRFTemp;
	CustomTextView tvRRTemp;
	CustomTextView tvLRTemp;
	CustomTextView tvLFTemp;
	CustomTextView tvFrontAvg;
	CustomTextView tvRearAvg;
	CustomTextView tvLeftAvg;
	CustomTextView tvRightAvg;
	ImageView imageviewCar;
		
	ListView  lvTop;
	ListView  lvBottom;
	
	private PyroMemoryMirroredLists mirroredLists;
	
	private Drawable drawableStockCar;
	private Drawable drawableModifiedCar;
	private Drawable drawableIndyCar;
	private Drawable drawableKartCar;
	
	/**
	 * Fills all eight temperature fields from the chosen item, or puts "---" in every one of them.
	 */
	OnRowSelected onRowSelected = new OnRowSelected(){
		@Override
		public void onRowSelected(int rowIndex) {
			
			// getPdiFromIndex looks up StorageFactory.selectedRowId, not its rowIndex argument, so
			// this assignment must come before the lookup.
			StorageFactory.selectedRowId = rowIndex;
			
			PyroDataItem pdi = getPdiFromIndex(rowIndex);
			
			
			// Takes the placeholder branch when no item matched or the item reports any invalid
			// temperature. A null item never reaches isAllTempValid because && stops early.
			if(((pdi != null) && pdi.isAllTempValid()) == false)
			{
				
				tvRFTemp.setText("---");
				tvRRTemp.setText("---");
				tvLRTemp.setText("---");
				tvLFTemp.setText("---");
				
				tvFrontAvg.setText("---");
				tvRearAvg.setText("---");
				tvLeftAvg.setText("---");
				tvRightAvg.setText("---");
			}
			else
			{
				
				// Wheel index 0 fills the RF field, 1 the RR field, 2 the LR field and 3 the LF
				// field. Every value is formatted with the current global units and resolution.
				tvRFTemp.setText(pdi.getWheelAvg(0, StorageFactory.units, StorageFactory.resolution));
				tvRRTemp.setText(pdi.getWheelAvg(1, StorageFactory.units, StorageFactory.resolution));
				tvLRTemp.setText(pdi.getWheelAvg(2, StorageFactory.units, StorageFactory.resolution));
				tvLFTemp.setText(pdi.getWheelAvg(3, StorageFactory.units, StorageFactory.resolution));
				
				tvFrontAvg.setText(pdi.getFrontAvg(StorageFactory.units, StorageFactory.resolution));
				tvRearAvg.setText(pdi.getRearAvg(StorageFactory.units, StorageFactory.resolution));
				tvLeftAvg.setText(pdi.getLeftAvg(StorageFactory.units, StorageFactory.resolution));
				tvRightAvg.setText(pdi.getRightAvg(StorageFactory.units, StorageFactory.resolution));
			
			}
			
		}	
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		
    	// Loaded once per fragment so that updateCarImage only swaps drawables and does not reload
    	// them.
    	drawableStockCar = getResources().getDrawable(R.drawable.stock_car_temp_averages_screen);
		drawableModifiedCar = getResources().getDrawable(R.drawable.modified_car_temp_averages_screen);
		drawableIndyCar = getResources().getDrawable(R.drawable.indy_car_temp_averages_screen);
		drawableKartCar = getResources().getDrawable(R.drawable.kart_car_temp_averages_screen);
		
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		app = (PyroApplication)getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.average_screen,
	               container, false);
		
		tvRFTemp = (CustomTextView) view.findViewById(R.id.tvRFTemp);
		tvRRTemp = (CustomTextView) view.findViewById(R.id.tvRRTemp);
		tvLRTemp = (CustomTextView) view.findViewById(R.id.tvLRTemp);
		tvLFTemp = (CustomTextView) view.findViewById(R.id.tvLFTemp);
		tvFrontAvg = (CustomTextView) view.findViewById(R.id.tvFrontAvgTemp);
		tvRearAvg = (CustomTextView) view.findViewById(R.id.tvRearAvgTemp);
		tvLeftAvg = (CustomTextView) view.findViewById(R.id.tvLeftAvgTemp);
		tvRightAvg = (CustomTextView) view.findViewById(R.id.tvRightAvgTemp);
		
		lvTop = (ListView)view.findViewById(R.id.lvTop);
		lvBottom = (ListView)view.findViewById(R.id.lvBottom);

		// post delays this until after layout, so getHeight returns the measured height. The cast
		// needs the list's adapter to be a ReversingArrayAdapter by the time the runnable runs.
		lvTop.post(new Runnable() {
	        @Override
	        public void run() {
	    		int LvHeight = lvTop.getHeight();
	    		ReversingArrayAdapter adpt = (ReversingArrayAdapter) lvTop.getAdapter();
	    		adpt.setLVHeight(LvHeight);
	    		adpt.notifyDataSetChanged();
	        }
	    });		
		

		lvBottom.post(new Runnable() {
	        @Override
	        public void run() {
	    		int LvHeight = lvBottom.getHeight();
	    		ReversingArrayAdapter adpt = (ReversingArrayAdapter) lvBottom.getAdapter();
	    		adpt.setLVHeight(LvHeight);
	    		adpt.notifyDataSetChanged();
	        }
	    });	
		
		
		imageviewCar = (ImageView)view.findViewById(R.id.ivCarImage);
		// Passes false as the last argument. The lists report row choices through onRowSelected.
		mirroredLists = new PyroMemoryMirroredLists(this.getActivity(), lvTop, lvBottom, onRowSelected, false);
		
	    return view;  
	}
	
	
	
	
	
	
	// Scroll the lists to the first row
	@Override
	public void onStart() {  
		super.onStart();
	      	mirroredLists.scrollToFirst();
	      }
	
	
	
	
	@Override
	public void onResume() {
        super.onResume(); // Always call the superclass method first
        

        mirroredLists.notifyDataSetChanged();
    	
    	// Replays the stored selection so the fields match the current data and units after a
    	// return to this screen.
    	onRowSelected.onRowSelected(StorageFactory.selectedRowId);
        
        updateCarImage();
        	        	      	
    }
	
	
	
	// Returns the non-empty item whose index matches the selected row, or null
	private PyroDataItem getPdiFromIndex(int ndx){

		ArrayList<PyroDataItem> currentItemArray = app.getPdiList();

		if(currentItemArray.size() > 0)
		{
			// A selected row id of 0 counts as no selection, so the method returns null and the
			// fields show "---".
			if(StorageFactory.selectedRowId != 0)
			{
				for (PyroDataItem pdi : currentItemArray)
				{
	            	if(pdi.getEmpty() == false && pdi.getIndex() == StorageFactory.selectedRowId)
	            	{
	            		return pdi;
	            	}
		        }
			}
		}
		
		return null;		
	}
	
	
	
	
	
	
	
	/**
	 * These device events are not used on this screen.
	 */
	@Override public void notifyDeviceDisconnected() { }
	
	@Override public void notifyBadSysID() { }
	
	@Override public void UpdateTempValue(ProbeTempData ptd) { }

	@Override public void UpdateProbeButtonPress(ButtonStatus bs) { }

	@Override public void UpdateProbeBatteryValue(byte battVal) { }

	@Override public void goDemoMode() { }
	
	@Override	
	public void anticipationFinished(int id) { }
	
	
	
	
	@Override	
	public void updateCarImage() {
		
		// Repeats the list refresh and the selection replay. When onResume calls this, those two
		// steps run twice.
		mirroredLists.notifyDataSetChanged();
    	
    	onRowSelected.onRowSelected(StorageFactory.selectedRowId);
		
		// Car codes 1 to 4 pick the preloaded drawables and 5 picks a user image. Any other code
		// leaves the current image as it is.
		switch (StorageFactory.selectedCar)
		{
			case 1:
				
				imageviewCar.setImageDrawable(drawableStockCar);
				
				break;
				
			case 2:	

				imageviewCar.setImageDrawable(drawableModifiedCar);	
				
				break;
				
			case 3:

				imageviewCar.setImageDrawable(drawableIndyCar);
				
				break;
				
			case 4:				

				imageviewCar.setImageDrawable(drawableKartCar);
				
				break;
				
			case 5:			
				
				// The target size comes from string resources and is parsed as an integer. A size
				// that is not positive skips the custom image.
				int width = Integer.parseInt(getResources().getString(R.string.custom_car_width_averagescreen));
				
				int height = Integer.parseInt(getResources().getString(R.string.custom_car_height_averagescreen));
				
				if(width > 0 && height > 0){
				
					try {
						
						// decodeFile returns null when the file is missing or cannot be decoded.
						// The getWidth call then throws, and the catch below shows the stock car
						// instead.
						Bitmap bmp = BitmapFactory.decodeFile("/" + Environment.getExternalStorageDirectory().toString() + "/Garrarix/customcar.png");

						final float originalCarWidth = bmp.getWidth();
						final float originalCarHeight = bmp.getHeight();
						
						float newCarWidth = width;
						// Keeps the aspect ratio. For example, a 400x200 bitmap with a target
						// width of 100 gives a height of 50, and both scales come out at 0.25.
						float newCarHeight = newCarWidth * (originalCarHeight / originalCarWidth);
						float widthScale = newCarWidth / originalCarWidth;
						float heightScale = newCarHeight / originalCarHeight;
					
						
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);						
						Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, (int)originalCarWidth, (int)originalCarHeight, matrix, true);
						
						Drawable d = new BitmapDrawable(scaled);
						
						if(scaled != null){

							imageviewCar.setImageDrawable(d);
						}	
						
					} catch (NullPointerException e) {
						
						imageviewCar.setImageDrawable(drawableStockCar);
					}
				}
				else{
				
					// Only the background is cleared. The drawable already shown stays in place.
					imageviewCar.setBackground(null);
				}
				
				break;

		}
		
	}
	
}
