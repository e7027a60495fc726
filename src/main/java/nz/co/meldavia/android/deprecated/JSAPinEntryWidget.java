package nz.co.meldavia.android.deprecated;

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
public class JSAPinEntryWidget extends LinearLayout implements android.view.View.OnKeyListener {

	// Resource id to track for next field
	static int id = 1;
	private String[] mInvalidPasscodes;
	private Typeface mTypeFaceAsset;
	private PinEntryMode mMode;

	// List of pin text boxes
	private Map<Integer, EditText> mDigitEditTexts = new HashMap<Integer, EditText>();
	// number of pin digits
	private int mNumberOfDigits = 4;

	public enum PinEntryMode {
		ENTRY, CREATION, CONFIRM
	}

	/**
	 * This constructor skips initialiseAttributes, so no digit fields are created and mMode stays
	 * null.
	 */
	public JSAPinEntryWidget(Context context) {
		super(context);
	}

	public JSAPinEntryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
	}

	public JSAPinEntryWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
	}

	private PinListener mPinListener;

	public void setPinListener(PinListener listener) {
		this.mPinListener = listener;
	}

	public interface PinListener {
		void onPinCreated(String pin);

		boolean validatePin(String pin);

		void onPinConfirmed(String pin);

		void onPinConfirmFailed();

		void onPinEntryFinished(String pin);

		void onInvalidPin(String pin);

	}

	public void setPinEntryMode(PinEntryMode mode) {
		this.mMode = mode;
	}

	public void setInvalidPins() {

	}

	public void setInvalidPasscodes(String[] passcodes) {
		mInvalidPasscodes = passcodes;
	}

	public void setInvalidPasscodes(List<String> passcodes) {
		mInvalidPasscodes = passcodes.toArray(new String[passcodes.size()]);
	}

	/**
	 * Restricts the input key to Digits only
	 */
	private InputFilter pinFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// If only one text displayed than don't accept anymore
			if (dest.length() == 1 || end - start > 1) {
				// Each field holds at most one character; further input, or input of several
				// characters at once, is dropped.
				return "";
			}

			// Accept only digit
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			// Null accepts the source unchanged.
			return null;
		}

	};

	protected void initialiseAttributes(Context context, AttributeSet attrs) {

		setBackgroundCompat(null);

		// Getting attributes from xml
		TypedArray arguments = context.obtainStyledAttributes(attrs,
				R.styleable.JSAFontTextView);
		// Index 0 of the JSAFontTextView styleable is read as an asset path for the typeface.
		String typeface = arguments.getString(0);
		arguments.recycle();

		arguments = context.obtainStyledAttributes(attrs,
				R.styleable.JSAPinEntryWidget);
		int numberDigits = arguments
				.getInt(0, 4); // default
								// 4
		int entryMode = arguments.getInt(1, 0);
		// An unknown value leaves mMode unset, and validatePin then fails on the switch.
		switch (entryMode) {
		case 0:
			this.mMode = PinEntryMode.ENTRY;
			break;
		case 1:
			this.mMode = PinEntryMode.CREATION;
			break;
		case 2:
			this.mMode = PinEntryMode.CONFIRM;
			break;
		}
		arguments.recycle();

		// Setting pinDigit count
		this.mNumberOfDigits = numberDigits;

		setOrientation(LinearLayout.HORIZONTAL);

		// A negative count passes this check but builds no fields.
		if (this.mNumberOfDigits == 0) {
			throw new IllegalArgumentException(
					"number of pin digits canno't be 0");
		}

		for (int i = 1; i <= this.mNumberOfDigits; i++) {

			// The pin style is the fields' default style resource, and the widget's own XML
			// attributes are not passed on to them. Before API 21 a view made in code cannot be
			// given a style resource.
			EditText pinDigit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					? new EditText(getContext(), null, 0, R.style.JSAPinEntryWidgetPinStyle)
					: new EditText(getContext());
			pinDigit.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Tags run from 1 to mNumberOfDigits and are the keys of mDigitEditTexts, so tag+1 and
			// tag-1 find the neighbouring fields.
			pinDigit.setTag(i);
			pinDigit.setMaxLines(1);
			pinDigit.setGravity(Gravity.CENTER);
			pinDigit.setEms(2); // constant value for the width of a pin digit
			pinDigit.setId(findId());
			pinDigit.setFilters(new InputFilter[] { this.pinFilter });
			pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			if (typeface != null) {
				if (this.mTypeFaceAsset == null) {
					this.mTypeFaceAsset = Typeface.createFromAsset(
							context.getAssets(), typeface);
				}
				pinDigit.setTypeface(this.mTypeFaceAsset);
			}

			// First pinDigit
			if (i == 1) {

				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							// A single field has no next field, so it validates the pin itself.
							if (mNumberOfDigits == 1) {
								validatePin();
							} else {
								focusNext();
							}
						}
					}
				});
			}
			// last pinDigit
			else if (i == this.mNumberOfDigits) {

				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							validatePin();
						} else {
							focusPrevious();
						}
					}
				});

				// To catch event from 'done' key at DigitPin keypad
				pinDigit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							validatePin();

							handled = true;
						}
						return handled;
					}
				});
			}
			// middle pinDigit
			else {

				// The key listener handles backspace in an empty field; the default watcher moves
				// focus forward after a digit is typed.
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
				});
			}

			// Adding Edittext into Map
			this.mDigitEditTexts.put((Integer) pinDigit
					.getTag(), pinDigit);
			// Adding DigitPin into Layout
			addView(pinDigit);
		}

		if (this.mDigitEditTexts != null) { // While launching activity open default soft
											// keyword
			if (this.mDigitEditTexts.size() > 0 && !this.isInEditMode()) {
				EditText firstDigit = getFirstDigitEditText(); // Find first
																			// digit of pin
				firstDigit.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	
	public EditText getFirstDigitEditText(){
		// Null until initialiseAttributes has run.
		return this.mDigitEditTexts.get(1);
	}

	/*
	 * Background compatible
	 */
	@SuppressLint("NewApi")
	private void setBackgroundCompat(Drawable drawable) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackgroundDrawable(drawable);
		} else {
			super.setBackground(drawable);
		}
	}

	/*
	 * Used to get the next view id not already used in this layout
	 */
	public int findId() {
		View v = findViewById(id);
		while (v != null) {
			// Pre-increment skips each id already in use, for example ids 1 and 2 taken gives 3.
			v = findViewById(++id);
		}
		// Returns the free id and moves past it for the next caller.
		return id++;
	}

	private class CustomTextWatcher implements TextWatcher {

		protected EditText mEditText;

		public CustomTextWatcher(EditText e) {
			mEditText = e;
		}

		public void focusPrevious() {
			View nextFocusView = findPreviousFocus(mEditText);
			mEditText.clearFocus();
			// Null on the first or last field, which throws here.
			nextFocusView.requestFocus();
		}

		public void focusNext() {
			View nextFocusView = findNextFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				focusNext();
			}
		}
	}

	public void getFocus() {
		getFirstDigitEditText().requestFocus();
	}

	public void forceShowKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
	}

	/*
	 * Used to focus next edit text
	 */
	public View findNextFocus(View view) {
		Integer tag = (Integer) view.getTag();
		return this.mDigitEditTexts.get(tag + 1);
	}

	/*
	 * Used to focus previous edit text
	 */
	public View findPreviousFocus(View view) {
		Integer tag = (Integer) view.getTag();
		return this.mDigitEditTexts.get(tag - 1);
	}

	/*
	 * Used to reset all digits
	 */
	public void resetPinDigits() {
		for (EditText et : this.mDigitEditTexts.values()) {
			et.setText("");
		}
		getFirstDigitEditText().requestFocus();
		forceShowKeyboard();
	}

	/*
	 * Used to check pin box is not blank
	 */
	public Boolean checkPinBox(EditText et) {
		Boolean value;
		if (et.getText().length() != 0) {
			value = true;
		} else {
			et.setError("Number can't be blank");
			value = false;
		}
		return value;
	}

	/*
	 * Used to check pin is entered or not
	 */
	public void validatePin() {
		if (this.mPinListener == null) {
			throw new IllegalArgumentException(
					"a PinListener must be set");
		}

		String entered_pin = "";

		// HashMap iteration order is not guaranteed to follow the tags, so the digits may not join
		// in display order.
		for (EditText et : this.mDigitEditTexts.values()) {
			// Validating
			if (checkPinBox(et) == false){
				// Stops at the first blank field, marks it with an error, and notifies no
				// listener.
				return;
			}
			entered_pin += et.getText().toString();
		}

		// Checking validity of pin
		switch (this.mMode) {
		case ENTRY:
			if (this.mPinListener.validatePin(entered_pin)) {
				// Pin validation succeed
				this.mPinListener.onPinEntryFinished(entered_pin);
			} else {
				// pin validation fail
				this.mPinListener.onPinConfirmFailed();
			}
			break;
		case CONFIRM:
			if (this.mPinListener.validatePin(entered_pin)) {
				// Pin confirmed
				this.mPinListener.onPinConfirmed(entered_pin);
			} else {
				// pin confirmation failed
				this.mPinListener.onPinConfirmFailed();
			}
			break;
		case CREATION:
			// Invalid passcodes only apply in CREATION mode.
			if (this.mInvalidPasscodes != null && Arrays.asList(mInvalidPasscodes).contains(entered_pin)) {
				//pin is on invalid passcodes list
				this.mPinListener.onInvalidPin(entered_pin);
			}else{
				this.mPinListener.onPinCreated(entered_pin);
			}
			break;
		}
	}

	/*
	 * On pressing backspace in a blank digit edit text, focuses and clears
	 * the previous digit edit text
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Boolean value = false;

		// this is for backspace
		if (keyCode == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Only an empty field steps back; backspace in a non-empty field is left to the
			// default handling.
			if (((EditText) v).getText().length() == 0) {
				View nextFocusView = findPreviousFocus(v);

				v.clearFocus();
				nextFocusView.requestFocus();
				((EditText) nextFocusView).setText("");
				value = true;
			}
		}
		return value;
	}
}
