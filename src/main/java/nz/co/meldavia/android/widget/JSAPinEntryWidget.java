/*
 * Shows a row of one-digit, number-password boxes for typing a PIN or creating a new one, and
 * reports the result to a PinListener. When built from XML, initialiseAttributes reads the digit
 * count, the mode and an optional typeface asset, creates boxes tagged 1 to n and keeps them in a
 * map keyed by that tag. Typing a digit moves focus to the next box, and pressing delete in an
 * empty box steps back and clears the previous one. Filling the last box, or pressing Done there,
 * runs validatePin, which needs a PinListener to be set by then.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.R;

@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener {

	/**
	 * Shared by every instance and only ever increases, so boxes in different widgets are not
	 * handed the same starting id.
	 */
	static int id = 1;
	
	
	/**
	 * Keyed by each box's 1-based position, which is also its tag; findNextFocus and
	 * findPreviousFocus step through neighbours by adding or subtracting one from that key.
	 */
	private Map<Integer, EditText> mDigitEditTexts 					= new HashMap<Integer, EditText>();
	private int mNumberOfDigits 									= 4;
	protected Typeface mTypeFaceAsset;
	
	public enum PinEntryMode{
		ENTRY, CREATION
	}
	
	private PinEntryMode mMode;
	private PinListener mPinListener;
	/**
	 * Compared by exact string match against the whole entered PIN, and only in CREATION mode.
	 */
	private String[] mInvalidPasscodes;
	
	public void setPinListener(PinListener listener){
		this.mPinListener = listener;
	}
	
	public void setPinEntryMode(PinEntryMode mode){
		this.mMode = mode;
	}
	
	public void setInvalidPasscodes(String[] invalid){
		this.mInvalidPasscodes = invalid;
	}
	
	public void setInvalidPasscodes(List<String> invalid){
		this.mInvalidPasscodes = invalid.toArray(new String[invalid.size()]);
	}
	
	public interface PinListener{
		public void onPinEntrySucceeded(String pin);
		public boolean validatePin(String pin);
		public void onPinEntryFailed(PinFailureType type, String pin);
	}
	
	public enum PinFailureType{
		INVALID_PIN, VALIDATION_FAILURE
	}
	
	/**
	 * The base watcher only moves focus forward; the first and last boxes override
	 * afterTextChanged with their own handling.
	 */
	private class CustomTextWatcher implements TextWatcher {

		protected EditText mEditText;

		public CustomTextWatcher(EditText e) {
			mEditText = e;
		}
		
		public void focusPrevious(){
			View nextFocusView = findPreviousFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}
		
		public void focusNext(){
			View nextFocusView = findNextFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0){ focusNext(); }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	
	/**
	 * Rejects any edit once the box already holds one character, input of more than one character
	 * (e.g. a paste) and any non-digit input, so each box holds at most one digit. Returning null
	 * keeps the input unchanged.
	 */
	private InputFilter pinFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (dest.length() == 1 || end - start > 1){
				return "";
			}
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};
	
	public JSAPinEntryWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
	}
	
	public JSAPinEntryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
	}
	
	/**
	 * Creates no digit boxes, because this constructor does not run initialiseAttributes.
	 */
	public JSAPinEntryWidget(Context context) {
		super(context);
	}
	
	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		// Passing null removes any background from the row itself.
		setBackgroundCompat(null);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.JSAFontTextView);
		// Index 0 of the font styleable holds an asset path; when it is null the boxes keep their
		// default typeface.
		String typeface = a.getString(0);

		a.recycle();
		
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSAPinEntryWidget);
		// Index 0 is the digit count, 4 when absent; index 1 is the mode, where 0 gives ENTRY and
		// 1 gives CREATION.
		int numberDigits = styledAttributes.getInt(0, 4);
		
		final int entryMode = styledAttributes.getInt(1, 0);
		
		switch (entryMode){
		case 0:
			mMode = PinEntryMode.ENTRY;
			break;
		case 1:
			mMode = PinEntryMode.CREATION;
			break;
		}
		
		styledAttributes.recycle();
		
		
		mNumberOfDigits = numberDigits;
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Only zero is rejected; a negative count builds no boxes, so the focus block below is
		// skipped.
		if (mNumberOfDigits == 0){
			throw new IllegalArgumentException("number of pin digits canno't be 0");
		}
		
		for (int i = 1; i <=  mNumberOfDigits; i++){
			// The pin style is the boxes' default style resource, and the widget's own XML
			// attributes are not passed on to them. Before API 21 a view made in code cannot be
			// given a style resource.
			EditText pinDigit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					? new EditText(this.getContext(), null, 0, R.style.JSAPinEntryWidgetPinStyle)
					: new EditText(this.getContext());
			pinDigit.setLayoutParams(	new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The tag gives the 1-based position: with 4 digits the boxes get 1, 2, 3 and 4.
			pinDigit.setTag(i);
			pinDigit.setMaxLines(1);
			pinDigit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			pinDigit.setEms(2);
			pinDigit.setId(findId());
			pinDigit.setFilters(new InputFilter[] { pinFilter });
			pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
			pinDigit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
			
			if (typeface != null) {
				initialiseTypeface(context, pinDigit, typeface);
			}
			
			// With only one digit this branch wins, so that single box validates the pin itself, as
			// it has no next box to move to.
			if (i == 1){
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0){
							if (mNumberOfDigits == 1){ validatePin(); }
							else{ focusNext(); }
						}
					}
				});	
			}
			else if (i ==  mNumberOfDigits){
				// Boxes 2 to n get the delete handler in onKey; box 1 does not, since it has
				// nowhere to step back to.
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
					@Override
					public void afterTextChanged(Editable s) {
						// Clearing the last box moves focus back one box, so resetPinDigits ends
						// with an explicit request for the first box.
						if (s.length() > 0){ validatePin(); }
						else{ focusPrevious(); }
					}
				});	
				pinDigit.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        boolean handled = false;
				        // Lets the keyboard's Done action on the last box check the PIN without
				        // typing another digit.
				        if (actionId == EditorInfo.IME_ACTION_DONE) {
				        	validatePin();
				            handled = true;
				        }
				        return handled;
				    }
				});
			}
			else{
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
				});	
			}
			
			mDigitEditTexts.put((Integer) pinDigit.getTag(), pinDigit);
			addView(pinDigit);
		}
		
		// Skipped in the layout editor preview, where there is no keyboard to show.
		if (mDigitEditTexts != null && mDigitEditTexts.size() > 0 && !isInEditMode()){
			EditText firstDigit = getFirstDigitEditText();
			firstDigit.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	protected void initialiseTypeface(Context context, EditText editText, String typeface) {

		try {
			if (mTypeFaceAsset == null) {
				// The typeface is loaded once, for the first box, and reused for the rest; if
				// loading throws, the box keeps its default typeface.
				mTypeFaceAsset = Typeface.createFromAsset(
						context.getAssets(), typeface);
			}
			editText.setTypeface(mTypeFaceAsset);
		} catch (Exception e) {
		}
	}
	
	public EditText getFirstDigitEditText(){
		return mDigitEditTexts.get(1);
	}
	
	@SuppressLint("NewApi")
	private void setBackgroundCompat(Drawable drawable) {
		// setBackground only exists from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackgroundDrawable(drawable);
		}
		else{
			super.setBackground(drawable);
		}
	}
	
	public int findId() {
		// Skips every id already taken by a view under this widget. For example, with id at 1 and
		// views 1 and 2 present, the loop stops at 3, returns 3 and leaves id at 4.
		View v = findViewById(id);
		while (v != null) {
			v = findViewById(++id);
		}
		return id++;
	}
	
	public void getFocus(){
		EditText firstDigit = getFirstDigitEditText();
		firstDigit.requestFocus();
	}
	
	public void forceShowKeyboard(){
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
	}
	/**
	 * Returns null for the last box, whose watcher validates the pin instead of calling focusNext.
	 */
	public View findNextFocus(View currentFocus) {
		final Integer tag = (Integer) currentFocus.getTag();
		return mDigitEditTexts.get(tag + 1);
	}
	
	public View findPreviousFocus(View currentFocus){
		Integer tag =(Integer) currentFocus.getTag();
		return mDigitEditTexts.get(tag - 1);
	}
	
	public void resetPinDigits(){
		for (EditText et : mDigitEditTexts.values()){
			et.setText("");
		}
		// Runs after every box is cleared, because the last box's watcher has already moved focus
		// away while it was being cleared.
		getFirstDigitEditText().requestFocus();
		
		forceShowKeyboard();
	}
	
	public Boolean checkPinBox(EditText et){
		Boolean valid = true;
		// A blank box gets an error message on itself, and validatePin then stops without calling
		// the listener.
		if (et.getText().length() == 0)
		{
			et.setError("Number can't be blank");
			valid = false;
		}
		return valid;
	}
	
	public void validatePin(){
	
		if (mPinListener == null){
			throw new IllegalArgumentException("a PinListener must be set");
		}
		
		String entered_pin = "";
		// Each digit is appended in the order the map returns the boxes.
		for (EditText et : mDigitEditTexts.values()){
			if (!checkPinBox(et)){ return; }
			entered_pin += et.getText().toString();
		}
	
		switch (mMode){
		case CREATION:
			// For example, with invalid codes {"0000", "1234"} and an entered "1234", the listener
			// gets onPinEntryFailed with INVALID_PIN and "1234".
			if (mInvalidPasscodes != null && Arrays.asList(mInvalidPasscodes).contains(entered_pin)){
				mPinListener.onPinEntryFailed(PinFailureType.INVALID_PIN, entered_pin);
			}
			else {
				mPinListener.onPinEntrySucceeded(entered_pin);
			}
			break;
		case ENTRY:
			// In ENTRY mode the listener alone decides whether the PIN is right; the widget only
			// forwards its answer.
			boolean validated = mPinListener.validatePin(entered_pin);
			if (validated){
				mPinListener.onPinEntrySucceeded(entered_pin);
			} else {
				mPinListener.onPinEntryFailed(PinFailureType.VALIDATION_FAILURE, entered_pin);
			}
			break;
		}
	
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent evt) {
		// Acts only on key-down, so a single delete press steps back once rather than again on
		// key-up.
		if ( (keyCode == KeyEvent.KEYCODE_DEL)){
			if (evt.getAction() == KeyEvent.ACTION_DOWN){
				EditText et = (EditText) v;
				if (et.getText().length() == 0){
					View nextFocusView = findPreviousFocus(v);
					v.clearFocus();
					// Returning true consumes the key so the previous box does not also receive
					// the delete.
					nextFocusView.requestFocus();
					((EditText)nextFocusView).setText("");
					return true;
				}
			}
		}
		return false;
	}
}
