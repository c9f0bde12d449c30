/*
 * Shows the live reading of a pyrometer probe and fills a grid of twelve temperature cells, four
 * wheels by three positions, as the probe button is pressed. The activity pushes probe events in
 * through the FireOnDevice callbacks. A button press either stores the live raw value at the
 * cursor through StoreLiveTemp, or starts the AnticipationEngine, whose result is stored in
 * anticipationFinished. The grid, the cursor (currentWheel, currentPosition), the sequencing mode,
 * the selected memory row and the demo flag are static fields of StorageFactory shared with the
 * rest of the app, and most changes end with RefreshAllCurrentTemps redrawing the grid. Save
 * copies the grid into the memory database at the selected row and starts a fresh one;
 * onCreateView must run before any callback because it binds the views and the application
 * reference.
 */
package garrarix.pyrometer.fragments;

import static garrarix.util.StorageFactory.anticipationEnabled;
import static garrarix.util.StorageFactory.auto_sequence;
import static garrarix.util.StorageFactory.currentPdi;
import static garrarix.util.StorageFactory.currentPosition;
import static garrarix.util.StorageFactory.currentWheel;
import static garrarix.util.StorageFactory.demoMode;
import static garrarix.util.StorageFactory.resolution;
import static garrarix.util.StorageFactory.selectedCar;
import static garrarix.util.StorageFactory.selectedRowId;
import static garrarix.util.StorageFactory.units;
import static garrarix.util.StorageFactory.writeDataToPreferences;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garrarix.CustomView.CustomTextView;
import garrarix.pyrometer.FireOnDevice;
import garrarix.pyrometer.PyroActivity;
import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;
import garrarix.pyrometer.datastructure.ButtonStatus;
import garrarix.pyrometer.datastructure.ProbeTempData;
import garrarix.pyrometer.interfaces.OnRowSelected;
import garrarix.pyrometer.util.AnticipationEngine;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.PyroMemoryMirroredLists;
import garrarix.pyrometer.util.ReversingArrayAdapter;
import garrarix.pyrometer.util.Temperature;
import garrarix.util.StorageFactory;

/**
 * Fragment that the hosting activity feeds with probe readings, battery level, button presses and
 * connection events through the FireOnDevice methods; it casts getActivity() to PyroActivity in
 * several places, so it only works inside that activity.
 */
public class MainTemp extends Fragment implements FireOnDevice {
    /**
     * Built in onCreate with this fragment; receives each reading while inAnticipation is true.
     */
    private AnticipationEngine anticipationEngine;
    private PyroApplication app;
    TextView tvPacketCounter;
    CustomTextView tvProbeTemp;
    ImageView ivProbeBattery;
    ListView lvTop;
    ListView lvBottom;
    ImageView btnSave;
    ImageView btnEraseCurrent;
    ImageView imageviewCar;
    TextView tvDemo;
    /**
     * Read from the "Sunlight" argument; selects the sunlight or color layout and the pair of text
     * colors used for the cursor cell and the other cells.
     */
    boolean mSunlight;
    /**
     * Last reading passed to UpdateTempValue; null until the first one arrives, and a button press
     * is ignored while it is null or its status is nonzero.
     */
    private ProbeTempData liveProbeTemp;
    /**
     * Column of demoDataRaw used for the next demo grid; advanced after each fill and wrapped back
     * to 0 past the last column.
     */
    int demoIndex = 0;
    /**
     * True from StartCalc until anticipationFinished; meanwhile readings go to the engine and the
     * cursor cell stops echoing the live text.
     */
    boolean inAnticipation = false;
    /**
     * Kept in a field so the listeners created in DoClearTempDialog can dismiss it; each call
     * replaces it with a new dialog.
     */
    private Dialog dialogClearTemps;
    /**
     * Wraps the top and bottom memory lists; notifyDataSetChanged is called after the memory
     * database changes and on resume.
     */
    private PyroMemoryMirroredLists mirroredLists;
    private Drawable drawableStockCar;
    private Drawable drawableModifiedCar;
    private Drawable drawableIndyCar;
    private Drawable drawableKartCar;
    private Drawable drawableBatteryTransparent;
    private Drawable drawableBatteryGood;
    private Drawable drawableBatteryFair;
    private Drawable drawableBatteryPoor;
    /**
     * Indexed [wheel][position]: wheel 0 RF, 1 RR, 2 LR, 3 LF, and position 0 outside, 1 center, 2
     * inside, the same indices used by currentWheel, currentPosition and the PyroDataItem calls.
     */
    CustomTextView tvCurrent[][];

    /**
     * Derived from the byte battery value in UpdateProbeBatteryValue; each level maps to one
     * preloaded drawable.
     */
    public enum BatteryLevel {
        empty, poor, fair, good
    }

    /**
     * Moves the cursor to position 0 of the tapped wheel and switches to manual entry; ignored in
     * demo mode. The four cases differ only in the wheel index (LF 3, LR 2, RF 0, RR 1). If the
     * tapped wheel already has a valid first reading, the move waits for the answer to
     * DoClearTempDialog.
     */
    View.OnClickListener onClickWheelButtons = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (demoMode)
                return;
            int oldWheel;
            switch (v.getId()) {
                case R.id.btnLF:
                    // Kept so a No in DoClearTempDialog can put the cursor back on the wheel it
                    // was on.
                    oldWheel = currentWheel;
                    // Position 3 (manual, past the last cell of a wheel) and wheel 4 (auto
                    // sequence, past the last wheel) mean the cursor is on no cell; otherwise the
                    // cell under the cursor is reset to an empty Temperature and the cursor is
                    // hidden with -1.
                    if ((currentPosition != 3) && (currentWheel != 4)) {
                        currentPdi.setWheelTemp(currentWheel,
                                currentPosition, new Temperature());
                        currentWheel = -1;
                    }

                    // A valid outside reading on LF counts as the wheel already being measured, so
                    // the user is asked before its three cells are cleared; in that case the
                    // cursor stays hidden until the dialog is answered.
                    if (currentPdi.getTemp(3, 0).isValid()) {
                        DoClearTempDialog(3, oldWheel);
                    } else {
                        currentWheel = 3;
                        currentPosition = 0;
                        auto_sequence = false;
                    }
                    break;
                case R.id.btnLR:
                    oldWheel = currentWheel;
                    if ((currentPosition != 3) && (currentWheel != 4)) {
                        currentPdi.setWheelTemp(currentWheel,
                                currentPosition, new Temperature());
                        currentWheel = -1;
                    }

                    if (currentPdi.getTemp(2, 0).isValid()) {
                        DoClearTempDialog(2, oldWheel);
                    } else {
                        currentWheel = 2;
                        currentPosition = 0;
                        auto_sequence = false;
                    }
                    break;
                case R.id.btnRF:
                    oldWheel = currentWheel;
                    if ((currentPosition != 3) && (currentWheel != 4)) {
                        currentPdi.setWheelTemp(currentWheel,
                                currentPosition, new Temperature());
                        currentWheel = -1;
                    }

                    if (currentPdi.getTemp(0, 0).isValid()) {
                        DoClearTempDialog(0, oldWheel);
                    } else {
                        currentWheel = 0;
                        currentPosition = 0;
                        auto_sequence = false;
                    }
                    break;
                case R.id.btnRR:
                    oldWheel = currentWheel;
                    if ((currentPosition != 3) && (currentWheel != 4)) {
                        currentPdi.setWheelTemp(currentWheel,
                                currentPosition, new Temperature());
                        currentWheel = -1;
                    }

                    if (currentPdi.getTemp(1, 0).isValid()) {
                        DoClearTempDialog(1, oldWheel);
                    } else {
                        currentWheel = 1;
                        currentPosition = 0;
                        auto_sequence = false;
                    }
                    break;
                default:
                    break;
            }
            // Runs even while a dialog is pending, so the reset cell and hidden cursor show at
            // once; the dialog listeners refresh again after the answer.
            RefreshAllCurrentTemps(currentPdi);
        }
    };

    /**
     * Handles the save, erase, notes and back-up buttons; the memory actions read selectedRowId,
     * where 0 means no memory row is selected.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.imageButtonSaveCurrent:
                    if (selectedRowId != 0) {
                        // A null item means nothing is found for that row index, and the click is
                        // dropped without a refresh.
                        PyroDataItem pdiToSave = app.getPdiFromIndex(selectedRowId);
                        if (pdiToSave == null)
                            return;

                        // Overwriting an entry that already holds a reading needs confirmation; an
                        // entry with no valid reading is written straight away.
                        if (pdiToSave.isAnyTempValid()) {
                            final Dialog dialogConfirmSave=new Dialog(getActivity());
                            dialogConfirmSave.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogConfirmSave.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialogConfirmSave.setCancelable(true);
                            dialogConfirmSave.setContentView(R.layout.confirm_save_dialog);

                            TextView tvConfirmSaveDlgText = (TextView) dialogConfirmSave.getWindow().findViewById(R.id.tvConfirmSaveDlgText);
                            tvConfirmSaveDlgText.setText(String.format(getActivity().getString(R.string.confirm_save_dialog_text),
                                    pdiToSave.getIndex()));
                            dialogConfirmSave.show();

                            ImageButton btnCancel = (ImageButton) dialogConfirmSave.findViewById(R.id.btnCancel);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogConfirmSave.dismiss();
                                }
                            });

                            ImageButton btnSave = (ImageButton) dialogConfirmSave.findViewById(R.id.btnSave);
                            btnSave.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // selectedRowId is read when Save is tapped;
                                    // SaveCurrentPdiToMemory both writes the grid and replaces
                                    // currentPdi.
                                    SaveCurrentPdiToMemory(selectedRowId, currentPdi);
                                    dialogConfirmSave.dismiss();
                                }
                            });

                        } else {
                            SaveCurrentPdiToMemory(pdiToSave.getIndex(), currentPdi);
                        }

                    } else {
                        ((PyroActivity)getActivity()).displayToast(getActivity().getString(R.string.toast_choose_memory_item));
                        return;
                    }//endif
                    // Runs as soon as the dialog is shown, before the user answers; the save path
                    // refreshes again by itself.
                    RefreshAllCurrentTemps(currentPdi);
                    break;

                case R.id.imageButtonErase:
                    // With no memory row selected, the only choice offered is erasing the current
                    // grid, which then asks a second time through EraseCurrentWithConfirmation.
                    if (selectedRowId == 0) {
                        final Dialog dialogEraseCurrent = new Dialog(getActivity());
                        dialogEraseCurrent.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogEraseCurrent.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialogEraseCurrent.setCancelable(true);
                        dialogEraseCurrent.setContentView(R.layout.erase_currentpdi_dialog);
                        dialogEraseCurrent.show();

                        ImageButton btnEraseCurrent = (ImageButton) dialogEraseCurrent.findViewById(R.id.btnEraseCurrent);
                        btnEraseCurrent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogEraseCurrent.dismiss();
                                EraseCurrentWithConfirmation();
                            }
                        });

                        ImageButton btnCancel = (ImageButton) dialogEraseCurrent.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogEraseCurrent.dismiss();
                            }
                        });
                    } else {//erase selected pdi from memory
                        // With a row selected, the dialog offers erasing the current grid, erasing
                        // the selected memory entry, or cancelling.
                        final Dialog dialogErasePdi = new Dialog(getActivity());
                        dialogErasePdi.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogErasePdi.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialogErasePdi.setCancelable(true);
                        dialogErasePdi.setContentView(R.layout.erase_choice_dialog);


                        String dialogEraseMemoryText = String.format(getActivity().getString(R.string.erase_choicepdi_dialog_text),
                                selectedRowId);
                        TextView tvEraseDlgText = (TextView) dialogErasePdi.getWindow().findViewById(R.id.tvEraseDlgText);
                        tvEraseDlgText.setText(dialogEraseMemoryText);

                        dialogErasePdi.show();

                        ImageButton btnEraseCurrent = (ImageButton) dialogErasePdi.findViewById(R.id.btnEraseCurrent);
                        ImageButton btnEraseMemory = (ImageButton) dialogErasePdi.findViewById(R.id.btnEraseMemory);
                        ImageButton btnCancel = (ImageButton) dialogErasePdi.findViewById(R.id.btnCancel);

                        btnEraseCurrent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogErasePdi.dismiss();
                                EraseCurrentWithConfirmation();
                            }
                        });

                        btnEraseMemory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogErasePdi.dismiss();
                                // Erasing a memory entry needs this second confirmation before
                                // anything is removed.
                                final Dialog dialogErase2ndConfirm = new Dialog(getActivity());
                                dialogErase2ndConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialogErase2ndConfirm.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                dialogErase2ndConfirm.setCancelable(true);
                                dialogErase2ndConfirm.setContentView(R.layout.erase_2nd_confirm);
                                dialogErase2ndConfirm.show();
                                View btnYes = dialogErase2ndConfirm.findViewById(R.id.btnYesErase);
                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogErase2ndConfirm.dismiss();
                                        // Clears the entry at the row selected when Yes is tapped,
                                        // reloads the app's list and redraws both memory lists;
                                        // the current grid is untouched.
                                        app.dbPyroMemory.clearPyroDataItem(selectedRowId);
                                        app.RefreshPdiList();
                                        mirroredLists.notifyDataSetChanged();
                                    }
                                });

                                View btnNo = dialogErase2ndConfirm.findViewById(R.id.btnCancel);
                                btnNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogErase2ndConfirm.dismiss();
                                    }
                                });
                            }
                        });

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogErasePdi.dismiss();
                            }
                        });

                    }//end if selectedpdi erase
                    break;

                // Notes belong to a stored entry, so a row must be selected; its index reaches the
                // dialog under the key "PdiIndex".
                case R.id.imageButtonNotes:
                    if (selectedRowId == 0) {
                        ((PyroActivity)getActivity()).displayToast(getActivity().
                                getString(R.string.toast_notes_noselectedtemps));
                        return;
                    } else {
                        NameNotesDialogFragment dialog = new NameNotesDialogFragment();
                        Bundle args = new Bundle();
                        args.putInt("PdiIndex", selectedRowId);
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "NameNotes");
                    }
                    break;

                // Steps the cursor back one cell and resets the cell it leaves, except from
                // position 3, which has no cell; the cell it lands on keeps its value until the
                // next reading overwrites it.
                case R.id.imageButtonBackUp:
                    switch (currentPosition) {
                        case 0:
                            // Crossing back to the previous wheel is allowed only in auto
                            // sequence: from wheel 2 position 0 the cursor goes to wheel 1
                            // position 2. At wheel 0 position 0 nothing happens; in manual mode
                            // position 0 is the first cell of the chosen wheel, so only a toast is
                            // shown.
                            if (auto_sequence) {
                                if (currentWheel > 0) {
                                    currentPdi.setWheelTemp(currentWheel, 0, new Temperature());
                                    --currentWheel;
                                    currentPosition = 2;
                                }
                            } else {
                                ((PyroActivity)getActivity()).displayToast(getActivity().getString(R.string.toast_backup_past_current));
                            }
                            break;
                        case 1:
                            currentPdi.setWheelTemp(currentWheel, 1, new Temperature());
                            currentPosition = 0;
                            break;
                        case 2:
                            currentPdi.setWheelTemp(currentWheel, 2, new Temperature());
                            currentPosition = 1;
                            break;
                        case 3:
                            // Position 3 is the manual end marker, so moving back just returns to
                            // the inside cell.
                            currentPosition = 2;
                            break;
                    }
                    // After the refresh, control falls through into default, which only breaks.
                    RefreshAllCurrentTemps(currentPdi);
                default:
                    break;

            }//end switch

        }//end onClick
    }; //end btnclick listener

    /**
     * Preloads the four car images and the four battery images so updateCarImage and
     * UpdateProbeBatteryValue only swap drawables; the fragment must be created with an arguments
     * Bundle, because getArguments() is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retrieve the screen color state passed from the parent activity
        mSunlight = getArguments().getBoolean("Sunlight");

        drawableStockCar=getResources().getDrawable(R.drawable.stock_car);
        drawableModifiedCar=getResources().getDrawable(R.drawable.modified_car);
        drawableIndyCar=getResources().getDrawable(R.drawable.indy_car);
        drawableKartCar=getResources().getDrawable(R.drawable.kart_car);

        drawableBatteryTransparent=getResources().getDrawable(R.drawable.transparent_battery);
        drawableBatteryGood=getResources().getDrawable(R.drawable.green_circle);
        drawableBatteryFair=getResources().getDrawable(R.drawable.yellow_circle);
        drawableBatteryPoor=getResources().getDrawable(R.drawable.red_circle);
        // Built with this fragment; an anticipated value is stored when anticipationFinished is
        // called.
        anticipationEngine = new AnticipationEngine(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in onCreate; UpdateTempValue, the ack sends and the save and erase
        // paths use app and so rely on onCreateView having run.
        app=(PyroApplication)getActivity().getApplication();

        View rootView;
        // Sunlight mode uses its own layout; both layouts must define every view id looked up
        // below.
        if (mSunlight) {
            rootView=inflater.inflate(R.layout.maintempsunlight, container, false);
        } else {
            rootView=inflater.inflate(R.layout.maintempcolor, container, false);
        }

        lvTop=(ListView)rootView.findViewById(R.id.listViewTop);
        lvBottom=(ListView)rootView.findViewById(R.id.listViewBottom);

        //transition properly to fill from bottom to listview top
        lvTop.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, after layout, so getHeight() returns the measured
                // height; the cast assumes the list's adapter is a ReversingArrayAdapter by then.
                int height = lvTop.getHeight();
                ReversingArrayAdapter adapter= (ReversingArrayAdapter)lvTop.getAdapter();
                adapter.setLVHeight(height);
                adapter.notifyDataSetChanged();
            }
        });

        //transition properly to fill from bottom to listview bottom
        lvBottom.post(new Runnable() {
            @Override
            public void run() {
                int height = lvBottom.getHeight();
                ReversingArrayAdapter adapter= (ReversingArrayAdapter)lvBottom.getAdapter();
                adapter.setLVHeight(height);
                adapter.notifyDataSetChanged();
            }
        });

        ivProbeBattery = (ImageView)rootView.findViewById(R.id.ivProbeBattLED);

  		/*
		when the user selects a pdi list entry, remember the
		rowid of the selection. Zero means no memory entry is selected
		*/
  		OnRowSelected callback = new OnRowSelected() {
			@Override
			public void onRowSelected(int index) {
				StorageFactory.selectedRowId=index;
			}
  		};

  		// Created after the post calls above, but those runnables only execute after this method
  		// has returned.
  		mirroredLists=new PyroMemoryMirroredLists(getActivity(),lvTop,lvBottom,callback,mSunlight);

        //setup the current temp variables
        tvCurrent=new CustomTextView[4][3];
        tvCurrent[0][0]=(CustomTextView)rootView.findViewById(R.id.current_RF_outside);
        tvCurrent[0][1]=(CustomTextView)rootView.findViewById(R.id.current_RF_center);
        tvCurrent[0][2]=(CustomTextView)rootView.findViewById(R.id.current_RF_inside);

        tvCurrent[1][0]=(CustomTextView)rootView.findViewById(R.id.current_RR_outside);
        tvCurrent[1][1]=(CustomTextView)rootView.findViewById(R.id.current_RR_center);
        tvCurrent[1][2]=(CustomTextView)rootView.findViewById(R.id.current_RR_inside);

        tvCurrent[2][0]=(CustomTextView)rootView.findViewById(R.id.current_LR_outside);
        tvCurrent[2][1]=(CustomTextView)rootView.findViewById(R.id.current_LR_center);
        tvCurrent[2][2]=(CustomTextView)rootView.findViewById(R.id.current_LR_inside);

        tvCurrent[3][0]=(CustomTextView)rootView.findViewById(R.id.current_LF_outside);
        tvCurrent[3][1]=(CustomTextView)rootView.findViewById(R.id.current_LF_center);
        tvCurrent[3][2]=(CustomTextView)rootView.findViewById(R.id.current_LF_inside);

        //initialize the ProbeCurrentTemp value
        tvProbeTemp=(CustomTextView)rootView.findViewById(R.id.tvProbeTemp);
        tvPacketCounter=(TextView)rootView.findViewById(R.id.tvPacketCounter);
        //setup the car image
        imageviewCar=(ImageView)rootView.findViewById(R.id.imageViewCar);

        /***** setup the button handlers ********/
        //save button
        rootView.findViewById(R.id.imageButtonSaveCurrent).setOnClickListener(onClick);
        //erase button
        rootView.findViewById(R.id.imageButtonErase).setOnClickListener(onClick);
        //backup button
        rootView.findViewById(R.id.imageButtonBackUp).setOnClickListener(onClick);
 		//notes button 
        rootView.findViewById(R.id.imageButtonNotes).setOnClickListener(onClick);
        //wheel buttons
        rootView.findViewById(R.id.btnRF).setOnClickListener(onClickWheelButtons);
        rootView.findViewById(R.id.btnRR).setOnClickListener(onClickWheelButtons);
        rootView.findViewById(R.id.btnLR).setOnClickListener(onClickWheelButtons);
        rootView.findViewById(R.id.btnLF).setOnClickListener(onClickWheelButtons);
        // Shown or hidden from demoMode in onResume, notifyDeviceDisconnected and goDemoMode.
        tvDemo=(TextView)rootView.findViewById(R.id.tvDemoText);
        
        //run the refresh of current temps
        RefreshAllCurrentTemps(currentPdi);
 		// By now every grid cell is bound, so the refresh above can draw the currentPdi kept in
 		// StorageFactory from earlier.
 		return rootView;
	}

	/**
	 * Persists the shared StorageFactory state, then has the activity clear its FireOnDevice
	 * callback, paired with RestoreFireOnDevice in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		writeDataToPreferences(getActivity());
        PyroActivity activity=(PyroActivity)getActivity();
        activity.ClearFireOnDevice();
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * In demo mode each resume loads the next demo grid through EraseCurrentWithoutConfirmation,
	 * which advances demoIndex; then the memory lists redraw, the activity callback is restored
	 * and the car image follows any change to selectedCar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		tvDemo.setVisibility(demoMode?View.VISIBLE:View.GONE);
		tvDemo.setEnabled(false);

		if (demoMode){
			EraseCurrentWithoutConfirmation();
		}
		mirroredLists.notifyDataSetChanged();
 		//restore the callback
        PyroActivity activity=(PyroActivity)getActivity();
        activity.RestoreFireOnDevice();
        //update the car image in case it's been changed
 		updateCarImage();
	}

	/**
	 * Shows the error text at size 30 in the probe field and the invalid marker in the cursor
	 * cell, then blanks the battery icon with the -1 sentinel; the smaller size stays until
	 * UpdateTempValue reapplies the probe_temp style.
	 */
	@Override
	public void notifyBadSysID() {
		if (tvProbeTemp!=null) {
			tvProbeTemp.setText(getString(R.string.bad_sysid));
			tvProbeTemp.setTextSize(30);
		}
		// The cursor guard used throughout: only wheel 0 to 3 with position 0 to 2 names a real
		// cell, so -1, wheel 4 and position 3 touch nothing.
		if ((currentWheel!=-1) && (currentWheel<4) && (currentPosition<3)){
			tvCurrent[currentWheel][currentPosition].setText(getString(R.string.current_temp_invalid));
		}
        UpdateProbeBatteryValue((byte)-1);
	}

	/**
	 * Called with each probe reading: formats and shows it, keeps it for the next button press
	 * and, during anticipation, passes it to the engine.
	 */
	@Override
	public void UpdateTempValue(ProbeTempData temperature) {
		String probeTempText=null;
		// Bit 0 of the status marks an unplugged probe, so a status of 1 or 3 shows the unplugged
		// text instead of a temperature.
		if ((temperature.getStatus() & 1)==1) {
			probeTempText=getString(R.string.unplugged);
		} else {
			probeTempText = temperature.temperature.getTempString(units,resolution);
		}

		if (tvProbeTemp!=null) {
			// Reapplies the style each time, undoing the size 30 set by notifyBadSysID or
			// notifyDeviceDisconnected.
			tvProbeTemp.setTextAppearance(app, R.style.probe_temp);
			tvProbeTemp.setText(probeTempText);
		}
		//save a local copy to calculate an averaged current temp when required
		liveProbeTemp=temperature;

        if (inAnticipation){ //if anticipation enabled
            anticipationEngine.InsertTemp(temperature);
        }

		// The cursor cell only echoes the live text; nothing is written to currentPdi until
		// StoreLiveTemp runs.
		if ((!inAnticipation) && (currentWheel!=-1) && (currentWheel<4) && (currentPosition<3)) {
			tvCurrent[currentWheel][currentPosition].setText(probeTempText);
		}
	}

    /**
     * byte is signed, so the value ranges from -128 to 127: -1 and 101 to 127 show the empty icon,
     * 21 to 100 good, 11 to 20 fair, and everything else, including 0 and negatives other than -1,
     * poor. goDemoMode passes 90, which shows good.
     */
    @Override
    public void UpdateProbeBatteryValue(byte value) {
        BatteryLevel batteryLevel;
        if ((value==-1) || (value>100)){
            batteryLevel=BatteryLevel.empty;
        } else if(value>20){//good
            batteryLevel=BatteryLevel.good;
        } else if (value>10){//fair
            batteryLevel=BatteryLevel.fair;
        } else {//poor
            batteryLevel=BatteryLevel.poor;
        }
        ivProbeBattery.setImageDrawable(getBatteryImage(batteryLevel));
    }

    /**
     * Maps each level to the drawable preloaded in onCreate.
     */
    private Drawable getBatteryImage(BatteryLevel level){
        switch (level) {
            case empty:
                return drawableBatteryTransparent;
            case good:
                return drawableBatteryGood;
            case fair:
                return drawableBatteryFair;
            case poor:
                return drawableBatteryPoor;
        }
        return null;
    }

	@Override
	public void UpdateProbeButtonPress(ButtonStatus buttonStatus) {
		// Only the press edge is handled. A reading is taken only when the last status is 0, so an
		// unplugged probe or any other flag makes the press do nothing. liveProbeTemp is set by
		// UpdateTempValue, so a press before the first reading does nothing either.
		if (buttonStatus.buttonState==ButtonStatus.ButtonState.ButtonDown){
			//in order to get a temp, we must have a valid temp to read
			if ((liveProbeTemp==null) || (liveProbeTemp.getStatus()!=0)){
				return;
			}
            // With anticipation on, the engine starts and later readings go to it; the store and
            // the ack wait for anticipationFinished. Otherwise the raw value of the last reading
            // is stored at once and the ack is sent immediately.
            if (anticipationEnabled){
                anticipationEngine.StartCalc();
                inAnticipation=true;
            } else {//anticipation disabled, so store liveProbeTemp
                StoreLiveTemp(liveProbeTemp.temperature.getRawTemp());
                // Same four-byte status as in anticipationFinished, sent only after a press that
                // was accepted.
                byte[] ackStatus = new byte[4];
                ackStatus[3]=1;//set ack and nothing else.
                app.sendStatus(ackStatus);
            }
		}
	}

    /**
     * Writes a raw value at the cursor and advances it. In auto sequence the cursor runs through
     * positions 0, 1 and 2 and then to position 0 of the next wheel, so after the twelfth cell
     * (wheel 3, position 2) currentWheel becomes 4 and further presses only show the save-or-erase
     * toast. In manual mode it runs 0, 1, 2 on the chosen wheel and stops at the end marker 3.
     */
    private void StoreLiveTemp(int liveTemp){
        if (auto_sequence){
            if (currentWheel != 4) {
                //save temp to proper pdi location
                if ((currentWheel != -1) && (currentWheel < 4) && (currentPosition < 3)) {
                    currentPdi.setRawWheelTemp(currentWheel, currentPosition, liveTemp);
                }
                // Example: at wheel 1 position 2 the value is stored, then the cursor moves to
                // wheel 2 position 0.
                if (currentPosition < 2) {
                    ++currentPosition;
                } else {
                    currentPosition = 0;
                    if (currentWheel < 4) {
                        ++currentWheel;
                    }
                }
            } else {
                ((PyroActivity)getActivity()).displayToast(getActivity().getString(R.string.toast_save_or_erase_b4));
                // Returns before the refresh, since nothing changed.
                return;
            }
        }//end auto-sequence
		else {//manual mode
			// Position 3 means all three cells of the manually chosen wheel are filled.
			if (currentPosition==3){//no wheel selected, just tell user
				((PyroActivity)getActivity()).displayToast(getActivity().getString(R.string.toast_no_wheel_selected));
				return;
			}
			// With currentWheel at -1 (a demo grid, or a wheel dialog still open) nothing is
			// stored, but the position still advances below.
			if ((currentWheel!=-1) && (currentWheel<4) && (currentPosition<3)){
				currentPdi.setRawWheelTemp(currentWheel,currentPosition,liveTemp);
			}
			++currentPosition;
		}
		//refresh current temps
		RefreshAllCurrentTemps(currentPdi);
    }
	
	/**
	 * Clears inAnticipation before storing, so later readings stop going to the engine and the
	 * cursor cell echoes live text again; then stores the anticipated raw value and sends the ack
	 * that the button press deferred.
	 */
	@Override
	public void anticipationFinished(int anticipatedTemp){
        inAnticipation=false;
        StoreLiveTemp(anticipatedTemp);
        byte[] ackStatus = new byte[4];
        ackStatus[3]=1;//set ack and nothing else.
        app.sendStatus(ackStatus);

    }

	/**
	 * In demo mode the probe field keeps a live-looking value: the demoTemp string is parsed as an
	 * integer raw temperature and shown through UpdateTempValue, and the disconnect message is
	 * skipped.
	 */
	@Override
	public void notifyDeviceDisconnected() {
		if (demoMode) {
			ProbeTempData temperature = new ProbeTempData();
			Temperature temp=new Temperature();
			// Integer.valueOf throws NumberFormatException if the demoTemp resource is not a plain
			// integer.
			temp.setRawTemp(Integer.valueOf(getString(R.string.demoTemp)));
			temperature.temperature=temp;
			UpdateTempValue(temperature);
			return;
		}
		if (tvProbeTemp!=null) {
			tvProbeTemp.setText(getString(R.string.bt_disconnected));
			tvProbeTemp.setTextSize(30);
		}
		if ((currentWheel!=-1) && (currentWheel<4) && (currentPosition<3)){
			tvCurrent[currentWheel][currentPosition].setText(getString(R.string.current_temp_invalid));
		}
		// demoMode is false whenever this line runs, so the label is always hidden here.
		tvDemo.setVisibility(demoMode?View.VISIBLE:View.GONE);
	}

	/**
	 * A selectedCar of 1 to 4 picks a preloaded image and 5 loads a custom image; any other value
	 * leaves the current image.
	 */
	@Override
	public void updateCarImage() {
		//the car could be changed, so update it
 		switch (selectedCar){
		case 1://Stock
			imageviewCar.setImageDrawable(drawableStockCar);
			break;
		case 2://Modified
			imageviewCar.setImageDrawable(drawableModifiedCar);
			break;
		case 3://IndyF1
			imageviewCar.setImageDrawable(drawableIndyCar);
			break;
		case 4://Karting
			imageviewCar.setImageDrawable(drawableKartCar);
			break;
		case 5://Custom from /Garrarix/folder on sd card
			String widthStr=getResources().getString(R.string.custom_car_width);
			// The configured size comes from string resources; parseInt throws
			// NumberFormatException on a non-integer.
			int desiredWidth=Integer.parseInt(widthStr);
			String heightStr=getResources().getString(R.string.custom_car_height);
			int desiredHeight=Integer.parseInt(heightStr);
			// A zero or negative width or height counts as no custom size, and then only the
			// background is cleared; the image already shown stays.
			if ((desiredWidth>0) && (desiredHeight>0)){
                try {
                    // decodeFile returns null when the file is absent or cannot be decoded; the
                    // getWidth call then throws the NullPointerException caught below, which shows
                    // the stock car.
                    Bitmap originalBitmap= BitmapFactory.decodeFile("/"+
                            Environment.getExternalStorageDirectory().toString() +
                            "/Garrarix/customcar.png");
                    float originalWidth=originalBitmap.getWidth();
                    float originalHeight=originalBitmap.getHeight();
                    //determine scale factor
                    float scaleFactor=desiredWidth/originalWidth;
                    Matrix matrix=new Matrix();
                    // originalWidth is a float, so the division is in floating point. The y factor
                    // simplifies to desiredWidth/originalWidth, the same as the x factor, so the
                    // aspect ratio is kept and desiredHeight only takes part in the check above.
                    // Example: a 400 by 200 image with a desired width of 200 scales by 0.5 both
                    // ways, to 200 by 100.
                    matrix.postScale(scaleFactor, originalHeight/originalWidth*desiredWidth/originalHeight);
                    Bitmap theBitmap = Bitmap.createBitmap(originalBitmap,0,0,(int)originalWidth,
                            (int)originalHeight,matrix,true);
                    BitmapDrawable newCustomCar=new BitmapDrawable(theBitmap);
                    if (theBitmap!=null)
                        imageviewCar.setImageDrawable(newCustomCar);
                }catch (NullPointerException e){
                    //file not found, fall back to the stock car
                    imageviewCar.setImageDrawable(drawableStockCar);
                }
			}else{//custom car with zero dimensions...nothing configured
				imageviewCar.setBackground(null);
			}
			break;
		}
	}

    /**
     * Replaces the grid without asking. In demo mode it fills all twelve cells from one column of
     * demoDataRaw and advances demoIndex; otherwise it starts an empty grid with auto sequence on.
     */
    private void EraseCurrentWithoutConfirmation(){
        if (demoMode){
            currentPdi=new PyroDataItem();
            int index=0;
            for (int cnt=0;cnt<4;++cnt){//do 4 wheels
                for (int cnt2=0;cnt2<3;++cnt2){//do 3 positions
                    // index counts cells in grid order, so the row is wheel*3+position: wheel 1
                    // position 2 reads demoDataRaw[5][demoIndex]. demoDataRaw therefore needs at
                    // least twelve rows.
                    currentPdi.setRawWheelTemp(cnt,cnt2,
                            ((PyroActivity)getActivity())
                                    .demoDataRaw
                                    [index++] //go down columns
                                    [demoIndex]); //current row
                }
            }

            ++demoIndex; //point to next row
            // The wrap uses the length of row 0, so every row is assumed to have as many columns
            // as the first.
            if (demoIndex>=((PyroActivity)getActivity()).demoDataRaw[0].length){ //end of columns
                demoIndex=0; //go back to col 1 and recycle
            }
            // -1 also keeps UpdateTempValue from echoing live text into any cell.
            currentWheel=-1; //don't draw a cursor
            currentPosition=0; //go to this position 1st
            //autosequence is disabled
            auto_sequence=false;
        }
        else{//regular mode
            currentPdi=new PyroDataItem();
            // The cursor starts at RF outside, cell (0,0), where the auto sequence begins.
            currentWheel=0;
            currentPosition=0;
            auto_sequence=true;
        }
        RefreshAllCurrentTemps(currentPdi);
    }

    /**
     * Asks once more before calling EraseCurrentWithoutConfirmation; in demo mode a Yes loads the
     * next demo grid rather than an empty one.
     */
    private void EraseCurrentWithConfirmation(){
        final Dialog dialogErase2ndConfirm = new Dialog(getActivity());
        dialogErase2ndConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogErase2ndConfirm.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogErase2ndConfirm.setCancelable(true);
        dialogErase2ndConfirm.setContentView(R.layout.erase_2nd_confirm);
        dialogErase2ndConfirm.show();
        View btnYes = dialogErase2ndConfirm.findViewById(R.id.btnYesErase);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogErase2ndConfirm.dismiss();
                EraseCurrentWithoutConfirmation();
            }
        });

        View btnNo = dialogErase2ndConfirm.findViewById(R.id.btnCancel);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogErase2ndConfirm.dismiss();
            }
        });
    }

    /**
     * Both callers pass currentPdi, so its index is set to the memory row, it is written with
     * UpdatePdi and the lists reload. currentPdi is then replaced by a new item rather than
     * cleared, so the object just written is not changed by later readings. In demo mode the new
     * item is filled from the next demo column, the same way as in
     * EraseCurrentWithoutConfirmation. Finally the shared state is written to preferences.
     */
    private void SaveCurrentPdiToMemory(int pdiIndexToSave, PyroDataItem pdiToSave){
        //store this ~auto-generated temp data in memory in the pyro list database
        pdiToSave.setIndex(pdiIndexToSave);
        app.dbPyroMemory.UpdatePdi(pdiToSave);
        //refresh the pdi list
        app.RefreshPdiList();
        mirroredLists.notifyDataSetChanged();
        //create a fresh pdi
        currentPdi=new PyroDataItem();
        if (!demoMode) {
            currentWheel = 0;
            currentPosition = 0;
            auto_sequence = true;
        } else {//demo mode
            int index=0;
            for (int cnt=0;cnt<4;++cnt){//do 4 wheels
                for (int cnt2=0;cnt2<3;++cnt2){//do 3 positions
                    int demoTemp=((PyroActivity)getActivity()).demoDataRaw[index++][demoIndex];
                    currentPdi.setRawWheelTemp(cnt,cnt2,demoTemp);
                }
            }
            ++demoIndex; //point to next row
            if (demoIndex>=((PyroActivity)getActivity()).demoDataRaw[0].length){ //end of columns
                demoIndex=0; //go back to col 1 and recycle
            }
            currentWheel=-1;
            currentPosition=0;
            //autosequence is disabled
            auto_sequence=false;
        }

        //refersh TextViews
        RefreshAllCurrentTemps(currentPdi);
        //backup to preferences
        writeDataToPreferences(getActivity());
    }


	/**
	 * Asks whether to clear the three cells of wheelToClear. The dialog cannot be cancelled, so
	 * one of the two buttons must be pressed. No puts the cursor back on oldWheel, and any cell
	 * the wheel handler reset stays reset. Yes clears all three cells, puts the cursor on position
	 * 0 of that wheel and switches to manual entry.
	 */
	protected void DoClearTempDialog(int wheelToClear, int oldWheel) {
		dialogClearTemps = new Dialog(getActivity());
		dialogClearTemps.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogClearTemps.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialogClearTemps.setCancelable(false);
		dialogClearTemps.setContentView(R.layout.clear_wheel_temp_dlg_color);
		dialogClearTemps.show();

		ImageView btnNo = (ImageView) dialogClearTemps
				.findViewById(R.id.buttonOverwriteNo);
		// Copied into final locals because the anonymous listeners below can only capture final
		// variables.
		final int owheel=oldWheel;

		ImageView btnYes = (ImageView) dialogClearTemps
				.findViewById(R.id.buttonOverwrite);
		final int wheel = wheelToClear;

		// No button...
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogClearTemps.dismiss();
				currentWheel = owheel; //retore the wheel to the original
				RefreshAllCurrentTemps(currentPdi);
			}
		});

		// Yes button...
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPdi.setWheelTemp(wheel, 0, new Temperature());
				currentPdi.setWheelTemp(wheel, 1, new Temperature());
				currentPdi.setWheelTemp(wheel, 2, new Temperature());
				currentWheel = wheel;
				currentPosition = 0;
				auto_sequence = false;
				RefreshAllCurrentTemps(currentPdi);
				dialogClearTemps.dismiss();
			}
		});
	}

	// refresh the current temp cells and highlight the active one
	private void RefreshAllCurrentTemps(PyroDataItem thePdi) {
		// Drawing all twelve cells on each call keeps the highlight correct after any cursor move.
		// The cursor cell is black in sunlight mode and red otherwise, and the other cells are red
		// and yellow; -1, wheel 4 and position 3 match no cell, so then nothing is highlighted.
		for (int wheelCnt = 0; wheelCnt < 4; wheelCnt++) {
			for (int positionCnt = 0; positionCnt < 3; positionCnt++) {
				String tempStr = thePdi.getTempString(units, resolution, wheelCnt,
						positionCnt);
				tvCurrent[wheelCnt][positionCnt].setText(tempStr);
				if ((wheelCnt == currentWheel)
						&& (positionCnt == currentPosition)) {
					tvCurrent[wheelCnt][positionCnt].setTextColor(getResources().
							getColor(mSunlight?R.color.black:R.color.red));
				} else {
					tvCurrent[wheelCnt][positionCnt].setTextColor(getResources().
							getColor(mSunlight?R.color.red:R.color.yellow));

				}
			}
		}
	}

    /**
     * Sets the shared demo flag, shows the label, displays the demoTemp value as a live reading,
     * shows a good battery (90) and loads a demo grid, which hides the cursor and turns auto
     * sequence off.
     */
    @Override
    public void goDemoMode() {
        demoMode = true;
        tvDemo.setVisibility(demoMode ? View.VISIBLE : View.GONE);
        //update so we display a live value while in demo mode
        ProbeTempData temperature = new ProbeTempData();
        Temperature temp=new Temperature();
        temp.setRawTemp(Integer.valueOf(getString(R.string.demoTemp)));
        temperature.temperature=temp ;
        UpdateTempValue(temperature);
        UpdateProbeBatteryValue((byte)90);
        EraseCurrentWithoutConfirmation();
    }


}
