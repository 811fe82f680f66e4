/*
 * Extends the platform list preference so that both its row and its choice dialog show a drawable
 * for each value, looked up at runtime by the name prefix + "_" + lowercased value. The dialog
 * drops the standard buttons and shows a ListView fed by the inner adapter. Tapping a row commits
 * the value through the change listener and closes the dialog at once, and onDialogClosed is left
 * empty. Layouts are chosen by SDK level, with separate ones for API 10 and below, and XML
 * attributes or setters can replace them before the views are created. The adapter highlights the
 * row for the current value and restores other rows to the text colors kept in defaultTextColor.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class ListPreferenceWithIcon extends ListPreference implements AdapterView.OnItemClickListener {
	
	/**
	 * Drawable name prefix. The constructors replace this empty value with the prefix attribute
	 * or, failing that, the key as read at construction; only setPrefix changes it later.
	 */
	private String iconPrefix = "";
	private int widgetLayoutResId = R.layout.listpreferencewithicon_widget;
	private int widgetLayout23ResId = R.layout.listpreferencewithicon_widget_23;
	private int listItemLayoutResId = R.layout.listpreferencewithicon_listitem;
	private int listItemLayout23ResId = R.layout.listpreferencewithicon_listitem_23;
	private int listItemHighlightDrawableResId = R.drawable.listpreferencewithicon_listitem_highlight;
	/**
	 * Opaque black in ARGB, used for the text of the highlighted row.
	 */
	private int listItemHighlightTextColor = 0xFF000000;
	
	// Constructors
	
	public ListPreferenceWithIcon(Context context) {
		this(context, null);
	}
	
	public ListPreferenceWithIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Each resource attribute falls back to the same default the field already holds, so
			// XML that sets none behaves like the no-attribute path except for the prefix.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceWithIcon, 0, 0);
			this.iconPrefix = a.getString(R.styleable.ListPreferenceWithIcon_prefix);
			if (this.iconPrefix == null) {
				// getKey is read after super has applied the XML attributes; a key set later does
				// not update the prefix.
				this.iconPrefix = getKey();
			}
			this.widgetLayoutResId = a.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout, R.layout.listpreferencewithicon_widget);
			this.widgetLayout23ResId = a.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout23, R.layout.listpreferencewithicon_widget_23);
			this.listItemLayoutResId = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout, R.layout.listpreferencewithicon_listitem);
			this.listItemLayout23ResId = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout23, R.layout.listpreferencewithicon_listitem_23);
			this.listItemHighlightDrawableResId = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemhighlightdrawable, R.drawable.listpreferencewithicon_listitem_highlight);
			this.listItemHighlightTextColor = a.getColor(R.styleable.ListPreferenceWithIcon_listitemhighlighttextcolor, 0xFF000000);
			a.recycle();
		} else {
			this.iconPrefix = getKey();
		}
	}
	
	// Setup

	public void setPrefix(String value) {
		this.iconPrefix = value;
	}

	public String getPrefix() {
		return this.iconPrefix;
	}

	public void setWidgetLayoutResID(int value) {
		this.widgetLayoutResId = value;
	}

	public int getWidgetLayoutResID() {
		return this.widgetLayoutResId;
	}

	public void setWidgetLayout23ResID(int value) {
		this.widgetLayout23ResId = value;
	}

	public int getWidgetLayout23ResID() {
		return this.widgetLayout23ResId;
	}

	public void setListItemLayoutResID(int value) {
		this.listItemLayoutResId = value;
	}

	public int getListItemLayoutResID() {
		return this.listItemLayoutResId;
	}

	public void setListItemLayout23ResID(int value) {
		this.listItemLayout23ResId = value;
	}

	public int getListItemLayout23ResID() {
		return this.listItemLayout23ResId;
	}

	public void setListItemHighlightDrawableResID(int value) {
		this.listItemHighlightDrawableResId = value;
	}

	public int getListItemHighlightDrawableResID() {
		return this.listItemHighlightDrawableResId;
	}

	public void setListItemHighlightTextColor(int value) {
		this.listItemHighlightTextColor = value;
	}

	public int getListItemHighlightTextColor() {
		return this.listItemHighlightTextColor;
	}
	
	// Overrides
	
	@Override
	public void setValue(String value) {
		// changed must be computed before super.setValue overwrites the stored value;
		// notifyChanged then rebinds the row so onBindView redraws the icon for the new value.
		boolean changed = !TextUtils.equals(getValue(), value);
		super.setValue(value);
		if (changed) {
			notifyChanged();
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Runs before super inflates, because the widget layout resource must be set when the row
		// view is built; API 10 and below use the separate layout.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			setWidgetLayoutResource(this.widgetLayout23ResId);
		} else {
			setWidgetLayoutResource(this.widgetLayoutResId);
		}
		return super.onCreateView(parent);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The icon view is found by resource name in the app package rather than by a compile-time
		// id, so any chosen widget layout only needs a view with that id name; updateIcon ignores
		// a null view.
		int resID = getContext().getResources().getIdentifier("listpreference_icon", "id", getContext().getPackageName());
		ImageView iconView = (ImageView) view.findViewById(resID);
		updateIcon(getValue(), iconView);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		ListView listView = createListView();
		
		// Removing every button leaves row taps as the only way to choose, and setView supplies
		// the list in place of the base class's own.
		builder.setPositiveButton(null, null);
		builder.setNeutralButton(null, null);
		builder.setNegativeButton(null, null);
		listView.setAdapter(createListAdapter());
		listView.setOnItemClickListener(this);
		
		builder.setView(listView);	
	}
	
	/**
	 * Left empty because onItemClick has already stored and reported the value before the dialog
	 * closes.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		/* INTENTIONALLY BLANK */
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the entry value, not the displayed text. The change listener can veto
		// the new value, but the dialog is dismissed either way; picking the current value skips
		// the listener.
		String value = (String) ((Adapter) parent.getAdapter()).getItem(position);
		if (!TextUtils.equals(value, getValue())) {
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	// Helper Function
	
	private void updateIcon(String value, ImageView iconView) {
		// Example: prefix "theme" and value "Dark" give the drawable name "theme_dark", lowercased
		// with Locale.ENGLISH whatever the device locale; getIdentifier yields 0 when no drawable
		// has that name. A null or empty value leaves the image view as it was.
		if (!TextUtils.isEmpty(value) && iconView != null) {
			String fileName = this.iconPrefix + "_" + value.toLowerCase(Locale.ENGLISH);
			int resID = getContext().getResources().getIdentifier(fileName, "drawable", getContext().getPackageName());
			iconView.setImageResource(resID);
		}
	}
	
	// Override Function
	
	protected ListView createListView() {
		// Subclasses may override this and createListAdapter; onPrepareDialogBuilder calls both
		// each time the dialog is built, so every dialog gets a fresh list and adapter.
		ListView listView = new ListView(getContext());
		listView.setTextFilterEnabled(false);
		return listView;
	}
	
	protected ListAdapterWithIcons createListAdapter() {
		return new ListAdapterWithIcons();
	}
	
	// Inner Classes
	
	protected class ListAdapterWithIcons extends BaseAdapter {
		
		/**
		 * The enclosing preference, whose entries, values, layouts and colors the adapter reads
		 * and whose defaultTextColor it writes.
		 */
		private ListPreferenceWithIcon preference;
		
		protected ListAdapterWithIcons() {
			super();
			this.preference = ListPreferenceWithIcon.this;
		}

		@Override
		public int getCount() {
			// The row count comes from the entries while getItem indexes the entry values, so both
			// arrays must be non-null and of equal length.
			return this.preference.getEntries().length;
		}

		@Override
		public Object getItem(int position) {
			return this.preference.getEntryValues()[position];
		}
		
		public Object getItemDisplayValue(int position) {
			return this.preference.getEntries()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// On a fresh inflation the text colors are captured before any highlight color is set,
			// so they are the layout's own; the field is shared by all rows and restores every
			// unselected row.
			ViewGroup view;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.preference.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					view = (ViewGroup) inflater.inflate(this.preference.listItemLayout23ResId, null);
				} else {
					view = (ViewGroup) inflater.inflate(this.preference.listItemLayoutResId, null);
				}
				int resID = this.preference.getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", this.preference.getContext().getPackageName());
				TextView viewText = (TextView) view.findViewById(resID);
				this.preference.defaultTextColor = viewText.getTextColors();
			} else {
				view = (ViewGroup) convertView;
			}
			
			// Looked up again because a recycled convertView skips the branch above.
			int resID = this.preference.getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", this.preference.getContext().getPackageName());
			TextView viewText = (TextView) view.findViewById(resID);
			
			String value = (String) getItem(position);
			String displayValue = (String) getItemDisplayValue(position);
			if (TextUtils.equals(value, this.preference.getValue())) {
				// setBackgroundDrawable serves up to API 15 and setBackground from API 16 on,
				// which the NewApi suppression permits.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					view.setBackgroundDrawable(this.preference.getContext().getResources().getDrawable(this.preference.listItemHighlightDrawableResId));
				} else {
					view.setBackground(this.preference.getContext().getResources().getDrawable(this.preference.listItemHighlightDrawableResId));
				}
				viewText.setTextColor(this.preference.listItemHighlightTextColor);
			} else {
				// Clearing the background and text color matters for recycled views, which may
				// still carry the highlight from a row that showed the selected value.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					view.setBackgroundDrawable(null);
				} else {
					view.setBackground(null);
				}
				viewText.setTextColor(this.preference.defaultTextColor);
			}
			viewText.setText(displayValue);
			
			resID = this.preference.getContext().getResources().getIdentifier("listpreferencewithicon_listitem_icon", "id", this.preference.getContext().getPackageName());
			ImageView iconView = (ImageView) view.findViewById(resID);
			// Applies the same icon naming rule as the preference row to this row's value.
			this.preference.updateIcon(value, iconView);
			
			return view;
		}
		
	}
	
	// Variables
	
	private ColorStateList defaultTextColor;
	
}
