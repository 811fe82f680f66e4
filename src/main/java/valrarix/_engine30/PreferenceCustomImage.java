package valrarix._engine30;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/*
 * Custom Image Editor Preference
 * 
 * This is a custom image editor preference that uses Android's standard image chooser.
 * Its purpose is for someone to be able to choose an image and then perform various cropping and editing
 * operations on it before it is used by an application.
 */

public class PreferenceCustomImage extends Preference implements DialogInterface.OnDismissListener, PreferenceManager.OnActivityResultListener {
	
	/**
	 * While an editor dialog is open this stays non-null and onClick will not launch another
	 * chooser. The editor's dismiss handler sets it back to null.
	 */
	protected DialogImageEditor dialogImageEditor = null;
	protected ProgressDialog loadingDialog = null;
	/**
	 * The same code starts the chooser and matches its result. It stays 0 until
	 * onRegisterActivityResultListener sets it.
	 */
	protected int requestCode = 0;
	
	// Current value (from persist)
    protected String currentValue = "";
    
    // Manual fields
    protected int editorDialogTheme = 0;
    protected boolean editorDialogHideWindowTitle = false;
    protected String editorDialogTitle = "";
    protected String imageChooserTitle = "";
    protected String imageChooserToolTip = "";
    /**
     * Any value not greater than zero, including negatives and NaN, skips the editor.
     */
    protected float aspectRatio = 0.0f;				// 0.0f disables the image editor
    protected float minScale = 0.25f;
    protected Drawable overlayImage = null;
    protected final static String ALT_TAG = "_cstalt";	// Alternate key suffix for a newly chosen image
    protected int dialogLayoutResID = 0;				// In case you want a custom layout
    protected View dialogLayoutView = null;				// ^^^
    
    /**
     * A copy that is run later. saveImage runs it only after the old cached images have been
     * deleted.
     */
    protected interface DoCopyOperation {
    	public void doCopyOperation();
    }
    
    /**
     * While this is null, clicking the preference does nothing.
     */
    protected ActivityStarter activityStarter = null;
    public void setActivityStarter(ActivityStarter activityStarter) { this.activityStarter = activityStarter; }
    public interface ActivityStarter {
    	public void startActivityForResult(Intent intent, int requestCode);
    }
    
	public PreferenceCustomImage(Context context, AttributeSet attribSet) 
	{
		super(context, attribSet);
		
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		
		// Get attributes from XML
		if (attribSet != null)
		{
			TypedArray a = context.obtainStyledAttributes(attribSet, R.styleable.preferenceCustomImage, 0, 0);
	        
			aspectRatio = a.getFloat(R.styleable.preferenceCustomImage_aspectRatio, 0.0f);
			minScale = a.getFloat(R.styleable.preferenceCustomImage_minScale, 0.25f);
			overlayImage = a.getDrawable(R.styleable.preferenceCustomImage_overlayImage);
	        // Attributes left out of the XML fall back to resources looked up by name in the app's
	        // own package.
	        if (overlayImage == null)
	        	overlayImage = res.getDrawable(res.getIdentifier("crop_frame", "drawable", packageName));
			editorDialogTheme = a.getResourceId(R.styleable.preferenceCustomImage_editorDialogTheme, 0);
			editorDialogHideWindowTitle = a.getBoolean(R.styleable.preferenceCustomImage_editorDialogHideWindowTitle, false);
			editorDialogTitle = a.getString(R.styleable.preferenceCustomImage_editorDialogTitle);
			if (TextUtils.isEmpty(editorDialogTitle))
				editorDialogTitle = res.getString(res.getIdentifier("dialog_image_editor_title", "string", packageName));
			imageChooserTitle = a.getString(R.styleable.preferenceCustomImage_imageChooserTitle);
			if (TextUtils.isEmpty(imageChooserTitle))
				imageChooserTitle = res.getString(res.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));
			imageChooserToolTip = a.getString(R.styleable.preferenceCustomImage_imageChooserToolTip);
	        
	        a.recycle();
		}
		//Default values
		else
		{
	        overlayImage = res.getDrawable(res.getIdentifier("crop_frame", "drawable", packageName));
			editorDialogTitle = res.getString(res.getIdentifier("dialog_image_editor_title", "string", packageName));
			imageChooserTitle = res.getString(res.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));
		}
	}

	public PreferenceCustomImage(Context context) {
		this(context, null);
	}
	
	// Setters / Getters
	public void setValue(String value) { 
        currentValue = value; 
    }
	public String getValue() { return currentValue; }
	
	public void setAspectRatio(float aspectRatio) { this.aspectRatio = aspectRatio; }
	public float getAspectRatio() { return aspectRatio; }
	
	public void setMinScale(float minScale) { this.minScale = minScale; }
	public float getMinScale() { return minScale; }
	
	public void setOverlayImage(Drawable overlayImage) { this.overlayImage = overlayImage; }
	public void setOverlayImage(int resID) { setOverlayImage(getContext().getResources().getDrawable(resID)); }
	public Drawable getOverlayImage() { return overlayImage; }
	
	public void setEditorDialogTheme(int editorDialogTheme) { this.editorDialogTheme = editorDialogTheme; }
	public int getEditorDialogTheme() { return editorDialogTheme; }
	
	public void setEditorDialogHideWindowTitle(boolean editorDialogHideWindowTitle) { this.editorDialogHideWindowTitle = editorDialogHideWindowTitle; }
	public boolean getEditorDialogHideWindowTitle() { return editorDialogHideWindowTitle; }
	
	public void setEditorDialogLayout(View layout) { this.dialogLayoutView = layout; }
	public void setEditorDialogLayout(int resID) { this.dialogLayoutResID = resID; }
	
	public void setEditorDialogTitle(String editorDialogTitle) { this.editorDialogTitle = editorDialogTitle; }
	public void setEditorDialogTitle(int resID) { setEditorDialogTitle(getContext().getResources().getString(resID)); }
	public String getEditorDialogTitle() { return editorDialogTitle; }
	
	public void setImageChooserTitle(String imageChooserTitle) { this.imageChooserTitle = imageChooserTitle; }
	public void setImageChooserTitle(int resID) { setImageChooserTitle(getContext().getResources().getString(resID)); }
	public String getImageChooserTitle() { return imageChooserTitle; }
	
	public void setImageChooserToolTip(String imageChooserToolTip) { this.imageChooserToolTip = imageChooserToolTip; }
	public void setImageChooserToolTip(int resID) { setImageChooserToolTip(getContext().getResources().getString(resID)); }
	public String getImageChooserToolTip() { return imageChooserToolTip; }
	
	
	
	/**
	 * Launch the custom image chooser that will bring up the system's standard image chooser.
	 * You can optionally call this method if you don't want the end user to click on this preference to
	 * trigger this.
	 */
	public void launchCustomImageChooser()
	{
		onClick();
	}
	
    /**
     * Returns true only when the code matches and the result is RESULT_OK. It returns true even if
     * processing the image then fails. A cancelled chooser leaves the value unchanged.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	boolean valueChanged = false;
    	
    	if (requestCode == this.requestCode)
    	{
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	    		valueChanged = true;
	    		processImageResult(data);
	    	}
    	}
        return valueChanged;
    }
	
	
	/**
	 * Used to track when the loading dialog was dismissed.
	 */
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
    	// If the dialog dismiss is called first, clear the field
    	if (dialog == loadingDialog)
    	{
    		// The worker thread's finally block checks this field, so it will not dismiss a dialog
    		// that is already gone.
    		loadingDialog = null;
    	}
    }
	
	
	/**
	 * With no XML default, the default is the key itself, so the first value never contains
	 * ALT_TAG.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		String result = array.getString(index);
		return result != null ? result : getKey();
	}
	
	/**
	 * When not restoring, the default is written to storage straight away, not just held in
	 * memory.
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		final String value = getValue();
		setValue(restore ? getPersistedString(value) : (String) defaultValue);
        if (!restore)
            persistString((String) defaultValue);
	}
	
    @Override
    protected void onClick() 
    {
    	// The chooser opens only when no editor is showing and an activity starter has been set.
    	if (dialogImageEditor == null && activityStarter != null)
    	{    		
		    // Select Image from file system
			Intent chooseImageIntent = new Intent();
			chooseImageIntent.setType("image/*");
			chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
			activityStarter.startActivityForResult(Intent.createChooser(chooseImageIntent, imageChooserTitle), requestCode);
			
			if (!TextUtils.isEmpty(imageChooserToolTip))
			{
				Toast toast = Toast.makeText(getContext(), imageChooserToolTip, Toast.LENGTH_LONG);
				// Centred, nudged by half the default X offset, and 200 pixels down.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset()/2, 200);
				toast.show();
			}
    	}
    }
    
    /**
     * Sets the request code used when starting the image chooser and matching its result.
     */
    public void onRegisterActivityResultListener(int requestCode) {
        this.requestCode = requestCode;
    }
    
	/**
	 * Process the Android's standard image chooser image result
	 * @param resultIntent The intent returned from Android's image chooser
	 */
	protected void processImageResult(Intent resultIntent)
	{
		final Context context = getContext();
		final Resources res = context.getResources();
		final String packageName = context.getPackageName();
		
        // Grab image URI
		try 
		{
			final String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
			final Uri uri = resultIntent.getData();
			SysLog.writeD("Trying to open URI [" + uri.toString() + "]");
			
			boolean isDocumentsContract = false;
			// Hosts containing "android", "apps" and "docs" are treated as documents providers.
			// They skip the cursor query and are loaded on a worker thread.
			if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT))
			{
				String host = uri.getHost();
				if (host != null && host.contains("android") && host.contains("apps") && host.contains("docs"))
				{
					isDocumentsContract = true;
				}
			}
			
			String filePath = "";
			boolean isPicasaURI = false;
			
			// If this is a new Documents Contract based URI, process it differently.
			if (!isDocumentsContract)
			{			
				// The query can return null. That case is handled below as a remote image.
				Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
				
				// If the cursor isn't null, we're dealing with a local file or ContentProvider URI
				if (cursor != null)
				{
					try
					{
						// If the DATA column is missing, this throws and the outer catch leaves the
						// value unchanged.
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String host = uri.getHost();
						
						// Special condition for API 17 and lower
						if (Build.VERSION.SDK_INT <= 17)
						{
							if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT) && host.contains("gallery3d") && host.contains("android"))
							{
								filePath = "";
								
								// Do a nested check to see if this is a valid google content item
								int displayColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
								if (displayColumnIndex != -1)
								{
									isPicasaURI = true;
								}
							}
							else
							{
								filePath = cursor.getString(columnIndex);
							}
						}
						else if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT))
						{
							filePath = "";
							
							int displayColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
							if (displayColumnIndex != -1)
							{
								isPicasaURI = true;
							}
						}
						else
						{
							filePath = cursor.getString(columnIndex);
						}
					}
					finally
					{
						cursor.close();
					}
				}
				// Otherwise, assume this is a Picasa result
				else if (uri != null && uri.toString().length() > 0)
				{
					isPicasaURI = true;
					filePath = "";
				}
			} // ! if isDocumentsContract
			// If there is no path and no asynchronous load, for example because the DATA column
			// was null, nothing is saved.
			if (!TextUtils.isEmpty(filePath) || isPicasaURI || isDocumentsContract)
			{	
				// Change key if entering a new image.
				String key = null;
				// The new image always goes under the other of two keys, so the stored value
				// changes and the old cache file is never overwritten. For example, with key "bg"
				// and value "bg" the new key is "bg_cstalt". With value "bg_cstalt" it is "bg".
				if (!getValue().contains(ALT_TAG))
					key = getKey() + ALT_TAG;
				else
					key = getKey();
				
				// If this is the Picasa path we need to call the asynchronous method
				if (isPicasaURI || isDocumentsContract)
				{					
					// Save or show the dialog
					if (loadingDialog != null)
						loadingDialog.dismiss();
					loadingDialog = new ProgressDialog(context);
					loadingDialog.setOnDismissListener(this);
					loadingDialog.setCancelable(false);
					loadingDialog.setMessage(res.getString(res.getIdentifier("loading_dialog_message", "string", packageName)));
					loadingDialog.setProgress(0);
					loadingDialog.show();
					// Copied into final locals so the anonymous Runnable can capture them.
					final String Key = key;
					final boolean IsDocumentsContract = isDocumentsContract;
					new Thread(new Runnable() 
					{
							final Context context = PreferenceCustomImage.this.getContext();
							final String key = Key;
							final boolean isDocumentsContract = IsDocumentsContract;
							
							public final void run() 
							{
								Bitmap bitmap = null;
								
								try
								{
									if (isDocumentsContract)
									{
										// Get the image
										if (aspectRatio > 0.0f) // If image editor is on
										{
											try
											{
												// If loading fails, bitmap stays null and
												// showImageEditor does nothing, so no image is
												// saved.
												bitmap = TextureManager.getSizedArbitraryBitmapFromContentResolver(context, uri);
											}
											catch (Exception e) {}
											
											// This runs on the worker thread. showImageEditor
											// moves the dialog onto the UI thread.
											showImageEditor(key, bitmap);
										}
										// Image editor is off, automatically save the image
										else
										{
											// Here saveImage runs on the worker thread, including
											// the change listener and persisting the value.
											saveImage(key, new DoCopyOperation() {
												public final void doCopyOperation() {
													TextureManager.copyImageFromContentResolverToCache(context, uri, key);
												}
											});
										}
									}
									else
									{
										String host = uri.getHost();
										
										// API 17 and lower only treat gallery3d content URIs as content; later versions treat every content URI that way
										boolean isContentURI = Build.VERSION.SDK_INT <= 17
												? TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT) && host.contains("gallery3d") && host.contains("android")
												: TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT);
										
										if (isContentURI)
										{
											// Get the image
											if (aspectRatio > 0.0f) // If image editor is on
											{
												try
												{
													bitmap = TextureManager.getSizedArbitraryBitmapFromContent(context, uri);
												}
												catch (Exception e) {}
												
												showImageEditor(key, bitmap);
											}
											// Image editor is off, automatically save the image
											else
											{
												saveImage(key, new DoCopyOperation() {
													public final void doCopyOperation() {
														TextureManager.copyImageContentToCache(context, uri, key);
													}
												});
											}
										}
										
										else
										{
											// Get the image
											if (aspectRatio > 0.0f) // If image editor is on
											{
												try
												{
													bitmap = TextureManager.getSizedArbitraryBitmapFromUri(uri);
												}
												catch (Exception e) {}
												
												showImageEditor(key, bitmap);
											}
											// Image editor is off, automatically save the image
											else
											{
												saveImage(key, new DoCopyOperation() {
													public final void doCopyOperation() {
														TextureManager.copyImageUriToCache(context, uri, key);
													}
												});
											}
										}
									}
								}
								catch (Exception e)
								{
									SysLog.writeD("ERROR: Problem getting Picasa image result!");
									e.printStackTrace();
								}
								finally
								{
									// The loading dialog is dismissed whether loading succeeded or
									// failed. The field may already be null if onDismiss ran
									// first.
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								}
							}
					}).start();
					// The worker thread finishes the job, so nothing else happens on this thread.
					return;
				}
				
				// Save as normal
				else
				{
					// Save directly if no aspect ratio is set
					if (!(aspectRatio > 0.0f))
					{
						final String FilePath = filePath;
						final String Key = key;
						saveImage(key, new DoCopyOperation() {
							public final void doCopyOperation() {
								TextureManager.copyImageToCache(context, FilePath, Key);
							}
						});
						return;
					}
					else
					{
						// Normal image editor method
						// Get sized bitmap for editing
						Bitmap bitmap = null;
						
						try
						{
							// If decoding fails, bitmap stays null and the editor is not shown.
							bitmap = TextureManager.getSizedArbitraryBitmap(filePath);
						}
						catch (Exception e) 
						{
							
						}
						
						// Show editor
						showImageEditor(key, bitmap);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure, including a null result intent, is only logged. The stored value is
			// left as it was.
			SysLog.writeD("ERROR: Problem getting image result!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the previously cached images, runs the copy operation and notifies the change listener.
	 * @param key The key to store the new image under
	 * @param doCopyOperation The operation that copies the image into the cache
	 */
	protected void saveImage(final String key, final DoCopyOperation doCopyOperation)
	{
		// Both cache slots are deleted whichever key is new, so only the image copied below
		// remains cached.
		Context context = getContext();
		
    	// Delete preference image
		TextureManager.deleteCachedImage(context, getKey());
		TextureManager.deleteCachedImage(context, getKey() + ALT_TAG);
		
    	// Save the image to cache (key is the temp key)
    	if (doCopyOperation != null)
    		doCopyOperation.doCopyOperation();
    	
        // The value is set and persisted only if the change listener accepts the new key.
        if (callChangeListener(key)) 
        {
            setValue(key);
            if (shouldPersist())
                persistString(key);
        }
	}
	
	/**
	 * Display the image cropping dialog
	 * @param filename The key to store the edited image under
	 * @param bitmap The image to edit
	 */
	private void showImageEditor(final String filename, final Bitmap bitmap)
    {
    	// A null bitmap means no editor and no save.
    	if (bitmap != null)
	    {
	    	// The preference's context must be an Activity, or this cast throws.
	    	final Activity activity = (Activity) getContext();
	    	// This may be called from a worker thread, so the dialog is built on the UI thread.
	    	activity.runOnUiThread(new Runnable()
	    	{
	        	public final void run()
	        	{
	        		// Dispose of preexisting image editor
	        		if (dialogImageEditor != null)
	        			dialogImageEditor.dismiss();

	        		// Custom view
	        		if (dialogLayoutView != null)
	        		{
	        			// A layout view takes precedence over a layout resource ID.
	        			dialogImageEditor = new DialogImageEditor(activity, dialogLayoutView, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
	        		}
	        		// Custom view by res id
	        		else
	        		{
	        	    	int layoutID = dialogLayoutResID;
	        	    	// A resource ID of zero or less falls back to the "dialog_image_editor"
	        	    	// layout, looked up by name.
	        	    	if (layoutID <= 0) // Use default
	        	    	{
	        	    		Resources res = PreferenceCustomImage.this.getContext().getResources();
	        	    		int layoutResID = res.getIdentifier("dialog_image_editor", "layout", PreferenceCustomImage.this.getContext().getPackageName());
	        	    		layoutID = layoutResID;
	        	    	}
	        			dialogImageEditor = new DialogImageEditor(activity, layoutID, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
	        		}
	        		
	        		dialogImageEditor.setAspectRatio(aspectRatio);
	        		dialogImageEditor.setTitle(editorDialogTitle);
	        		dialogImageEditor.setMinScale(minScale);
	                dialogImageEditor.setBitmap(bitmap);
	                // On dismiss, the original bitmap is recycled and a modified bitmap is saved
	                // only if one exists. The field is then cleared so the chooser can be launched
	                // again.
	                dialogImageEditor.setOnDismissListener(new DialogInterface.OnDismissListener() {
		                public final void onDismiss(DialogInterface dialog) 
		                {
		                	// Retrieve modified bitmap
		                	Bitmap modifiedBitmap = dialogImageEditor.getModifiedBitmap();
		                	
		                	// Release and dispose of original bitmap
		                	dialogImageEditor.getBitmap().recycle();
		                	// Detach the recycled bitmap so the dialog no longer holds it.
		                	dialogImageEditor.setBitmap(null);
		                	
		                	// Process modified bitmap
		                	if (modifiedBitmap != null)
		                	{
		                		saveImage
		                		(
		                			filename,
		                			new DoCopyOperation() 
		                			{ 
		                				public final void doCopyOperation() 
		                				{
		                					// This copy runs on the UI thread, inside the dismiss
		                					// callback.
		                					TextureManager.copyBitmapToCache(activity, modifiedBitmap, filename); 
		                				}
		                			}
		                		);
		                	}
		                	
		    				// Dispose of dialog
		    				dialogImageEditor = null;
		    			}
	                });
	                dialogImageEditor.show();
	        	}
	    	}); // ! runOnUiThread
	    } // ! if (bitmap != null)
    }
}
