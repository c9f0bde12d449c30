package garrarix.pyrometer.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;
import garrarix.pyrometer.util.PyroDataItem;

/* NameNotesDialogFragment 
 * 
 * This DialogFragment is used to edit the name and notes of a PDI.
 * 
 */

public class NameNotesDialogFragment extends DialogFragment {

	PyroApplication app;
	
	ImageView buttonSave;
	ImageView buttonCancel;
	TextView textName;
	TextView textNotes;
	TextView textViewMemoryId;
	private PyroDataItem pdi;
	int currentMemory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		// The arguments must hold "PdiIndex"; getArguments returns null if none were set.
		pdi = ((PyroApplication)getActivity().getApplication()).getPdiFromIndex(args.getInt("PdiIndex"));
		
		// No title bar; the memory index is shown in the layout instead.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	
	
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.name_notes_dlg, null);
        
         app = (PyroApplication) getActivity().getApplication();
         
         // find the elements we want 
         textName = (TextView)view.findViewById(R.id.NN_editTextName);
         textNotes = (TextView)view.findViewById(R.id.NN_editTextNotes);
         buttonSave = (ImageView)view.findViewById(R.id.NN_buttonSave);
         buttonCancel = (ImageView)view.findViewById(R.id.NN_buttonCancel);
         textViewMemoryId = (TextView)view.findViewById(R.id.NN_MemoryIndexText);
               
         // This dereferences pdi without a check, so the index passed in must resolve to an item.
         textViewMemoryId.setText("Memory: " + pdi.getIndex());
         
         // Lock dialog to enforce user must choose a button
         setCancelable(false);
         
         // Apply a filter to the Name EditText to disallow certain characters. 
         
        InputFilter inputFilter = new InputFilter() { 	 
 	 		@Override
		 	public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			 			 			 		
				StringBuilder builder = new StringBuilder(end - start); 
			 			 					            
				boolean allAllowed = true; 
			 	
				for (int i = start; i < end; i++) { 
					
					char ch = source.charAt(i); 
				
					if (isCharAllowed(ch)){
						builder.append(ch); // put character in builder 
					}	       
			                 
					else{
						allAllowed = false; // set flag indicating that we have disallowed character amongst allowed ones
					}
				} 
			 				         	 				  		
				// Returning null accepts the typed text as is. Returning the builder replaces the
				// inserted range with only its allowed characters, so typing "a:b" yields "ab".
				if (allAllowed) 
					return null; // allow original 
			 	   	
				else { 		
					// Styled input is returned as spanned text so its spans are kept, within the
					// filtered length.
					if (source instanceof Spanned) { 
						SpannableString spanned = new SpannableString(builder); 
						TextUtils.copySpansFrom((Spanned)source, start, start + builder.length(), null, spanned, 0); 
						return spanned; 
					} 
					else { 
						return builder; 
					} 
				} 
			} 
			 
			private boolean isCharAllowed(char c) { 
		        // Rejected characters are pipe, backslash, slash, question mark, asterisk, angle
		        // brackets, double quote, colon and newline.
		        String InvalidChars = "|\\/?*<\":>\n";    
		        return InvalidChars.indexOf(c) == -1;
			} 
		}; 
				
		// Allow only allowed characters and max of 15 characters  
	    textName.setFilters(new InputFilter[]{ inputFilter, new InputFilter.LengthFilter(15) });  
	
	    
		// Save button saves the PDI to the database
	    buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the name field is filtered and capped at 15 characters; notes are saved as
				// typed. The item is updated in memory and in the database before the dialog
				// closes.
				pdi.setName(textName.getText().toString());
				pdi.setNotes(textNotes.getText().toString());
				app.dbPyroMemory.UpdatePdi(pdi);
				
				dismiss();
			}
		});
		
	    // Cancel button closes the dialog without saving
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Filters are attached before this point, so setText also passes the stored name through
		// them.
		textName.setText(pdi.getName());
		textNotes.setText(pdi.getNotes());
		
		return view;
	}
}
