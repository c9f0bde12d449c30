/*
 * Runs the settings page: image toggles for demo mode, temperature units, anticipation and car
 * type, two CSV export buttons, a four-character code field, and a hidden header-plus-footer touch
 * that offers calibration. The settings live in static fields of StorageFactory. Each click writes
 * one of those fields, redraws the radio images from it, and for units and car type asks
 * PyroActivity to refresh its car images. onCreateView must run first, because every listener and
 * helper reads view fields it assigns. onPause passes the current values to
 * StorageFactory.writeSettingsToPreferences.
 */
package garrarix.pyrometer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import garrarix.pyrometer.CalibrationActivity;
import garrarix.pyrometer.PyroActivity;
import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;
import garrarix.pyrometer.util.CSVDataWriter;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.TempUnits;
import garrarix.util.AsteriskPasswordTransformationMethod;
import garrarix.util.StorageFactory;

public class SettingsFragment extends Fragment {
    private ImageView imageViewIndiF1;
    private ImageView imageViewModifiedCar;
    private ImageView imageViewStockCar;
    private ImageView imageViewCustomCar;
    private ImageView imageViewStock;
    private ImageView imageViewCustomCarImage;
    private ImageView imageViewUnitEnglish;
    private ImageView imageViewUnitMetric;
    private ImageView imageViewDemoMode;
    private ImageView imageViewAnticipation;
    private ImageView imageViewKart;
    /**
     * Each flag is true while its view (header or footer) is pressed: set on ACTION_DOWN and
     * cleared on ACTION_UP or ACTION_CANCEL for that view.
     */
    private boolean topclick;
    private boolean bottomclick;
    private RelativeLayout relLayoutCustomCar;
    /**
     * Stays true until the pre-draw listener in ShowCustomCar has measured imageViewStock and
     * placed the custom car picture, so the work runs on one frame only.
     */
    boolean sizeNotSet;
    private EditText editTextPassword;


    /**
     * Static, so it blocks a second calibration dialog from opening while one is up. Only the
     * dialog's Yes and No buttons reset it.
     */
    private static boolean inCalibrationDialog = false;
    View.OnClickListener onClickSettingsChoices = new View.OnClickListener()
    {
        // Reused by both export cases; each export creates a new writer and closes it before the
        // click handler returns.
        CSVDataWriter datawriter;

        ArrayList<PyroDataItem> pdiList;

        //handles clicks on the settings choices and buttons of this fragment

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.buttonChangeCode:
                    // The dialog cannot be cancelled with back or an outside tap, so the user must
                    // pick abort or confirm. The code field stays disabled until confirm is
                    // pressed.
                    final Dialog dialogChangeCode = new Dialog(getActivity());
                    dialogChangeCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogChangeCode.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialogChangeCode.setCancelable(false);
                    dialogChangeCode.setContentView(R.layout.secret_code_change_dialog);
                    dialogChangeCode.show();
                    ImageView buttonChangeCodeAbort = dialogChangeCode.findViewById(R.id.buttonChangeCodeAbort);
                    ImageView buttonChangeCodeOk = dialogChangeCode.findViewById(R.id.buttonChangeCode);
                    // Keeps the keyboard hidden while the dialog covers the screen, since the code
                    // field is not editable yet.
                    hideSecretCodeSoftKeyboard();

                    buttonChangeCodeAbort.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Abort leaves the field disabled, so the stored code cannot be
                            // edited.
                            editTextPassword.setEnabled(false);
                            dialogChangeCode.dismiss();
                        }
                    });
                    buttonChangeCodeOk.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Saving happens in textWatcherSecretCode once four characters are in,
                            // and the field is then locked again.
                            // Added once, however often the dialog is confirmed.
                            editTextPassword.removeTextChangedListener(textWatcherSecretCode);
                            editTextPassword.addTextChangedListener(textWatcherSecretCode);
                            // The field is enabled before requestFocus, because a disabled
                            // EditText cannot take focus. After that the keyboard is forced up so
                            // the user can type the new code straight away.
                            editTextPassword.setEnabled(true);
                            editTextPassword.requestFocus();
                            dialogChangeCode.dismiss();
                            ShowKeyBoard();
                        }
                    });
                    break;
                case R.id.SaveAlltoCSVFile:
                    // The first data row is the live reading held in StorageFactory.currentPdi.
                    // Renaming it to "Current Temps" changes that shared object itself, not a copy
                    // made for the file.
                    datawriter = new CSVDataWriter((PyroActivity) getActivity(), "GarrarixTempDumpAll.csv");
                    datawriter.WriteHeader();
                    StorageFactory.currentPdi.setName("Current Temps");
                    datawriter.WriteRow(StorageFactory.currentPdi);
                    pdiList = ((PyroApplication)getActivity().getApplication()).getPdiList();
                    if (pdiList.size() > 0)
                    {
                        for (PyroDataItem datarow: pdiList)
                        {
                            // Empty slots in the stored list are skipped, so only recorded
                            // readings reach the file.
                            if(!datarow.getEmpty())
                            {
                                datawriter.WriteRow(datarow);
                            }
                        }
                    }
                    // Closed only after every row is written. A writer error that escapes WriteRow
                    // would skip this close.
                    datawriter.close();
                    break;

                case R.id.SaveSelectedtoCSVFile:

                    // The file name carries the selected row id, e.g. id 7 gives "7_TempData.csv".
                    // With id 0 the file is still created, but it holds only the header.
                    String filename = StorageFactory.selectedRowId + "_TempData.csv";
                    datawriter = new CSVDataWriter((PyroActivity) getActivity(), filename);
                    datawriter.WriteHeader();
                    pdiList = ((PyroApplication)getActivity().getApplication()).getPdiList();
                    if (pdiList.size() > 0 && StorageFactory.selectedRowId != 0)
                    {
                        for (PyroDataItem datarow: pdiList)
                        {
                            // Every non-empty item whose index equals the selected id is written,
                            // so duplicates of that index all appear.
                            if (!datarow.getEmpty() && datarow.getIndex() == StorageFactory.selectedRowId)
                            {
                                datawriter.WriteRow(datarow);
                            }
                        }
                    }
                    datawriter.close();
                    break;

                case R.id.imageViewDemoMode:
                    // Turning demo mode off also asks the application to start its connection.
                    // Turning it on only flips the flag and the image.
                    if (StorageFactory.demoMode)
                    {
                        imageViewDemoMode.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
                        StorageFactory.demoMode = false;
                        ((PyroApplication)getActivity().getApplication()).startConnection();
                    }
                    else
                    {
                        imageViewDemoMode.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                        StorageFactory.demoMode = true;
                    }
                    break;
                case R.id.imageViewUnitEnglish:
                    // The unit is stored before the radios are redrawn, because ShowSelectedUnit
                    // reads StorageFactory.units to pick the image to light.
                    StorageFactory.units = TempUnits.FAHRENHEIT;
                    ClearUnitSelected();
                    ShowSelectedUnit();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewUnitMetric:
                    StorageFactory.units = TempUnits.CELSIUS;
                    ClearUnitSelected();
                    ShowSelectedUnit();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewStockCar:
                    ClearCarSelection();
                    // Car codes 1 to 5 must match the cases in ShowSelectedCar. The value is
                    // assigned before ShowSelectedCar runs, since that method reads it.
                    StorageFactory.selectedCar = 1;
                    ShowSelectedCar();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewModifiedCar:
                    ClearCarSelection();
                    StorageFactory.selectedCar = 2;
                    ShowSelectedCar();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewIndiF1:
                    ClearCarSelection();
                    StorageFactory.selectedCar = 3;
                    ShowSelectedCar();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewKart:
                    ClearCarSelection();
                    StorageFactory.selectedCar = 4;
                    ShowSelectedCar();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewCustomCar:
                    ClearCarSelection();
                    StorageFactory.selectedCar = 5;
                    ShowSelectedCar();
                    UpdateSettings();
                    ((PyroActivity) getActivity()).refreshCarImages();
                    break;
                case R.id.imageViewAnticipation:
                    // A plain flip of the shared flag. The radio image is set in the same branch,
                    // so the picture and the flag stay in step.
                    if (StorageFactory.anticipationEnabled)
                    {
                        imageViewAnticipation.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
                        StorageFactory.anticipationEnabled = false;
                    }
                    else
                    {
                        imageViewAnticipation.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                        StorageFactory.anticipationEnabled = true;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attached only to the header (top_checkerboard) and the footer (imageViewFooter). Any other
     * view id leaves both flags untouched.
     */
    View.OnTouchListener onTouchSettings = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Masking drops the pointer-index bits, so a multi-touch event is compared by its
            // action alone. Only the DOWN, UP and CANCEL actions are acted on.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // The flags are kept per view, so the dialog opens on whichever ACTION_DOWN
                    // finds the other view's flag already set.
                    if (v.getId() == R.id.top_checkerboard)
                    {
                        topclick = true;
                    }
                    if(v.getId() == R.id.imageViewFooter)
                    {
                        bottomclick = true;
                    }
                    //touching header and footer together opens the calibration dialog
                    if(topclick && bottomclick && !inCalibrationDialog)
                    {
                        inCalibrationDialog = true;
                        ShowCalibrationDialog();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    if (v.getId() == R.id.top_checkerboard)
                    {
                        topclick = false;
                    }
                    if(v.getId() == R.id.imageViewFooter)
                    {
                        bottomclick = false;
                    }
                    break;
                }
            }
            // Consuming every event keeps the later UP or CANCEL coming to this view, and that is
            // what clears the flag.
            return true;
        }
    };
    TextWatcher textWatcherSecretCode = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The code is saved only once the text, trimmed, is exactly four characters. The
            // length filter caps input at four, so "12 4" is saved but " 123" (three after
            // trimming) is not. Saving also locks the field again.
            if (s.toString().trim().length() == 4)
            {
                StorageFactory.setSysId(s.toString());
                hideSecretCodeSoftKeyboard();
                editTextPassword.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Not attached here, because the pager that hosts the fragment adds the returned view
        // itself.
        final View view = inflater.inflate(R.layout.settings_screen,
                container, false);
        view.findViewById(R.id.top_checkerboard).setOnTouchListener(onTouchSettings);
        view.findViewById(R.id.imageViewFooter).setOnTouchListener(onTouchSettings);
        imageViewDemoMode = view.findViewById(R.id.imageViewDemoMode);
        imageViewDemoMode.setOnClickListener(onClickSettingsChoices);
        ImageView ChangeCode = view.findViewById(R.id.buttonChangeCode);
        ChangeCode.setOnClickListener(onClickSettingsChoices);

        imageViewUnitEnglish = view.findViewById(R.id.imageViewUnitEnglish);
        imageViewUnitEnglish.setOnClickListener(onClickSettingsChoices);
        imageViewUnitMetric = view.findViewById(R.id.imageViewUnitMetric);
        imageViewUnitMetric.setOnClickListener(onClickSettingsChoices);

        imageViewAnticipation = view.findViewById(R.id.imageViewAnticipation);
        imageViewAnticipation.setOnClickListener(onClickSettingsChoices);

        imageViewStock = view.findViewById(R.id.imageViewStock);

        imageViewStockCar = view.findViewById(R.id.imageViewStockCar);
        imageViewStockCar.setOnClickListener(onClickSettingsChoices);
        imageViewModifiedCar = view.findViewById(R.id.imageViewModifiedCar);
        imageViewModifiedCar.setOnClickListener(onClickSettingsChoices);
        imageViewIndiF1 = view.findViewById(R.id.imageViewIndiF1);
        imageViewIndiF1.setOnClickListener(onClickSettingsChoices);
        imageViewKart = view.findViewById(R.id.imageViewKart);
        imageViewKart.setOnClickListener(onClickSettingsChoices);
        imageViewCustomCar = view.findViewById(R.id.imageViewCustomCar);
        imageViewCustomCar.setOnClickListener(onClickSettingsChoices);

        relLayoutCustomCar = view.findViewById(R.id.relLayoutCustomCar);
        imageViewCustomCarImage = view.findViewById(R.id.imageViewCustomCarImage);

        View TempDumpAllCSVButton = view.findViewById(R.id.SaveAlltoCSVFile);
        TempDumpAllCSVButton.setOnClickListener(onClickSettingsChoices);

        View TempDumpSelCSVButton = view.findViewById(R.id.SaveSelectedtoCSVFile);
        TempDumpSelCSVButton.setOnClickListener(onClickSettingsChoices);

        // Only registers a pre-draw listener, because the stock image has no size until layout
        // runs. The custom picture appears on the first frame that has real dimensions.
        ShowCustomCar();
        // The helper runs on a fresh view, so no clearing is needed before the current unit's
        // radio is lit.
        ShowSelectedUnit();

        if (StorageFactory.anticipationEnabled)
        {
            imageViewAnticipation.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
        }
        else
        {
            imageViewAnticipation.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        }

        ShowSelectedCar();
        if (StorageFactory.demoMode)
        {
            imageViewDemoMode.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
        }
        else
        {
            imageViewDemoMode.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        }

        // Assigned before hideSecretCodeSoftKeyboard below, because that helper reads this field's
        // window token.
        editTextPassword = view.findViewById(R.id.editTextPassword);
        editTextPassword.setText(StorageFactory.getSysIdString());
        editTextPassword.invalidate();

        editTextPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        editTextPassword.setImeActionLabel("Done", KeyEvent.KEYCODE_ENTER);
        // The four-character cap matches the length checks in the text watcher and in the editor
        // action below.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(4);
        editTextPassword.setFilters(fArray);
        hideSecretCodeSoftKeyboard();

        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Fires either for an Enter key event or for the IME Done action. A null event
                // (common for IME actions) is allowed through by the Done check.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    editTextPassword.setEnabled(false);
                    hideSecretCodeSoftKeyboard();
                    // Here the untrimmed length is checked, unlike the watcher. Any other length
                    // closes the field without saving.
                    if (editTextPassword.getText().toString().length() == 4)
                    {
                        StorageFactory.setSysId(editTextPassword.getText().toString());
                    }
                }
                // Returning false lets the framework carry on with its default handling of the
                // action.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Settings are only persisted here. Choices made on this page reach storage when the
        // fragment pauses.
        StorageFactory.writeSettingsToPreferences(getActivity());
    }

    private void UpdateSettings()
    {

    }
    /**
     * Also public, so other code can open the calibration prompt. The dialog cannot be cancelled,
     * so one of its two buttons must close it, and each clears inCalibrationDialog so the touch
     * gesture works again.
     */
    public void ShowCalibrationDialog()
    {
        final Dialog dialogWarning = new Dialog(getActivity());
        dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWarning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogWarning.setCancelable(false);
        dialogWarning.setContentView(R.layout.calibration_screen_dialog);
        dialogWarning.show();

        ImageView buttonNo = dialogWarning.findViewById(R.id.buttonCalibrationNo);
        ImageView buttonYes = dialogWarning.findViewById(R.id.buttonCalibrationYes);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWarning.dismiss();
                inCalibrationDialog = false;
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent calibrationIntent = new Intent(getActivity(),
                        CalibrationActivity.class);
                // The activity is started before the dialog is dismissed. Both buttons reset the
                // flag after dismissing.
                startActivity(calibrationIntent);
                dialogWarning.dismiss();
                inCalibrationDialog = false;
            }
        });
    }
    private void hideSecretCodeSoftKeyboard()
    {
        // Hides any keyboard open on the code field, then sets the window to keep it hidden, so
        // focus alone will not bring it back.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void ShowKeyBoard()
    {
        // Reverses the hidden mode set by hideSecretCodeSoftKeyboard, then forces the keyboard up
        // for the code field. It is used only after the field has been enabled and focused.
        getActivity().getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        imm.showSoftInput(editTextPassword, InputMethodManager.SHOW_FORCED);
    }


    /**
     * Turns all five car radios off. Clicks call it before ShowSelectedCar lights one, which makes
     * the choice exclusive.
     */
    private void ClearCarSelection()
    {
        imageViewStockCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        imageViewModifiedCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        imageViewIndiF1.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        imageViewKart.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        imageViewCustomCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
    }

    /**
     * Sets only the matching radio to on. Any value outside 1 to 5 lights none, and the others are
     * left as they are.
     */
    private void ShowSelectedCar()
    {
        //1 stock, 2 modified, 3 indy/F1, 4 kart, 5 custom
        switch (StorageFactory.selectedCar)
        {
            case 1:
                imageViewStockCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
            case 2:
                imageViewModifiedCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
            case 3:
                imageViewIndiF1.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
            case 4:
                imageViewKart.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
            case 5:
                imageViewCustomCar.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
        }
    }


    private void ShowCustomCar()
    {
        sizeNotSet = true;
        ViewTreeObserver observerStockCar = imageViewStock.getViewTreeObserver();
        observerStockCar.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The guard is needed because this listener is called before every frame until it
                // removes itself.
                if (sizeNotSet)
                {
                    int stockImageHeight = imageViewStock.getHeight();
                    int stockImageWidth = imageViewStock.getWidth();
                    // Zero means layout has not measured the view yet. The frame draws anyway and
                    // the check repeats on the next one.
                    if (stockImageHeight > 0 && stockImageWidth > 0)
                    {
                        try
                        {
                            // decodeFile returns null when the file is missing or cannot be
                            // decoded. The getWidth call then throws a NullPointerException, which
                            // the outer catch turns into the default background.
                            Bitmap car = BitmapFactory.decodeFile("/" + Environment.getExternalStorageDirectory().toString() + "/Garrarix/customcar.png");
                            int carWidth = car.getWidth();
                            int carHeight = car.getHeight();
                            // The height-to-width ratio keeps the shape. For a 400 by 200 picture
                            // and a 500-pixel stock view: ratio 0.5, width (int)(0.38*500)=190,
                            // height 95, and both factors are 0.475.
                            float propor = (float) carHeight / carWidth;
                            int minicarWidth = (int) (.38 * stockImageWidth);
                            int minicarHeight = (int) (propor * minicarWidth);
                            float xfactor = (float) minicarWidth / carWidth;
                            float yfactor = (float) minicarHeight / carHeight;
                            try
                            {
                                Matrix matrix = new Matrix();
                                matrix.postScale(xfactor, yfactor);
                                // The scale is applied first, then a 90-degree counter-clockwise
                                // turn, so the 190 by 95 example comes out 95 wide and 190 tall.
                                // The last createBitmap argument turns on filtering while scaling.
                                matrix.postRotate(-90);
                                Bitmap finalBitmapImage = Bitmap.createBitmap(car, 0, 0, carWidth, carHeight, matrix, true);
                                if (finalBitmapImage != null)
                                {
                                    imageViewCustomCarImage.setImageBitmap(finalBitmapImage);
                                }
                            }
                            catch (NullPointerException ex)
                            {
                                relLayoutCustomCar.setBackgroundResource(R.drawable.settings_sedanside);
                            }
                        }
                        catch (NullPointerException e)
                        {
                            //no custom car image available, show the default one
                            relLayoutCustomCar.setBackgroundResource(R.drawable.settings_sedanside);
                        }
                        // Cleared even when the default picture is used, so a missing file is not
                        // retried, and the listener leaves the frames that follow.
                        sizeNotSet = false;
                        imageViewStock.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }
                // Returning true lets the current frame draw whether or not the picture was set.
                return true;
            }
        });
    }

    /**
     * Sets only the radio for the stored unit and never turns the other off. The unit click
     * handlers call ClearUnitSelected first for that reason.
     */
    private void ShowSelectedUnit()
    {
        switch (StorageFactory.units)
        {
            case FAHRENHEIT:
                imageViewUnitEnglish.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
            case CELSIUS:
                imageViewUnitMetric.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_on));
                break;
        }
    }

    /**
     * Turns both unit radios off so the following ShowSelectedUnit call leaves exactly one lit.
     */
    private void ClearUnitSelected()
    {
        imageViewUnitEnglish.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
        imageViewUnitMetric.setImageDrawable(getResources().getDrawable(R.drawable.radiobtn_off));
    }
}
