/*
 * Edits one contact, held in `contact`, through pop-up dialogs and writes each change straight to
 * the Contacts provider. The edit and add menus open a dialog for each kind of data: name,
 * nickname, photo, phone, email, IM, address, event, website, organization and note. An edit
 * collects every row that matches the chosen entry and updates them all in one batch run by
 * ContactUpdateHelper.ContactUpdateTask. An add inserts into one raw contact, and first asks for
 * the account when the contact has several. Photos follow launchImageIntent, then cropImage on its
 * result, then savePhotoFromIntent, which share captureUri, cropOutputUri and cropSize. Static
 * distinct* and hasMultiple* helpers remove duplicate entries and decide whether pickers show
 * account names.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.com.quavetia.contactsxpro.model.AddressEntry;
import jp.com.quavetia.contactsxpro.model.AddressInfo;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.CallStats;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.model.EmailEntry;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.ImEntry;
import jp.com.quavetia.contactsxpro.model.Note;
import jp.com.quavetia.contactsxpro.model.Organization;
import jp.com.quavetia.contactsxpro.model.Recipient;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Fragment base that the editing screens extend. Subclasses set contact, contactUri and nicknames,
 * then call the menu, dialog, photo and delete methods below.
 */
public class ContactEditorFragment extends EmptyFragment {
	/**
	 * The contact being edited. The menus and dialogs read contact.contactId and its per-kind
	 * lists directly, so it must be set before any of them runs.
	 */
	protected ContactBook contact = null;
	/**
	 * Output file handed to the camera or the picker by launchImageIntent; it points at the same
	 * temporary photo file that cropImage reads.
	 */
	private Uri captureUri;
	/**
	 * File the crop activity writes to. resolveImageUri and loadBitmapFromIntent fall back to it
	 * when a result intent carries no data URI.
	 */
	protected Uri cropOutputUri;
	/**
	 * Request codes: launchImageIntent starts the camera with 7 or the picker with 2; cropImage
	 * maps 7 to 3 and 2 to 4, so a crop result tells which source the image came from.
	 */
	private static final int REQUEST_PICK_PHOTO = 2;
	private static final int REQUEST_TAKE_PHOTO = 7;
	private static final int REQUEST_CROP_PHOTO = 3;
	private static final int REQUEST_CROP_PHOTO_PHOTOS = 4;
	/**
	 * Page of the event dialog: 0 shows the type spinner, 1 shows the date picker. The field is
	 * shared by every event dialog of this fragment and goes back to 0 on cancel, on the negative
	 * button and after saving.
	 */
	private int editState = 0;
	/**
	 * True when no visible-account filter is set, or when the filter's account type contains the
	 * all-accounts marker; computed once in onCreate.
	 */
	boolean showAllAccounts = false ;
	/**
	 * Visible-account type and name read from the saved settings in onCreate; either may be null
	 * or empty.
	 */
	String visibleAccountType = null ;
	String visibleAccountName = null ;
	/**
	 * Believed star state of the contact. toggleStarred writes its opposite to the provider and
	 * then flips it, so it must hold the real state before the first toggle.
	 */
	protected boolean starredState = false;
	/**
	 * Contact URI in string form; used as the target of setStarred and parsed into the ACTION_EDIT
	 * intent in openContactEditor.
	 */
	protected String contactUri = null ;
	/**
	 * Nickname rows read by showNicknameDialog to pick its title and by joinNicknames; the menus
	 * pass contact.nicknames instead.
	 */
	protected ArrayList<Note> nicknames = null;
	/**
	 * The contact's number of groups: set when its groups load, then moved by the memberships
	 * each group dialog adds and removes.
	 */
	protected int groupCount = 0 ;
	/**
	 * Provider's maximum display-photo size, cached in a static so the query runs at most once per
	 * process after it succeeds; 0 means not yet known.
	 */
	private static int maxPhotoDimension ;
	/**
	 * Square edge in pixels for the crop output; set in launchImageIntent and read by cropImage,
	 * which must come after it.
	 */
	private int cropSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty type or empty name means no filter was chosen, and all accounts are shown.
		Map<String, String> accountMap = ContactUtils.getVisibleAccountSettings(ContactsApplication.getInstance());
		visibleAccountType = accountMap.get("visibleAccountType");
		visibleAccountName = accountMap.get("visibleAccountName");
		if(TextUtils.isEmpty(visibleAccountType) || TextUtils.isEmpty(visibleAccountName)  ){
			showAllAccounts = true ;
		}else{
			// A substring test, so any stored type that contains the marker anywhere switches the
			// filter off.
			if(visibleAccountType.contains("jp.com.quavetia.contactsxpro.all")){
				showAllAccounts = true ;
			}
		}
	}

	/**
	 * Starts the camera (mode 7) or the image picker (mode 2), with the request code equal to the
	 * mode so that the result can be routed to cropImage. Both sources are told to write to the
	 * same temporary file.
	 */
	protected final void launchImageIntent(int mode){
		// The crop size is fixed here, before any result arrives, so cropImage can use it without
		// a provider query of its own.
		cropSize = queryMaxDimension();
		// Fresh temporary URIs for the source and for the cropped output; cropImage and
		// resolveImageUri later read the same two values.
		captureUri = PhotoFileHelper.getTempPhotoUri(getActivity());
		cropOutputUri = PhotoFileHelper.getCroppedTempPhotoUri(getActivity());
		Intent intent = null ;
		if (REQUEST_TAKE_PHOTO == mode) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// PhotoFileHelper.putOutputUri attaches the output target to the intent, so a camera
			// that honours it writes the full image to captureUri.
			PhotoFileHelper.putOutputUri(intent, captureUri);
		} else if (REQUEST_PICK_PHOTO == mode) {
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			PhotoFileHelper.putOutputUri(intent, captureUri);
		}
		// When no app handles the intent the failure is only logged: nothing opens, and no result
		// comes back.
		try{
			startActivityForResult(intent, mode);
		} catch(ActivityNotFoundException e ){
			e.printStackTrace();
		}
	}


	/**
	 * Sends an image to the system crop activity as a 1:1 square of cropSize pixels. A data URI in
	 * the result means the image came from the picker; it is first copied into the temporary file.
	 * Without one, the camera already wrote to that file. A failed or denied copy returns without
	 * starting the crop.
	 */
	public final void cropImage(Intent intent, int mode){
		boolean useSourceUri = true;
		Uri sourceUri = null;
		if (intent != null && intent.getData() != null) {
			sourceUri = intent.getData();
			useSourceUri = false;
		} else {
			// Camera results often carry no data because the image went to the output URI given in
			// launchImageIntent, so the temporary file is used directly.
			sourceUri = PhotoFileHelper.getTempPhotoUri(getActivity());
		}
		// a picked image is copied to the temporary file before cropping
		if (!useSourceUri) {
			Uri newSourceUri = PhotoFileHelper.getTempPhotoUri(getActivity());
			boolean success = false;
			try {
				// Copying into the app's own file gives the crop activity a source it can read; a
				// SecurityException on the picked URI ends the method quietly.
				success = PhotoFileHelper.copyContentToUri(getActivity(), sourceUri, newSourceUri);
			} catch (SecurityException e ) {
				e.printStackTrace();
				return ;
			}
			if (!success) {
				return;
			}
			sourceUri = newSourceUri;
		}


		// The crop writes to cropOutputUri, which launchImageIntent set; calling cropImage before
		// launchImageIntent would pass a null output.
		Uri cropUri = cropOutputUri;
		intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceUri, "image/*");
		PhotoFileHelper.putOutputUri(intent, cropUri);
		// Example: with no provider value, queryMaxDimension returns 720, so outputX and outputY
		// are both 720 and the crop is 720 by 720.
		final int size = cropSize;
		final String scale = "scale";
		intent.putExtra("crop", "true");
		intent.putExtra(scale, true);
		// scaleUpIfNeeded asks the crop activity to enlarge a smaller selection up to the
		// requested output size.
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		// Any mode other than 2 falls back to request code 3, the same as a camera result.
		int modeNo;
		if (REQUEST_TAKE_PHOTO == mode) {
			modeNo = REQUEST_CROP_PHOTO;
		} else if (REQUEST_PICK_PHOTO == mode) {
			modeNo = REQUEST_CROP_PHOTO_PHOTOS;
		} else {
			modeNo = REQUEST_CROP_PHOTO;
		}
		// Without a crop activity on the device the failure is only logged and no result arrives.
		try{
			startActivityForResult(intent, modeNo);
		} catch(ActivityNotFoundException e ){
			e.printStackTrace();
		}
	}

	/**
	 * Picks the URI of the final image: the result intent's data when present, otherwise
	 * cropOutputUri, where the crop wrote its output.
	 */
	protected final Uri resolveImageUri(Intent intent) {
		Uri imageUri;
		if (intent != null && intent.getData() != null) {
			imageUri = intent.getData();
		} else {
			imageUri = cropOutputUri;
		}
		return imageUri;
	}

	/**
	 * Decodes the final image into a Bitmap using the same URI choice as resolveImageUri. Returns
	 * null when the stream cannot be opened or read, or when BitmapFactory cannot decode the data;
	 * try-with-resources closes both streams.
	 */
	protected final Bitmap loadBitmapFromIntent(Intent intent) {
		Uri imageUri;
		if (intent != null && intent.getData() != null) {
			imageUri = intent.getData();
		} else {
			imageUri = cropOutputUri;
		}
		Bitmap bmp = null;
		try (InputStream is = getActivity().getContentResolver().openInputStream(imageUri);
			BufferedInputStream bis = new BufferedInputStream(is)) {
			bmp = BitmapFactory.decodeStream(bis);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

    /**
     * Returns the provider's maximum display-photo dimension, cached in maxPhotoDimension. When
     * the query yields no row, no cursor or 0, it returns 720 and leaves the cache at 0, so the
     * next call queries again.
     */
    private int queryMaxDimension() {
        if (maxPhotoDimension != 0) {
            return maxPhotoDimension;
        }
        // DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI returns a single row; only its DISPLAY_MAX_DIM
        // column is requested.
        final Cursor c = getActivity().getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    maxPhotoDimension = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        if (maxPhotoDimension != 0) {
            return maxPhotoDimension;
        }
        return 720;
    }

	/**
	 * Saves the cropped or picked image as the photo of every raw contact of the contact, taking
	 * the URI from resolveImageUri.
	 */
	protected final void savePhotoFromIntent(final Context con , Intent intent){
		Uri imageUri = resolveImageUri(intent);
		applyPhotoToRawContacts(con, imageUri);
	}

	/**
	 * With a context and an image URI, writes the image into each raw contact's display-photo
	 * directory. With both null, as clearPhoto passes them, it sets the PHOTO column of each raw
	 * contact's photo row to null instead. Raw contacts are handled in list order, and an
	 * exception on one is logged before the loop moves on.
	 */
	private void applyPhotoToRawContacts(Context con,Uri mCapturedImageURI){
		List<ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
		for (int i = 0; i < rawContactIdList.size(); i++) {
			long id = rawContactIdList.get(i).rawContactId;
			// The raw contact id is a long taken from the provider, concatenated into the
			// selection; the mimetype limits the match to the photo row.
			String selectWhere = ContactsContract.Data.RAW_CONTACT_ID + " = " + id
					+ " AND " + ContactsContract.Data.MIMETYPE + "=='"
					+ CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
			Cursor cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selectWhere, null, null);
			final int idIdx = cur.getColumnIndexOrThrow(ContactsContract.Data._ID);
			// Stays -1 when the raw contact has no photo row; the clearing update then selects _ID
			// = -1 and changes nothing.
			int dataId = -1 ;
			if(cur.moveToFirst()){
				dataId = cur.getInt(idIdx);
			}
			cur.close();
			if(con != null && mCapturedImageURI != null){

				// The image is decoded once per raw contact only to check that it is readable. An
				// unreadable image returns from the whole method, so later raw contacts are not
				// touched either.
				Bitmap img = null;
				try {
					img = decodeUri(con,mCapturedImageURI);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return ;
				}
				if(img == null ){
					return ;
				}
			}
			try{
				// RawContacts.DisplayPhoto.CONTENT_DIRECTORY under a raw contact is the provider's
				// write target for a full-size photo of that raw contact.
				Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
				if(con != null && mCapturedImageURI != null){
					// The source stays until the last raw contact has been written.
					writePhoto(con, mCapturedImageURI, rawContactPhotoUri, i == rawContactIdList.size() - 1);
				}else{
					// Clearing branch: IS_SUPER_PRIMARY is set to 1 and PHOTO to null on the
					// existing photo row found above.
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
					values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
					byte[] photo = null;
					values.put(CommonDataKinds.Photo.PHOTO, photo);
					values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					getActivity().getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,ContactsContract.Data._ID + " = " + dataId , null);
				}

			} catch (Exception e) {
				// Any failure on this raw contact is logged and the loop goes on to the next one.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies the image at photoUri into the provider's write target uri in 16384-byte chunks.
	 * Returns false for null URIs, for file paths outside /storage/, or when opening or copying
	 * fails. With deleteSource the source is deleted afterwards.
	 */
	public static boolean writePhoto(Context context,Uri photoUri, Uri uri, boolean deleteSource)
	{
		// Content URIs always pass the storage check; only file: URIs can be rejected there.
		if (photoUri == null ||uri == null || isOutsideStorage(photoUri)) {
			return  false;
		}
		try {
			// The photo is streamed into an "rw" asset descriptor opened on the target URI, and
			// try-with-resources closes the output before the input.
			try (FileOutputStream os = context.getContentResolver().openAssetFileDescriptor(uri, "rw").createOutputStream()) {
				try (InputStream is = context.getContentResolver().openInputStream(photoUri)){
					final byte [] scratch = new byte[16384];
					int totalBytes = 0;
					while (true) {
						int amount = is.read(scratch);
						// InputStream.read returns -1 at the end of the stream; a zero-length read
						// is also taken as the end.
						if (amount <= 0) {
							break;
						}
						os.write(scratch, 0, amount);
						// totalBytes is used only for the verbose log line, e.g. two full chunks
						// and one of 100 bytes log 32868.
						totalBytes += amount;
					}
					// The verbose log is written only when the app's log tag is enabled at VERBOSE
					// level.
					if (Log.isLoggable(AppConstants.logTag, Log.VERBOSE)) {
						Log.v(AppConstants.logTag, "Wrote " + totalBytes + " bytes for photo " + photoUri.toString());
					}
				}
			}
		} catch (final IOException|NullPointerException e) {
			Log.e(AppConstants.logTag,"Failed to write photo: " + photoUri.toString()
					+ " because: " + e);
			return false;
		} finally {
			// The source is deleted whether the copy succeeded or failed. Only the early return
			// above, or a false deleteSource, leaves it in place.
			if (deleteSource) {
				context.getContentResolver().delete(photoUri,null,null);
			}
		}
		return true;
	}

	private static boolean isOutsideStorage(Uri uri) {
		boolean isOutside = false;
		if ("file".equals(uri.getScheme())) {
			try {
				isOutside = !new File(uri.getPath()).getCanonicalFile().getCanonicalPath().startsWith("/storage/");
			} catch (IOException e) {
				isOutside = false;
			}
		}
		return isOutside;
	}

	/**
	 * Decodes the image at the URI and returns null when BitmapFactory cannot decode it. A
	 * FileNotFoundException from opening the stream reaches the caller, and the stream is closed
	 * in every other case.
	 */
	private static Bitmap decodeUri(Context con,Uri selectedImage) throws FileNotFoundException
	{
		InputStream is = con.getContentResolver().openInputStream(selectedImage);
		Bitmap b;
		try {
			b = BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * Clears the photo of every raw contact by passing null context and URI, which selects the
	 * clearing branch of applyPhotoToRawContacts.
	 */
	protected final void clearPhoto(){
		Context con = null ;
		Uri mCapturedImageURI = null ;
		applyPhotoToRawContacts(con, mCapturedImageURI);
	}

	/**
	 * Two-page dialog that adds or edits an event: the first OK press moves from the type spinner
	 * to a date picker, the second writes the data. With ignoreFirst the first entry of
	 * R.array.editEventEntries is left out, so every spinner position maps to the next index of
	 * R.array.editEventValues. A null event adds a new row; a non-null one updates every row in
	 * list that matches it.
	 */
	protected final void showEventDialog(final List< Email> list, final Email event, final boolean ignoreFirst){
		// Kept open for the spinner and OK listeners and recycled only after a save.
		final TypedArray eventTypes = getResources().obtainTypedArray(R.array.editEventValues);
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_event_dialog, null) ;
		final Spinner eventSpin = (Spinner) addV.findViewById(R.id.spinner);
		final EditText eventEdit = (EditText) addV.findViewById(R.id.customEdittext);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		TypedArray resEntries = getResources().obtainTypedArray(R.array.editEventEntries);
		// Entry 0 is skipped when ignoreFirst is set, and every empty entry is skipped, so the
		// adapter holds only non-empty labels.
		for(int i = 0; i < resEntries.length(); i++){
			if(i == 0){
				if(!ignoreFirst && !TextUtils.isEmpty(resEntries.getString(i))){
					adapter.add(resEntries.getString(i));
				}
			}else{
				if(!TextUtils.isEmpty(resEntries.getString(i))){
					adapter.add(resEntries.getString(i));
				}
			}
		}

		eventSpin.setAdapter(adapter);
		resEntries .recycle();
		// For a custom event the last spinner item is selected and its label goes into the custom
		// field; otherwise the item whose text equals the event's type label is selected.
		if(event == null){
			eventSpin.setSelection(0);
		}else{
			if(event.type == CommonDataKinds.Event.TYPE_CUSTOM){
				eventSpin.setSelection(adapter.getCount() - 1);
				eventEdit.setText(event.label);
			}else{
				eventSpin.setSelection(adapter .getPosition(ContactUtils.getEventTypeLabel(getActivity(), event.type, event.label)));
			}
		}
		eventSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				final int selPos = spinner.getSelectedItemPosition();
				// Example: with ignoreFirst true, spinner position 0 reads eventTypes[1], which
				// keeps the value aligned with the shown labels.
				final String typeString = eventTypes.getString(ignoreFirst ? selPos + 1 : selPos);

				// Any value other than "0" is a predefined type: the custom field is collapsed and
				// hidden, and an existing event takes the parsed type with no label.
				if (!"0".equals(typeString) ){
					eventEdit.getLayoutParams().height = 0 ;
					eventEdit.setVisibility(View.GONE);
					if(event != null ){
						// The event object is changed in place as soon as a type is chosen, before
						// OK is pressed.
						event.label = null;
						event.type = Integer.parseInt(typeString);
					}

				}else {
					// Value "0" is the custom type: the label field takes the spinner's height,
					// becomes visible and gets focus.
					eventEdit.getLayoutParams().height = spinner.getLayoutParams().height ;
					eventEdit.setVisibility(View.VISIBLE);
					eventEdit.requestFocus();
					if(event != null ){
						event.label = eventEdit.getText().toString();
						event.type = CommonDataKinds.Event.TYPE_CUSTOM;
					}
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		final DatePicker datepicker;
		datepicker = (DatePicker ) addV.findViewById(R.id.datePicker);
		Calendar calendar = null;
		// An existing event's start date is parsed by ContactUtils.parseDate; a new event starts
		// at today's date.
		if(event != null){
			calendar= ContactUtils.parseDate(event.startDate);
		}else{
			calendar = Calendar.getInstance();
		}
		// A date that does not parse leaves the picker at its default date.
		if(calendar != null){
			datepicker.init(calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(event == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.eventTypeName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.eventTypeName)));
		}
		// Cancelling resets the page, so the next event dialog opens on the type page again.
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				editState = 0;
			}
		};

		// Both buttons get null listeners here; real View listeners are attached in onShow, so
		// pressing OK on the first page does not close the dialog.
		builder.setView(addV)
		.setPositiveButton("OK", null)
		.setNegativeButton(getString(R.string.noCallText),null)
		.setOnCancelListener(onCancelListener);
		final AlertDialog dialog = builder.create();
		// Buttons exist only once the dialog is shown, so they are looked up in onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public final void onShow(DialogInterface dialogInterface) {

				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View view) {
						// the first press moves from the type page to the date page
						if(editState == 0){
							editState = 1;
							if(event == null){
								dialog.setTitle(getString(R.string.addTitle, getString(R.string.eventDataName)));
							}else{
								dialog.setTitle(getString(R.string.editTitle, getString(R.string.eventDataName)));
							}
							eventSpin .setVisibility(View.GONE);
							eventEdit .setVisibility(View.GONE);
							datepicker.setVisibility(View.VISIBLE);
							// Leaving the type page for a custom event removes the focus listener
							// and hides the keyboard, so it does not pop up over the date picker.
							if(event != null && event.type == CommonDataKinds.Event.TYPE_CUSTOM){
								eventEdit.setOnFocusChangeListener(null);
								ContactUtils.hideSoftInput(eventEdit);
							}

						}else if(editState == 1){
							// The type value is recomputed the same way as in the spinner
							// listener, including the ignoreFirst shift.
							final int selPos = eventSpin.getSelectedItemPosition();
							final String typeString = eventTypes.getString(ignoreFirst ? selPos + 1 : selPos);

							String eventType = null ;
							// The custom field's text is always read, but it is written as LABEL
							// only when the type value is "0".
							if(eventEdit != null && eventEdit.getText() != null ){
								eventType = eventEdit.getText().toString();
							}

							// DatePicker months start at 0, hence the +1. Example: year 2020,
							// month 0, day 5 gives "2020-01-05"; %02d on the year leaves four
							// digits unchanged.
							String birthdayStr = String.format("%1$02d", datepicker .getYear()) + "-" + String.format("%1$02d", datepicker .getMonth() + 1) + "-"+ String.format("%1$02d", datepicker .getDayOfMonth()) ;
							// A new event goes into the only raw contact directly, or into the
							// account chosen from a picker when there are several; with no raw
							// contacts nothing is written and the dialog still closes.
							if(event == null){
								List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
								if(!rawContactIdList.isEmpty()  ) {
									if(rawContactIdList.size() == 1){
										insertEvent(ContactEditorFragment.this, birthdayStr, typeString, eventType, rawContactIdList.get(0).rawContactId);
									}else{
										chooseAccountForEvent(ContactEditorFragment.this, rawContactIdList, birthdayStr, typeString, eventType);
									}
								}
							}else{
								ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
								// Every row with the same start date, type and label as the edited
								// event is updated, so copies held by other accounts change
								// together.
								ArrayList<Email> activeEvents = findMatchingEvents(list, event);
								if(activeEvents != null){
									for(int i =0 ; i < activeEvents.size(); i ++){
										ContentProviderOperation.Builder operation ;
										operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
												.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeEvents .get(i).rawContactId)})
												.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeEvents .get(i).dataId)})
												.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
												.withValue(CommonDataKinds.Event.START_DATE, birthdayStr)
												.withValue(CommonDataKinds.Event.TYPE,typeString);

										// LABEL is written only for the custom type "0";
										// predefined types keep whatever label the row already
										// had.
										if("0".equals(typeString)){
											operation.withValue(CommonDataKinds.Event.LABEL, eventType);
										}
										cpo.add(operation.build());
									}

								}
								// The batch is applied off the UI thread on the shared thread
								// pool.
								new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
							}
							// Recycled here, after the last read of the type values; the page is
							// reset and the dialog closed.
							eventTypes .recycle() ;
							editState = 0;
							dialog.dismiss();
						}
					}
				});

				Button button2 = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				button2.setOnClickListener(new View.OnClickListener() {

			        @Override
					public final void onClick(View view) {
						// The negative button also resets the page before it closes the dialog.
						editState = 0;
						dialog.dismiss();
					}
				});
			}
		});

		// The dialog is shown before the focus listener is attached, so focus on the custom field
		// can raise the keyboard once it is on screen.
		dialog  .show();
		if(event != null && event.type == CommonDataKinds.Event.TYPE_CUSTOM){
			eventEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			    @Override
				public final void onFocusChange(View v, boolean hasFocus)
			    {
			     // Posting waits until the field is attached, and the page check keeps the
			     // keyboard away from the date page.
			     eventEdit.post(new Runnable()
			     {
			      @Override
				public final void run()
			      {
			       if(editState == 0){
			    	   InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			    	   inputMethodManager.showSoftInput(eventEdit, 0) ;
			       }
			      }
			     }
			     );
			    }
			});
			// Requesting focus fires the listener above and raises the keyboard for the custom
			// label.
			eventEdit.requestFocus();
		}
	}

	/**
	 * Keeps the first entry for each phone number, in input order, and drops null entries.
	 * Example: numbers A, B, A give the entries for A and B. A null number is a key of its own.
	 * ArrayList.contains makes this quadratic in list size.
	 */
	public static ArrayList<CallStats> distinctPhones(ArrayList<CallStats> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<CallStats> returnList = new ArrayList<CallStats>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null){
					if(!tmpList.contains(instanceList.get(i).number)){
						tmpList.add(instanceList.get(i).number);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first entry per email address, in order; null entries are dropped.
	 */
	public static ArrayList<EmailEntry> distinctEmails(ArrayList<EmailEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<EmailEntry> returnList = new ArrayList<EmailEntry>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null){
					if(!tmpList.contains(instanceList.get(i).address)){
						tmpList.add(instanceList.get(i).address);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first address per formatted text with every newline and space removed. Example: "1
	 * Main St\nTown" and "1 MainSt Town" both become "1MainStTown", so only the first is kept.
	 * Entries with no formatted address all share the key "", so only the first of them is kept.
	 */
	public static ArrayList<AddressEntry> distinctAddresses(ArrayList<AddressEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<AddressEntry> returnList = new ArrayList<AddressEntry>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null ){
					String mapKey = "";
					if(instanceList.get(i).formattedAddress != null) {
						mapKey = instanceList.get(i).formattedAddress.replaceAll("\n", "");
						mapKey = mapKey.replaceAll(" ", "");
					}
					if(!tmpList.contains(mapKey)){
						tmpList.add(mapKey);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}


	public static ArrayList<Email> distinctEvents(ArrayList<Email> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<Email> returnList = new ArrayList<Email>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null){
					// The key concatenates start date, numeric type and label; a null part appears
					// as the text "null". Example: "2000-01-01", 3 and null give
					// "2000-01-013null".
					String mapKey = instanceList.get(i).startDate + instanceList .get(i).type + instanceList.get(i).label ;
					if(!tmpList.contains(mapKey)){
						tmpList.add(mapKey);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first IM entry per data value, in order; null entries are dropped.
	 */
	public static ArrayList<ImEntry> distinctIms(ArrayList<ImEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<ImEntry> returnList = new ArrayList<ImEntry>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && instanceList.get(i) != null ){
					if(!tmpList.contains(instanceList.get(i).data)){
						tmpList.add(instanceList.get(i).data);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first website entry per URL, in order; null entries are dropped.
	 */
	public static ArrayList<AddressInfo> distinctWebsites(ArrayList<AddressInfo> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<AddressInfo> returnList = new ArrayList<AddressInfo>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null &&instanceList.get(i) != null ){
					if(!tmpList.contains(instanceList.get(i).url)){
						tmpList.add(instanceList.get(i).url);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first copy of each non-empty string, in order; null and "" are dropped.
	 */
	public static ArrayList<String> distinctStrings(ArrayList<String> instanceList){
		ArrayList<String> returnList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(!TextUtils.isEmpty(instanceList.get(i))){
					if(!returnList.contains(instanceList.get(i))){
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first nickname per name, in order; null entries are dropped.
	 */
	public static ArrayList<Note> distinctNicknames(ArrayList<Note> instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<Note> returnList = new ArrayList<Note>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null){
					if(!tmpList.contains(instanceList.get(i).name)){
						tmpList.add(instanceList.get(i).name);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Keeps the first organization per company, department and title, with null fields read as "".
	 * Example: "Acme", null, "CEO" gives the key "AcmeCEO".
	 */
	public static ArrayList<BaseContact > distinctOrganizations(ArrayList<BaseContact > instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<BaseContact> returnList = new ArrayList<BaseContact>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null){
					String pKey = instanceList.get(i).company == null ? "" : instanceList.get(i).company;
					String dKey = instanceList.get(i).department == null ? "" :instanceList.get(i).department;
					String tKey = instanceList.get(i).jobTitle == null ? "" :instanceList.get(i).jobTitle;
					String mapKey = pKey + dKey + tKey;
					if(!tmpList.contains(mapKey)){
						tmpList.add(mapKey);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}
	/**
	 * Keeps the first note per text, in order; null entries are dropped.
	 */
	public static ArrayList<Recipient > distinctMemos(ArrayList<Recipient > instanceList){
		List<String> tmpList = new ArrayList<String>();
		ArrayList<Recipient> returnList = new ArrayList<Recipient>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && instanceList.get(i) != null ){
					if(!tmpList.contains(instanceList.get(i).text)){
						tmpList.add(instanceList.get(i).text);
						returnList.add(instanceList.get(i));
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Counts distinct non-empty account names. True means the entries come from more than one
	 * account, and the pickers then show the account under each entry. Null
	 * entries and empty names are ignored.
	 */
	public static boolean hasMultiplePhoneAccounts(ArrayList<CallStats> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName ) ){
					if(!tmpList.contains(instanceList .get(i).accountName )){
						tmpList .add(instanceList .get(i).accountName  );
					}
				}
			}
		}
		// Example: names "a", "a" and "" count as one, so the result is false and the picker shows
		// no account lines.
		return tmpList.size() > 1 ;
	}

	/**
	 * Runs the same account-name count as hasMultiplePhoneAccounts; the methods below do the same
	 * for their own kinds.
	 */
	public static boolean hasMultipleEmailAccounts(ArrayList<EmailEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName   );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	public static boolean hasMultipleImAccounts(ArrayList<ImEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName  ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	public static boolean hasMultipleAddressAccounts(ArrayList<AddressEntry> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName   ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName  );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	public static boolean hasMultipleEventAccounts(ArrayList<Email> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName   ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName  );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	public static boolean hasMultipleWebsiteAccounts(ArrayList<AddressInfo> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName   ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName  );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	public static boolean hasMultipleOrganizationAccounts(ArrayList<BaseContact> instanceList){
		List<String> tmpList = new ArrayList<String>();
		if(instanceList != null){
			for( int i = 0 ; i < instanceList.size(); i ++){
				if(instanceList.get(i) != null && !TextUtils.isEmpty(instanceList .get(i).accountName   ) ){
					if(!tmpList.contains( instanceList .get(i).accountName )){
						tmpList .add( instanceList .get(i).accountName  );
					}
				}
			}
		}
		return tmpList.size() > 1 ;
	}

	/**
	 * Delegates to ContactUtils.isStarred for the current contact.
	 */
	protected final boolean isStarred(){
		return ContactUtils.isStarred(contact);
	}

	/**
	 * Writes the opposite of starredState to every primary item through ContactUtils.setStarred,
	 * then flips the field. Nothing happens when there is no contact or it has no primary items.
	 */
	protected final  void toggleStarred(){
		if(contact != null && contact.primaryItems != null && !contact.primaryItems.isEmpty()){
			for(int i = 0 ; i < contact.primaryItems.size(); i ++){
				ContactUtils.setStarred(getActivity(), contactUri, contact.primaryItems.get(i).id, !starredState );
			}
			starredState ^= true;
		}
	}

	/**
	 * Sets IS_PRIMARY and IS_SUPER_PRIMARY of one phone row to the same given value, as a
	 * one-operation batch run off the UI thread. The ids arrive as strings and are used as
	 * selection arguments.
	 */
	protected final void setPhonePrimary(String ids, String primaryporInt, String rawIds){
		ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
		cpo.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{rawIds})
				.withSelection(ContactsContract.Data._ID + " = ?",new String[]{ids})
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone .CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone .IS_PRIMARY, primaryporInt )
				.withValue(CommonDataKinds.Phone .IS_SUPER_PRIMARY, primaryporInt )
				.build());
		new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
	}

	/**
	 * Same as setPhonePrimary, for an email row.
	 */
	protected final void setEmailPrimary(String ids, String primaryporInt, String rawIds){
		ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
		cpo.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{rawIds})
				.withSelection(ContactsContract.Data._ID + " = ?",new String[]{ids})
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email  .CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Email  .IS_PRIMARY, primaryporInt )
				.withValue(CommonDataKinds.Email  .IS_SUPER_PRIMARY, primaryporInt )
				.build());
		new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
	}

	/**
	 * Shows the edit menu. The order of items must match the switch cases 0 to 12, so an item
	 * cannot be added or moved without changing the switch.
	 */
	protected final void showEditMenu(){
		final CharSequence[] items = {
				getString(R.string.selectEditName),
				getString(R.string.selectEditNickname),
				getString(R.string.takePicture),
				getString(R.string.selectPhoto),
				getString(R.string.selectEditPhoneNumber),
				getString(R.string.selectEditEmail),
				getString(R.string.selectEditIm),
				getString(R.string.selectEditAddress),
				getString(R.string.selectEditEvent),
				getString(R.string.selectEditWebSite),
				getString(R.string.selectEditOrganization),
				getString(R.string.selectEditMemo),
				getString(R.string.selectOpenEdit),
		};
		AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
		add_dialog.setTitle(getString(R.string.selectDialogMess));
		add_dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					// The name dialog gets the contact's name rows, which ContactSaveListener
					// later narrows to those equal to the first.
					showNameDialog(contact.nameRows);
					break;
				case 1:
					// Mode 1 is edit in chooseNicknameToEdit.
					chooseNicknameToEdit(contact.nicknames, 1);
					break;
				case 2:
					// Both photo items start the capture flow whose result leads to cropImage.
					launchImageIntent(REQUEST_TAKE_PHOTO);
					break;
				case 3:
					launchImageIntent(REQUEST_PICK_PHOTO);
					break;
				case 4:
					// Each data kind follows the same pattern: no entries opens an empty add
					// dialog, one entry opens it for editing, and several show a picker first.
					final ArrayList<CallStats> copyPhones = contact .phones ;
					if(copyPhones == null || copyPhones.isEmpty()){
						showPhoneDialog(null,null);
						break;
					}
					if(copyPhones != null && copyPhones.size() == 1){
						showPhoneDialog(contact .phones,copyPhones .get(0));
						break;
					}

					if(copyPhones != null && copyPhones .size() > 1 ){
						// When entries come from more than one account, each picker line adds the
						// account name below "value:type label".
						final boolean hasTypeString = hasMultiplePhoneAccounts(copyPhones);
						CharSequence[] items = new CharSequence[copyPhones .size()];
						for (int i = 0 ; i  < copyPhones .size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyPhones.get(i).number + ":" + ContactUtils.getPhoneTypeLabel(getActivity(), copyPhones.get(i).type, copyPhones .get(i).label));
							if(hasTypeString){
								b .append("\n");
								b .append(copyPhones.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The chosen entry is edited, and the full list is passed so that
								// its copies in other accounts are updated too.
								showPhoneDialog(contact .phones,copyPhones .get(which));
							}
						});
						add_dialog.create().show();
					}
					break;
				case 5:
					final ArrayList<EmailEntry> copyEmails =  contact .emails ;
					if(copyEmails == null || copyEmails.isEmpty()){
						showEmailDialog(null,null);
						break;
					}
					if(copyEmails != null && copyEmails .size() == 1 ){
						showEmailDialog( copyEmails , copyEmails .get(0) );
						break;
					}

					if(copyEmails != null && copyEmails.size() > 1 ){
						final boolean hasTypeString = hasMultipleEmailAccounts(copyEmails );
						CharSequence[] items = new CharSequence[copyEmails.size()];
						for (int i = 0 ; i  < copyEmails.size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyEmails.get(i).address + ":" + ContactUtils.getEmailTypeLabel(getActivity(), copyEmails.get(i).type, copyEmails.get(i).label));
							if(hasTypeString){
								b .append("\n");
								b .append(copyEmails.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showEmailDialog( copyEmails , copyEmails .get(which) );
							}
						});
						add_dialog.create().show();
					}
					break;
				case 6:
					final ArrayList<ImEntry> copyIms = contact.ims ;
					if(copyIms == null || copyIms.isEmpty()){
						showImDialog(null,null);
						break;
					}
					if(copyIms != null && copyIms .size() == 1 ){
						showImDialog( copyIms ,  copyIms.get(0));
						break;
					}

					if(copyIms != null && copyIms .size() > 1 ){
						final boolean hasTypeString = hasMultipleImAccounts(copyIms);
						CharSequence[] items = new CharSequence[copyIms .size()];
						for (int i = 0 ; i  < copyIms .size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyIms.get(i).data + ":" + ContactUtils.getImProtocolLabel(copyIms.get(i).protocol, copyIms.get(i).customProtocol ));
							if(hasTypeString){
								b .append("\n");
								b .append(copyIms.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showImDialog( copyIms , copyIms.get(which) );
							}
						});
						add_dialog.create().show();
					}
					break;
				case 7:
					final ArrayList<AddressEntry> copyAddresses = contact.addresses;
					if(copyAddresses == null || copyAddresses.isEmpty()){
						showAddressDialog(null,null);
						break;
					}


					if(copyAddresses != null &&  copyAddresses.size() == 1){
						showAddressDialog(contact .addresses,copyAddresses .get(0));
						break;
					}

					if(copyAddresses != null && copyAddresses .size() > 1 ){
						final boolean hasTypeString = hasMultipleAddressAccounts(copyAddresses );
						CharSequence[] items = new CharSequence[copyAddresses.size()];
						for (int i = 0 ; i  < copyAddresses.size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(ContactUtils.formatAddress(copyAddresses.get(i)) + ":" + ContactUtils.getAddressTypeLabel(getActivity(), copyAddresses.get(i).type, copyAddresses .get(i).label ));
							if(hasTypeString){
								b .append("\n");
								b .append(copyAddresses.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showAddressDialog(contact .addresses , copyAddresses.get(which));
							}
						});
						add_dialog.create().show();
					}
					break;
				case 8:
					final ArrayList<Email> copyEvents = contact .events;
					if(copyEvents == null || copyEvents.isEmpty()){
						// ContactUtils.hasBirthday decides whether the first event type is left
						// out of the spinner.
						showEventDialog(null,null, ContactUtils.hasBirthday(copyEvents, null));
						break;
					}

					if(copyEvents != null && copyEvents.size() == 1){
						showEventDialog(copyEvents,copyEvents .get(0), ContactUtils.hasBirthday(copyEvents, copyEvents.get(0)));
						break;
					}

					if(copyEvents != null &&  copyEvents.size() >1 ){
						final boolean hasTypeString = hasMultipleEventAccounts(copyEvents );
						CharSequence[] items = new CharSequence[copyEvents.size()];
						for (int i = 0 ; i  < copyEvents.size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyEvents.get(i).startDate + ":" + ContactUtils.getEventTypeLabel(getActivity(), copyEvents.get(i).type, copyEvents .get(i).label));
							if(hasTypeString){
								b .append("\n");
								b .append(copyEvents.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showEventDialog(copyEvents,copyEvents .get(which) , ContactUtils.hasBirthday(copyEvents, copyEvents.get(which)));
							}
						});
						add_dialog.create().show();
					}
					break;
				case 9:
					final ArrayList<AddressInfo> copyWebsites = contact.websites;
					if(copyWebsites == null || copyWebsites .isEmpty() ){
						showWebsiteDialog(null,null);
						break;
					}

					if(copyWebsites != null && copyWebsites.size() == 1){
						showWebsiteDialog(copyWebsites,copyWebsites .get(0));
						break;
					}

					if(copyWebsites != null &&  copyWebsites.size() > 1 ){
						final boolean hasTypeString = hasMultipleWebsiteAccounts(copyWebsites );
						CharSequence[] items = new CharSequence[copyWebsites.size()];
						for (int i = 0 ; i  < copyWebsites.size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyWebsites.get(i).url + ":" + ContactUtils.getWebsiteTypeLabel(getActivity(), copyWebsites.get(i).type, copyWebsites .get(i).label));
							if(hasTypeString){
								b .append("\n");
								b .append(copyWebsites.get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess  ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showWebsiteDialog( contact.websites, copyWebsites .get(which));
							}
						});
						add_dialog.create().show();
					}
					break;
				case 10:
					final ArrayList<BaseContact> copyOrganizations = contact .organizations ;
					if(copyOrganizations == null || copyOrganizations .isEmpty()){
						showOrganizationDialog(null,null);
						break;
					}


					if(copyOrganizations != null && copyOrganizations.size() == 1 ){
						showOrganizationDialog(copyOrganizations,  copyOrganizations .get(0));
						break;
					}

					if(copyOrganizations != null   && copyOrganizations .size() > 1 ){
						final boolean hasTypeString = hasMultipleOrganizationAccounts(copyOrganizations );
						CharSequence[] items = new CharSequence[copyOrganizations .size()];
						for (int i = 0 ; i  < copyOrganizations .size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							// Organizations are labelled by company, department and title joined
							// without separators, followed by the type label.
							b .append(formatOrganization(copyOrganizations .get(i)) + ":" + ContactUtils.getOrganizationTypeLabel(getActivity(), copyOrganizations .get(i).type, copyOrganizations.get(i).label ));
							if(hasTypeString){
								b .append("\n");
								b .append(copyOrganizations .get(i).accountName );
							}
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showOrganizationDialog(copyOrganizations, copyOrganizations .get(which));
							}
						});
						add_dialog.create().show();
					}

					break;
				case 11:
					final ArrayList<Recipient > copyMemo = contact.notes;
					if(copyMemo == null || copyMemo .isEmpty() ){
						showMemoDialog(null,null);
						break;
					}

					if(copyMemo != null && copyMemo.size() == 1){
						showMemoDialog(copyMemo,copyMemo .get(0));
						break;
					}

					if(copyMemo != null &&  copyMemo.size() > 1 ){
						// Unlike the other kinds, notes always show an account line, empty when
						// the note has no account name.
						CharSequence[] items = new CharSequence[copyMemo.size()];
						for (int i = 0 ; i  < copyMemo.size(); i ++ ) {
							StringBuilder b = new StringBuilder();
							b .append(copyMemo.get(i).text);
							b .append("\n");
							b .append(copyMemo.get(i).accountName == null ? "" : copyMemo.get(i).accountName );
							items[i] = b.toString();
						}
						AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
						add_dialog.setTitle(getString(R.string.selectDialogMess ));
						add_dialog.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showMemoDialog(copyMemo, copyMemo .get(which));
							}
						});
						add_dialog.create().show();
					}

					break;
				case 12:
					// Last item: the full editor for one of the visible raw contacts.
					pickAccountAndEdit();
					break;
				default:
					break;
				}
			}
		});
		add_dialog.create().show();
	}

	/**
	 * Edits the structured name. A Japanese locale shows the phonetic family and given fields; any
	 * other locale shows a middle-name field instead and leaves the phonetic ones untouched. OK
	 * hands the fields to ContactSaveListener, which writes all name rows that equal the first.
	 */
	protected final void showNameDialog( final List< Organization > list){
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_name_dialog, null) ;
		final EditText seiEdit;
		final EditText naEdit;
		seiEdit =(EditText)addV.findViewById(R.id.seiEdittext);
		naEdit = (EditText)addV.findViewById(R.id.naEdittext);
		seiEdit.setText(contact.familyName);
		naEdit.setText(contact.givenName);
		final EditText furiganaSeiEdit =(EditText)addV.findViewById(R.id.furiganaSeiEdittext);
		final EditText furiganaNaEdit = (EditText)addV.findViewById(R.id.furiganaNaEdittext);
		final EditText  middleNameEdit ;
		// The locale is read once, and the same flag goes to ContactSaveListener so it writes only
		// the fields that were shown.
		final boolean jp = ContactUtils.isJapaneseLocale();
		if(jp){
			furiganaSeiEdit.setText(contact.phoneticFamilyName != null ? contact.phoneticFamilyName : "" );
			furiganaNaEdit.setText(contact.phoneticGivenName != null ? contact.phoneticGivenName : "" );
			// Stays null in the Japanese layout; ContactSaveListener reads it only when jp is
			// false.
			middleNameEdit = null;
		}else{
			middleNameEdit =  (EditText)addV.findViewById(R.id.middleNamedittext);
			middleNameEdit.setText(contact .middleName != null ? contact .middleName : "" );
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.editTitle, getString(R.string.nameName)));
		builder.setView(addV).setPositiveButton("OK", new ContactSaveListener(this,list,jp,naEdit,seiEdit,furiganaSeiEdit,furiganaNaEdit,middleNameEdit ))
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
		// The keyboard opens on the family-name field.
		ContactUtils.showSoftInput(getActivity(),seiEdit);
	}

	/**
	 * Entry point for nicknames. Mode 0 adds, mode 1 edits and mode 2 deletes. A single nickname
	 * is deleted after confirmation or edited directly. Several nicknames show a picker first,
	 * then delete or edit only the chosen one.
	 */
	protected final void chooseNicknameToEdit(final List<Note> list, final int mode ){
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_nickname_dialog, null) ;
		final EditText nicknameEdit = (EditText)addV.findViewById(R.id.nicknameEdittext);
		if(mode == 1 || mode==2){
			if(list!=null&&!list.isEmpty()){
				if( list.size() == 1){
					// Deleting a lone nickname needs no picker, so it goes straight to
					// confirmation.
					if(mode==2){
						confirmDeleteNicknames(list, list.get(0), list.get(0).name, getString(R.string.deleteTitle, getString(R.string.nicknameName)));
						return;
					}
					nicknameEdit.setText(list.get(0).name);
				}else if(list != null && list .size() > 1 ){
					CharSequence[] items = new CharSequence[list .size()];
					for (int i = 0 ; i  < list .size(); i ++ ) {
						// Picker items fall back to "" for nicknames with no name.
						items[i] = list .get(i).name == null ? "" : list .get(i).name;
					}
					AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
					add_dialog.setTitle(getString(R.string.selectDialogMess ));
					add_dialog.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int which) {

							nicknameEdit.setText(list  .get(which).name);
							if(mode==2){
								// Deletion is matched against contact.nicknames, so copies of the
								// same name in other accounts are deleted too.
								confirmDeleteNicknames(contact.nicknames,list.get(which),list .get(which).name,getString(R.string.deleteTitle, getString(R.string.nicknameName)));
								return;
							}
							findMatchingNicknames(list  , list  .get(which));
							showNicknameDialog(addV,mode,nicknameEdit,
									new ArrayList<Note>() {{
										add(list  .get(which));
									}});
						}
					});
					add_dialog.create().show();
					// Returns so the dialog at the end of the method is not opened as well; the
					// picker's choice opens it instead.
					return;
				}
			}
		}

		// A single nickname is edited in its own row.
		showNicknameDialog(addV,mode,nicknameEdit, mode == 1 && list != null && list.size() == 1 ? list : null);
	}

	/**
	 * Shows the nickname field and saves on OK. Mode 0, or no selected rows, inserts a new
	 * nickname into one raw contact, asking for the account when there are several. Mode 1 with
	 * selected rows updates the NAME of each of those rows in one batch.
	 */
	private void showNicknameDialog(final View addV , final int mode,  final EditText nicknameEdit,   final List<Note> selectedList){
		final String title;
		// The title comes from the nicknames field, not from the selected list: add when it is
		// empty or the mode is 0, edit for mode 1, and otherwise no title.
		if(mode == 0 || nicknames == null || nicknames.isEmpty()){
			title = getString(R.string.addNickname);
		}else{
			title = mode==1 ? getString(R.string.editTitle, getString(R.string.nicknameName)) : null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				if(mode == 0 || selectedList == null  ) {
					final List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							try{
								ContentValues values = new ContentValues();
								// The raw contact id is put as a string; the provider takes the
								// column as given.
								values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawContactIdList.get(0).rawContactId));
								values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname .CONTENT_ITEM_TYPE);
								values.put(CommonDataKinds.Nickname .NAME, nicknameEdit.getText().toString());
								getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
								// After a direct insert, refreshContacts is called to bring the
								// screen up to date.
								ContactUtils.refreshContacts(getActivity());
							} catch (Exception   e) {
								e.printStackTrace();
							}

						}else{
							CharSequence[] items = new CharSequence[rawContactIdList.size()];
							for (int i = 0 ; i  < rawContactIdList.size(); i ++ ) {
								// Account picker items fall back to "" for raw contacts without an
								// account name, and their order matches rawContactIdList, so which
								// indexes it directly.
								items[i] = TextUtils.isEmpty(rawContactIdList.get(i).accountName) ? "" : rawContactIdList.get(i).accountName;
							}
							AlertDialog.Builder accountDialog = new AlertDialog.Builder(getActivity());
							accountDialog.setTitle(getString(R.string.selectEditAccountDialogMess));
							accountDialog.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									try{
										ContentValues values = new ContentValues();
										values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawContactIdList.get(which).rawContactId));
										values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Nickname  .CONTENT_ITEM_TYPE);
										values.put(CommonDataKinds.Nickname  .NAME, nicknameEdit.getText().toString());
										getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
										ContactUtils.refreshContacts(getActivity());
									} catch (Exception   e) {
										e.printStackTrace();
									}
								}
							});
							accountDialog.create().show();

						}
					}
					// Returns so the update branch below is not also run for an insert.
					return ;
				}else if(mode == 1 ){
					ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
					if(selectedList!=null){
						for(int i = 0 ; i < selectedList .size(); i ++){
							cpo.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(selectedList .get(i).rawContactId)})
									.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(selectedList .get(i).dataId)})
									.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname .CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Nickname .NAME, nicknameEdit.getText().toString())
									.build());
						}

					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
		ContactUtils.showSoftInput(getActivity(), nicknameEdit);
	}


	/**
	 * Returns every phone in list whose number equals the given one exactly, including the given
	 * entry itself when it is in list. Example: "090-1234" and "0901234" do not match. A null
	 * phone or number gives an empty list.
	 */
	private static ArrayList<CallStats> findMatchingPhones(final ArrayList<CallStats> list , CallStats phone){
		ArrayList<CallStats> tempList = new ArrayList<CallStats>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(phone == null || phone.number == null || !phone.number.equals(list .get(i).number )){
					continue ;
				}
				tempList.add( list.get(i));
			}
		}
		return tempList;

	}

	/**
	 * Deletes every phone row with the same number as the chosen one, after asking the user; value
	 * is the text shown in the question.
	 */
	protected final void confirmDeletePhones(final ArrayList<CallStats> list , CallStats phone, final String value, final String title){
		final ArrayList<CallStats> copyPhones = findMatchingPhones(list, phone);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyPhones.size(); i ++ ){
			idList.add( String.valueOf(copyPhones .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);
	}

	/**
	 * Returns every email in list with exactly the same address; a null entry or address gives an
	 * empty list.
	 */
	private static ArrayList<EmailEntry> findMatchingEmails(final List< EmailEntry> list  , EmailEntry email){
		ArrayList<EmailEntry> tempList = new ArrayList<EmailEntry>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(email == null || email.address == null || !email.address.equals(list .get(i).address )){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;

	}


	/**
	 * Deletes every email row with the same address, after confirmation.
	 */
	protected final void confirmDeleteEmails(final ArrayList<EmailEntry> list ,EmailEntry email, final String value , final String title){
		final ArrayList<EmailEntry>  copyEmails = findMatchingEmails(list  , email);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyEmails .size(); i ++ ){
			idList.add( String.valueOf(copyEmails .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);


	}


	/**
	 * Matches addresses on all seven parts, with Objects.equals so that null matches null. One
	 * differing part, even only the formatted text, excludes a row.
	 */
	private static ArrayList<AddressEntry> findMatchingAddresses(final List< AddressEntry> list  , AddressEntry address){
		ArrayList<AddressEntry> tempList = new ArrayList<AddressEntry>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(address == null
						|| !Objects.equals(address.postcode, list .get(i).postcode )
						|| !Objects.equals(address.country  ,  list .get(i).country  )
						|| !Objects.equals(address.region , list .get(i).region )
						|| !Objects.equals(address.city,   list .get(i).city)
						|| !Objects.equals(address.street ,list .get(i).street)
						|| !Objects.equals(address.neighborhood, list .get(i).neighborhood )
						|| !Objects.equals(address.formattedAddress,list .get(i).formattedAddress)
						){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;

	}

	/**
	 * Deletes every address row that matches on all parts, after confirmation.
	 */
	protected final void confirmDeleteAddresses(final ArrayList<AddressEntry> list ,AddressEntry address, final String value , final String title){
		final ArrayList<AddressEntry>  copyAddresses = findMatchingAddresses(list  ,address );
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyAddresses .size(); i ++ ){
			idList.add( String.valueOf(copyAddresses .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);
	}

	/**
	 * Returns every nickname with exactly the same name; a null entry or name gives an empty list.
	 */
	private static ArrayList<Note> findMatchingNicknames(final List< Note> list  ,Note nickname){
		ArrayList<Note> tempList = new ArrayList<Note>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(nickname == null || nickname.name == null || !nickname.name.equals(list .get(i).name )){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;
	}

	/**
	 * Deletes every nickname row with the same name, after confirmation.
	 */
	protected final void confirmDeleteNicknames(final List<Note> list , Note nickname, final String value, final String title){
		final ArrayList<Note> copyNicknames  = findMatchingNicknames(list , nickname );
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyNicknames.size(); i ++ ){
			idList.add( String.valueOf(copyNicknames .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);
	}
	/**
	 * Matches IM entries on data, protocol number and custom protocol, with null custom protocols
	 * equal to each other.
	 */
	private static ArrayList<ImEntry> findMatchingIms(final List<ImEntry> list  ,ImEntry im){
		ArrayList<ImEntry> tempList = new ArrayList<ImEntry>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(im == null || im.data == null ||  !im.data.equals(list .get(i).data ) || im.protocol != list .get(i).protocol  || !Objects.equals(im.customProtocol,list .get(i).customProtocol)){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;
	}

	/**
	 * Deletes every matching IM row, after confirmation.
	 */
	protected final void confirmDeleteIms(final ArrayList<ImEntry> list ,ImEntry im, final String value, final String title){
		final ArrayList<ImEntry>  copyIms = findMatchingIms(list  , im);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyIms .size(); i ++ ){
			idList.add( String.valueOf(copyIms .get(i).dataId  )) ;
		}
		confirmDelete(idList,value, title);
	}


	/**
	 * Matches events on start date, type number and label, with null labels equal to each other.
	 */
	private static  ArrayList<Email> findMatchingEvents(final List<Email> list  ,Email event){
		ArrayList<Email> tempList = new ArrayList<Email>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(event == null || event.startDate == null ||  !event.startDate.equals(list.get(i).startDate )
						|| event.type != list .get(i).type
						|| !Objects.equals(event.label,list .get(i).label)){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;
	}

	/**
	 * Deletes every matching event row, after confirmation.
	 */
	protected final void confirmDeleteEvents(final ArrayList<Email> list ,final Email event, String value, final String title){
		final ArrayList<Email>  copyEvents = findMatchingEvents(list  ,event);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyEvents .size(); i ++ ){
			idList.add( String.valueOf(copyEvents .get(i).dataId  )) ;
		}
		confirmDelete(idList,value, title);
	}

	/**
	 * Returns every website with exactly the same URL; a null entry or URL gives an empty list.
	 */
	private static ArrayList<AddressInfo> findMatchingWebsites(final List< AddressInfo> list  ,AddressInfo website){
		ArrayList<AddressInfo> tempList = new ArrayList<AddressInfo>();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(website == null || website.url == null || !website.url.equals(list.get(i).url )){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;

	}

	/**
	 * Deletes every website row with the same URL, after confirmation.
	 */
	protected final void confirmDeleteWebsites(final ArrayList<AddressInfo> list ,AddressInfo website, final String value, final String title){
		final ArrayList<AddressInfo>  copyWebsites = findMatchingWebsites(list  , website);

		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyWebsites.size(); i ++ ){
			idList.add( String.valueOf(copyWebsites .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);
	}

	/**
	 * Matches organizations with BaseContact.equals, called on the given entry; a null entry gives
	 * an empty list.
	 */
	private static ArrayList<BaseContact > findMatchingOrganizations(final List< BaseContact > list  ,BaseContact  organization){
		ArrayList<BaseContact > tempList = new ArrayList<BaseContact >();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(organization == null || !organization .equals(list  .get(i))){
					continue ;
				}
				tempList.add( list .get(i));
			}
		}
		return tempList;

	}

	/**
	 * Deletes every organization row that BaseContact.equals matches, after confirmation.
	 */
	protected final void confirmDeleteOrganizations(final ArrayList<BaseContact > list ,BaseContact  organization, String value, final String title){
		final ArrayList<BaseContact > copyOrganizations  = findMatchingOrganizations(list  ,organization);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyOrganizations .size() ; i ++ ){
			idList.add( String.valueOf(copyOrganizations .get(i).dataId) ) ;
		}

		confirmDelete(idList,value, title);
	}

	/**
	 * Returns every note with exactly the same text; a null entry or text gives an empty list.
	 */
	private static ArrayList<Recipient > findMatchingMemos(final List<Recipient > list  ,Recipient  memo){
		ArrayList<Recipient > tempList = new ArrayList<Recipient >();
		if(list != null ){
			for( int i = 0 ; i < list .size(); i ++){
				if(memo == null || memo.text == null ||   !memo.text.equals(list.get(i).text)){
					continue ;
				}

				tempList.add( list .get(i));
			}
		}
		return tempList;
	}

	/**
	 * Deletes every note row with the same text, after confirmation.
	 */
	protected final void confirmDeleteMemos(final ArrayList< Recipient > list  ,Recipient  memo, String value, final String title){
		final ArrayList<Recipient > copyMemos = findMatchingMemos(list,memo);
		final List<String> idList = new ArrayList<String>();
		for(int i = 0 ; i <  copyMemos .size(); i ++ ){
			idList.add( String.valueOf(copyMemos .get(i).dataId) ) ;
		}
		confirmDelete(idList,value, title);
	}

	/**
	 * Asks for confirmation and then deletes each data row by id. Each id is appended to
	 * Data.CONTENT_URI, and then refreshContacts runs. An exception stops the remaining deletes
	 * and skips the refresh, and is only logged. An empty id list deletes nothing but still
	 * refreshes.
	 */
	private void confirmDelete(final List<String> idList,final String value,final String title){
		TextView addNew = new TextView(getActivity() );
		final int padDp = 10 ;
		// 10 dp of padding is converted to pixels for the current screen density.
		final int px = ContactUtils.dpToPx(getActivity(), padDp );
		addNew.setPadding(px, px, px, px);
		String mess = getString(R.string.confirmDeleteText, value);
		addNew.setText(mess);
		TextViewCompat.setTextAppearance(addNew, android.R.style.TextAppearance_Medium);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder .setView(addNew).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				try{
					if(idList != null){
						for(int i = 0 ; i < idList.size(); i ++){
							getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI.buildUpon().appendPath(String.valueOf(idList.get(i))).build(),null,null);
						}
					}
					ContactUtils.refreshContacts(getActivity());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	/**
	 * Joins the non-empty nickname names, each followed by one space. Example: "Bob", "" and "Rob"
	 * give "Bob Rob ".
	 */
	protected final String joinNicknames(){
		StringBuilder b = new StringBuilder();
		if(nicknames != null && nicknames.size() >  0) {
			for(int i = 0 ;  i < nicknames.size() ; i++){
				if(!TextUtils.isEmpty(nicknames.get(i).name)){
					b.append(nicknames.get(i).name);
					b.append(" ");
				}
			}
		}
		return b.toString();
	}

	/**
	 * Shows the add menu. The note item is offered only when the contact has no notes yet; it then
	 * becomes position 9, and positions 0 to 8 stay fixed so the switch cases match in both cases.
	 */
	protected final void showAddMenu(){
		CharSequence[] items;
		if(contact != null){
			if(contact.notes != null && !contact.notes.isEmpty()){
				items = new CharSequence[9];
			}else{
				items = new CharSequence[10];
				items[9] = getString(R.string.addMemo);
			}
		}else{
			items = null;
		}
		items[0] = getString(R.string.addNickname);
		items[1] = getString(R.string.addPhoneNumber);
		items[2] = getString(R.string.addEmail);
		items[3] = getString(R.string.addIm);
		items[4] = getString(R.string.addAddress);
		items[5] = getString(R.string.addEvent);
		items[6] = getString(R.string.addwebSite);
		items[7] = getString(R.string.addOrganization);
		items[8] = getString(R.string.addContact);
		AlertDialog.Builder add_dialog = new AlertDialog.Builder(getActivity());
		add_dialog.setTitle(getString(R.string.selectDialogMess));
		add_dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					// Mode 0 makes chooseNicknameToEdit skip every existing nickname and open an
					// empty add dialog.
					chooseNicknameToEdit(contact.nicknames, 0);
					break;
				case 1:
					showPhoneDialog(null,null);
					break;
				case 2:
					showEmailDialog(null,null);
					break;
				case 3:
					showImDialog(null,null);
					break;
				case 4:
					showAddressDialog(null,null);
					break;
				case 5:
					showEventDialog(null,null, ContactUtils.hasBirthday(contact.events, null));
					break;
				case 6:
					showWebsiteDialog(null,null);
					break;
				case 7:
					showOrganizationDialog(null,null);
					break;
				case 8:
					try {
						// Hands off to the system's new-contact screen; any failure is reported
						// through ContactUtils.reportError.
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						startActivity(intent);
					} catch (Exception e) {
						ContactUtils.reportError();
						e.printStackTrace();
					}
					break;
				case 9:
					showMemoDialog(null,null);
					break;
				default:
					break;
				}
			}
		});
		add_dialog.create().show();
	}

	/**
	 * Opens the group dialog for the contact's only raw contact, or asks which account's raw
	 * contact to use when there are several; with no raw contacts nothing opens.
	 */
	protected final void chooseAccountForGroups(final ArrayList<GroupEntry> memberships){
		final List<ContactRow> rawContactIdList = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
		if(!rawContactIdList.isEmpty()){
			if(rawContactIdList.size() == 1){
				showGroupDialog(memberships, rawContactIdList.get(0));
				return;
			}
			CharSequence[] items = new CharSequence[rawContactIdList.size()];
			for (int i = 0 ; i  < rawContactIdList.size(); i ++ ) {
				items[i] = TextUtils.isEmpty(rawContactIdList.get(i).accountName) ? "" : rawContactIdList.get(i).accountName;
			}
			AlertDialog.Builder accountDialog = new AlertDialog.Builder(getActivity());
			accountDialog.setTitle(getString(R.string.selectEditAccountDialogMess));
			accountDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showGroupDialog(memberships, rawContactIdList.get(which));
				}
			});
			accountDialog.create().show();
		}
	}

	/**
	 * Lists the groups of the given account with the contact's current memberships checked, then
	 * applies the differences on OK. Unchecked current groups get their membership rows deleted;
	 * newly checked groups get membership rows inserted. groupCount follows each change, and a
	 * result of zero or fewer groups is refused with a toast.
	 */
	private void showGroupDialog(ArrayList<GroupEntry> memberships, final ContactRow account){
		Map<String, Object> groupMap = ContactUtils.loadGroups(getActivity(), true);
		// Maps each group id the contact belongs to onto its membership data id; only the keys are
		// used below.
		final Map<Object, Object> memberMap = new HashMap<Object, Object>();
		if(memberships != null && !memberships.isEmpty()){
			for(int i = 0 ; i < memberships.size(); i ++){
				memberMap.put(memberships.get(i).groupId, memberships.get(i).dataId);
			}
		}
		// Nothing is shown when no group data loads or the list is empty.
		if(groupMap != null && (List) groupMap.get("DATA") != null && ((List) groupMap.get("DATA")).size() > 0){
			View addV = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.group_select, null);
			List allGroups = ContactUtils.toGroupEntries(ContactsApplication.getInstance(),
					ContactUtils.extractGroupIds((List) groupMap.get("DATA")));
			final List<GroupEntry> accountGroups = new ArrayList<GroupEntry>();
			for(int i = 0 ; i < allGroups.size(); i ++){
				GroupEntry group = (GroupEntry) allGroups.get(i);
				// Only groups whose account type and name both equal the raw contact's are listed;
				// an account with a null type or name matches no group.
				if(account != null && account.accountType != null && account.accountName != null
						&& account.accountType.equals(group.accountType)
						&& account.accountName.equals(group.accountName)){
					accountGroups.add(group);
				}
			}
			for(int i = 0 ; i < accountGroups.size(); i ++){
				if(memberMap.containsKey(accountGroups.get(i).groupId)){
					accountGroups.get(i).checked = true;
				}
				// Groups with system id "Contacts" are marked locked.
				if("Contacts".equals(accountGroups.get(i).systemId)){
					accountGroups.get(i).locked = true;
				}
			}
			final GroupListAdapter adapter = new GroupListAdapter(getActivity(), accountGroups);
			ListView listView = (ListView) addV.findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckBox box = (CheckBox) view.findViewById(R.id.groupCheckBox);
					// A click toggles the group only while its checkbox is enabled, and the model
					// and the checkbox are flipped together.
					if(box.isEnabled()){
						adapter.getGroup(position).checked = !box.isChecked();
						box.setChecked(!box.isChecked());
					}
				}
			});
			final ArrayList<GroupEntry> selectedGroups = new ArrayList<GroupEntry>();
			// The dialog cannot be dismissed by back or outside touches, so only OK or Cancel
			// closes it.
			new AlertDialog.Builder(getActivity()).setIcon(R.mipmap.ic_launcher_round).setTitle("").setView(addV)
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					List<GroupEntry> groups = adapter.groups;
					if(groups != null){
						for(int i = 0 ; i < groups.size(); i ++){
							GroupEntry group = groups.get(i);
							if(group.checked){
								selectedGroups.add(group);
							}
						}
					}
					ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
					// Saved so that a refused change can restore the count.
					final int countBefore = groupCount;
					if(account != null){
						for(int i = 0 ; i < accountGroups.size(); i ++){
							GroupEntry group = accountGroups.get(i);
							if(memberMap.containsKey(group.groupId) && !group.checked){
								groupCount--;
								// Removal matches on mimetype, raw contact and data1, which holds
								// the group row id for membership rows.
								cpo.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
										.withSelection("mimetype = ? AND raw_contact_id = ? AND data1 = ?",
												new String[]{CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(account.rawContactId),
														String.valueOf(group.groupId)}).build());
							}else if(!memberMap.containsKey(group.groupId) && group.checked){
								groupCount++;
								cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
										.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
										.withValue(ContactsContract.Data.RAW_CONTACT_ID, account.rawContactId)
										.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, String.valueOf(group.groupId)).build());
							}
						}
					}
					// Example: with groupCount 1, unchecking the only group brings it to 0;
					// nothing is applied, and the toast is shown.
					if(groupCount <= 0){
						// Nothing is applied, so the count goes back to what it was.
						groupCount = countBefore;
						ContactUtils.showToast(getActivity(), getString(R.string.noGroupErrorMess));
						return;
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}

	/**
	 * Adds or edits a phone number. Spinner positions index R.array.editPhoneNumberValues, where
	 * "0" is the custom type and shows a label field. A null copyPhone inserts into one raw
	 * contact, asking for the account when needed. Otherwise every row in list with the same
	 * number is updated with the new number, type and label.
	 */
	protected final void showPhoneDialog(final ArrayList<CallStats> list , final CallStats copyPhone){
		final TypedArray labels = getResources().obtainTypedArray(R.array.editPhoneNumberValues);
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_phone_dialog, null) ;
		final Spinner typeSpin = (Spinner) addV.findViewById(R.id.spinner);
		final EditText labelEdit = (EditText) addV.findViewById(R.id.customEdittext);
		EditText phoneEdit = null;
		phoneEdit = (EditText)addV.findViewById(R.id.edittext);
		final EditText editText = phoneEdit;
		// The spinner's existing adapter is reused, so its items must line up one to one with the
		// values array.
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) typeSpin.getAdapter();
		typeSpin.setAdapter(adapter);
		if(copyPhone == null){
			typeSpin.setSelection(0);
		}else{
			if(copyPhone.type == CommonDataKinds.Phone.TYPE_CUSTOM){
				// A custom phone selects the last spinner item and puts its label in the custom
				// field.
				typeSpin.setSelection(adapter.getCount() - 1);
				labelEdit.setText(copyPhone.label);
			}else{
				typeSpin.setSelection(adapter .getPosition(ContactUtils.getPhoneTypeLabel(getActivity(), copyPhone.type , copyPhone .label)));
			}
		}

		typeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				// Choosing a type changes copyPhone in place: the custom type takes the field's
				// current text, other types clear the label.
				final String typeString = labels.getString(spinner.getSelectedItemPosition());
				if("0".equals(typeString) ){
					labelEdit.getLayoutParams().height = editText.getLayoutParams().height ;
					labelEdit.setVisibility(View.VISIBLE);
					labelEdit.requestFocus();
					if(copyPhone != null ){
						copyPhone.label = labelEdit.getText().toString();
						copyPhone.type = CommonDataKinds.Phone.TYPE_CUSTOM;
					}
				}else{
					labelEdit.getLayoutParams().height = 0 ;
					labelEdit.setVisibility(View.GONE);
					if(copyPhone != null ){
						copyPhone.label = null;
						copyPhone.type = Integer.parseInt(typeString);
					}
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		if(copyPhone != null){
			editText.setText(copyPhone.number);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyPhone == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.phoneNumberName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.phoneNumberName)));
		}
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				// The type value is read from the array at the spinner's current position, and the
				// label starts as the spinner's visible text.
				String typeString = labels.getString(typeSpin.getSelectedItemPosition());
				String labelString  = typeSpin.getSelectedItem().toString();
				// When ContactUtils.isCustomLabel accepts the value, the type is stored as "0"
				// with the spinner text as label. Otherwise the custom field's text is the label,
				// or null when that field is empty.
				if(ContactUtils.isCustomLabel(typeString) ){
					typeString = "0";
				}else{
					if(labelEdit != null && !TextUtils.isEmpty(labelEdit.getText())){
						labelString = labelEdit.getText().toString();
					}else{
						labelString = null ;
					}
				}

				if(copyPhone == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							insertPhone(ContactEditorFragment.this, editText.getText().toString(), typeString, labelString, rawContactIdList.get(0).rawContactId);
							// Returns before the update branch; the typed array is recycled only
							// on the edit path.
							return ;
						}
						chooseAccountForPhone(ContactEditorFragment.this, rawContactIdList, editText.getText().toString(), typeString, labelString);
					}
					return ;
				}
				ArrayList<ContentProviderOperation > records = new ArrayList<ContentProviderOperation > ();
				// Matching is done on the number, so the same number held by several accounts is
				// updated in all of them.
				ArrayList<CallStats> activePhones = findMatchingPhones(list , copyPhone);
				if(activePhones != null){
					for(int i =0 ; i < activePhones.size(); i ++){
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activePhones.get(i).rawContactId)})
								.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activePhones.get(i).dataId)})
								.withValue(ContactsContract.Data.MIMETYPE,CommonDataKinds.Phone  .CONTENT_ITEM_TYPE)
								.withValue(CommonDataKinds.Phone  .NUMBER, editText.getText().toString())
								.withValue(CommonDataKinds.Phone  .TYPE,typeString)
								.withValue(CommonDataKinds.Phone  .LABEL,labelString);
						records.add(builder.build());
					}
				}
				new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
				labels.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		// The keyboard opens on the custom label for a custom phone, otherwise on the number
		// field.
		if(copyPhone != null  &&  copyPhone.type  == CommonDataKinds.Phone.TYPE_CUSTOM  ){
			ContactUtils.showSoftInput(getActivity(),labelEdit);
		}else{
			ContactUtils.showSoftInput(getActivity(),editText);
		}
	}

	/**
	 * Adds or edits an email address, following the same steps as showPhoneDialog with
	 * R.array.editEmailValues. Edits update every row in list with the same address.
	 */
	protected final void showEmailDialog( final List< EmailEntry> list,final EmailEntry copyEmail){
		final TypedArray labels = getResources().obtainTypedArray(R.array.editEmailValues);
		View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_email_dialog, null) ;
		final Spinner typeSpin = (Spinner) addV.findViewById(R.id.spinner);
		final EditText labelEdit = (EditText) addV.findViewById(R.id.customEdittext);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) typeSpin.getAdapter();
		if(copyEmail == null){
			typeSpin.setSelection(0);
		}else{
			if(copyEmail.type == CommonDataKinds.Email.TYPE_CUSTOM){
				typeSpin.setSelection(adapter.getCount() - 1);
				labelEdit.setText(copyEmail.label);
			}else{
				typeSpin.setSelection(adapter .getPosition(ContactUtils.getEmailTypeLabel(getActivity(), copyEmail.type , copyEmail .label)));
			}
		}
		EditText emailEdit = (EditText) addV.findViewById(R.id.edittext);
		final EditText editText2 = emailEdit;
		if(copyEmail != null){
			editText2.setText(copyEmail.address);
		}
		typeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				String typeString = labels.getString(spinner.getSelectedItemPosition());
				if("0".equals(typeString) ){
					labelEdit.getLayoutParams().height = editText2.getLayoutParams().height ;
					labelEdit.setVisibility(View.VISIBLE);
					labelEdit.requestFocus();
					if(copyEmail != null ){
						copyEmail.label = labelEdit.getText().toString();
						copyEmail.type = CommonDataKinds.Email.TYPE_CUSTOM;
					}

				}else{
					labelEdit.getLayoutParams().height = 0 ;
					labelEdit.setVisibility(View.GONE);
					if(copyEmail != null ){
						copyEmail.label = null;
						copyEmail.type = Integer.parseInt(typeString);
					}

				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyEmail == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.emailName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.emailName)));
		}

		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				String typeString = labels.getString(typeSpin.getSelectedItemPosition());
				String labelString  = typeSpin.getSelectedItem().toString();
				if(ContactUtils.isCustomLabel(typeString)){
					typeString = "0";
				}else{
					// A type value of "4" is also stored as "0", with the spinner's visible text
					// as the label.
					if("4".equals(typeString) ){
						typeString = "0";
					}else{
						if(labelEdit != null && !TextUtils.isEmpty(labelEdit.getText())){
							labelString = labelEdit.getText().toString();
						}else{
							labelString = null ;
						}
					}
				}

				// A new email goes into the only raw contact, or into the one chosen in the
				// account picker.
				if(copyEmail == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							insertEmail(ContactEditorFragment.this, editText2.getText().toString(), typeString, labelString, rawContactIdList.get(0).rawContactId);
						}else{
							chooseAccountForEmail(ContactEditorFragment.this, rawContactIdList, editText2.getText().toString(), typeString, labelString);
						}
					}
				}else{
					ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
					ArrayList<EmailEntry> activeEmails = findMatchingEmails(list, copyEmail);
					if(activeEmails != null){
						for(int i =0 ; i < activeEmails .size(); i ++ ){
							cpo.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeEmails .get(i).rawContactId)})
									.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeEmails .get(i).dataId)})
									.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email .CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Email .DATA,  editText2.getText().toString())
									.withValue(CommonDataKinds.Email  .TYPE,typeString)
									.withValue(CommonDataKinds.Email  .LABEL,labelString)
									.build());
						}
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , cpo );
				}
				// Recycled on both the add and the edit path, after the last read of the values.
				labels.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		if(copyEmail != null  &&  copyEmail.type  == CommonDataKinds.Email.TYPE_CUSTOM ){
			ContactUtils.showSoftInput(getActivity(),labelEdit);
		}else{
			ContactUtils.showSoftInput(getActivity(),editText2);
		}
	}

	/**
	 * Adds or edits a postal address. An existing address is shown either as structured fields or
	 * as one formatted-address field, decided by comparing its parts with its formatted text. An
	 * edit then writes either the structured columns or FORMATTED_ADDRESS to every row that
	 * matches on all parts. A new address always inserts the structured fields.
	 */
	protected final void showAddressDialog(final List< AddressEntry> list , final AddressEntry copyAddress){
		String before = "";
		if(copyAddress != null){
			String postcode = copyAddress.postcode != null ? copyAddress.postcode : "";
			String country = copyAddress.country != null ? copyAddress.country : "";
			String region = copyAddress.region != null ? copyAddress.region : "";
			String city = copyAddress.city != null ? copyAddress.city : "";
			String neighborhood = copyAddress.neighborhood != null ? copyAddress.neighborhood : "";
			String street = copyAddress.street != null ? copyAddress.street : "";
			StringBuilder b = new StringBuilder();
			// The parts are joined in locale order: Japanese puts country and postcode first, then
			// region to street; others put street first and end with region, postcode and country.
			if(ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale ) ){
				b .append(country + postcode);
				b .append(region + city+ neighborhood+ street);
			}else{
				b .append(street + neighborhood);
				b .append(city +  region  + " " +  postcode  + " " +   country);
			}
			before =  b.toString();
		}

		// Spinner positions index R.array.editAddressValues, where "0" is the custom type.
		final TypedArray curEntries = getResources().obtainTypedArray(R.array.editAddressValues);
		View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_address_dialog, null) ;
		final Spinner type_spinner = (Spinner) addV.findViewById(R.id.spinner);
		EditText curEdit = null;
		final EditText postCodeEdit = (EditText) addV.findViewById(R.id.postCode);
		curEdit = (EditText) addV.findViewById(R.id.customEdittext);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) type_spinner.getAdapter();
		if(copyAddress == null){
			type_spinner.setSelection(0);
		}else{
			if(copyAddress.type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
				type_spinner.setSelection(adapter.getCount() - 1);
				// The postcode field is filled for both custom and predefined types; the custom
				// label is filled only for the custom type.
				postCodeEdit .setText(copyAddress.postcode);
				curEdit.setText(copyAddress.label);
			}else{
				postCodeEdit .setText(copyAddress.postcode);
				type_spinner.setSelection(adapter .getPosition(ContactUtils.getAddressTypeLabel(getActivity(), copyAddress.type , copyAddress .label)));
			}
		}

		final EditText labelEdit = curEdit;
		type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				String typeString = curEntries.getString(spinner.getSelectedItemPosition());
				if("0".equals(typeString) ){
					labelEdit.getLayoutParams().height = postCodeEdit .getLayoutParams().height;
					labelEdit.setVisibility(View.VISIBLE);
					labelEdit.requestFocus();
					if(copyAddress != null ){
						copyAddress.label = labelEdit.getText().toString();
						copyAddress.type = CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
					}
				}else{
					labelEdit.getLayoutParams().height = 0 ;
					labelEdit.setVisibility(View.GONE);
					if(copyAddress != null ){
						copyAddress.label = null;
						copyAddress.type = Integer.parseInt(typeString);
					}
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		final EditText countryEdit = (EditText) addV.findViewById(R.id.country);
		final EditText regionEdit = (EditText) addV.findViewById(R.id.region);
		final EditText cityEdit =  (EditText) addV.findViewById(R.id.city);
		final EditText blockEdit = (EditText) addV.findViewById(R.id.neighborhood);
		final EditText streetEdit = (EditText) addV.findViewById(R.id.street);
		final EditText addressEdit = (EditText) addV.findViewById(R.id.formattedAddress);
		boolean hasSame = false ;
		boolean hasNull = false ;
		if(copyAddress != null ){
			String tmpK = copyAddress.formattedAddress;
			if(!TextUtils.isEmpty(tmpK)){
				// Spaces and newlines are removed from the formatted text so that it can be
				// compared with the joined parts.
				tmpK = tmpK .replaceAll(" ", "").replaceAll("\\n", "");
			}
			// addresses that only exist as a formatted string are edited as one field
			if(!TextUtils.isEmpty(copyAddress.street) && !TextUtils.isEmpty(copyAddress.formattedAddress)
					&& copyAddress.street .equals(copyAddress.formattedAddress) ){
				hasSame = true ;
			}else if(!TextUtils.isEmpty(before) && !TextUtils.isEmpty(tmpK)
					&& !before.replaceAll(" ", "").equals(tmpK)){
				hasNull = true ;
			}
			if(hasSame || hasNull){
				addressEdit.setVisibility(View.VISIBLE);
				if(hasSame){
					// When street and formatted text are equal, the street is shown in the single
					// field; otherwise the formatted text is.
					addressEdit .setText(copyAddress.street);
				}else{
					addressEdit . setText(copyAddress.formattedAddress);
				}

				postCodeEdit.setVisibility(View.GONE);
				countryEdit.setVisibility(View.GONE);
				regionEdit.setVisibility(View.GONE);
				cityEdit.setVisibility(View.GONE);
				blockEdit.setVisibility(View.GONE);
				streetEdit.setVisibility(View.GONE);
			}else{
				countryEdit  . setText(copyAddress.country);
				regionEdit   .setText(copyAddress.region);
				cityEdit.setText(copyAddress.city);
				streetEdit.setText(copyAddress.street);
				// The neighbourhood field is shown only when the address has one, and it is
				// cleared otherwise.
				if(!TextUtils.isEmpty(copyAddress.neighborhood)){
					blockEdit.setVisibility(View.VISIBLE);
					blockEdit.setText(copyAddress.neighborhood);
				}else{
					blockEdit.setVisibility(View.GONE);
					blockEdit.setText("");
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyAddress == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.addressName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.addressName)));
		}
		// Final copies of the two flags so that the OK listener can read them.
		final boolean hasSame2 = hasSame ;
		final boolean hasNull2 = hasNull ;
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				String typeString  = curEntries.getString(type_spinner.getSelectedItemPosition());
				type_spinner.getSelectedItem();
				String labelString = null;
				// The custom field's text is always taken as the label, whichever type is chosen.
				if(labelEdit != null && labelEdit.getText() != null ){
					labelString = labelEdit .getText().toString();
				}
				if(copyAddress == null){
					// New addresses insert the structured fields only; the single formatted field
					// is not read on this path.
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(rawContactIdList .isEmpty() == false) {
						if(rawContactIdList.size() == 1){
							insertAddress(ContactEditorFragment.this, postCodeEdit.getText().toString(), countryEdit.getText().toString(),
									regionEdit.getText().toString(), cityEdit.getText().toString(), blockEdit.getText().toString(),
									streetEdit.getText().toString(), typeString, labelString, rawContactIdList.get(0).rawContactId);
						}else{
							chooseAccountForAddress(ContactEditorFragment.this, rawContactIdList, postCodeEdit.getText().toString(), countryEdit.getText().toString(),
									regionEdit.getText().toString(), cityEdit.getText().toString(),blockEdit.getText().toString(),
									streetEdit.getText().toString(), typeString,labelString);
						}
					}
				}else{
					ArrayList<ContentProviderOperation > records = new ArrayList< ContentProviderOperation> ();
					ArrayList<AddressEntry> activeAddress  = findMatchingAddresses(list,copyAddress);
					if(activeAddress != null){
						for(int i =0 ; i < activeAddress.size() ; i ++){
							// The flags chosen when the dialog opened decide which columns are
							// written: the structured parts, or only FORMATTED_ADDRESS together
							// with type and label.
							if(!hasSame2  && !hasNull2){
								records. add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
										.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeAddress.get(i).rawContactId)})
										.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeAddress.get(i).dataId)})
										.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal .CONTENT_ITEM_TYPE)
										.withValue(CommonDataKinds.StructuredPostal .POSTCODE,  postCodeEdit .getText() .toString())
										.withValue(CommonDataKinds.StructuredPostal .COUNTRY, countryEdit .getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .REGION, regionEdit.getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .CITY, cityEdit.getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .NEIGHBORHOOD,blockEdit.getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .STREET, streetEdit.getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .TYPE, typeString)
										.withValue(CommonDataKinds.StructuredPostal .LABEL,labelString)
										.build());
							}else{
								records .add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
										.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeAddress.get(i).rawContactId)})
										.withSelection(ContactsContract.Data._ID+ " = ?",new String[]{String.valueOf(activeAddress.get(i).dataId)})
										.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal .CONTENT_ITEM_TYPE)
										.withValue(CommonDataKinds.StructuredPostal .FORMATTED_ADDRESS, addressEdit.getText().toString())
										.withValue(CommonDataKinds.StructuredPostal .TYPE, typeString)
										.withValue(CommonDataKinds.StructuredPostal .LABEL,labelString)
										.build());
							}
						}
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
				}
				// Recycled after the last read of the type values, on both paths.
				curEntries.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		if(copyAddress != null && copyAddress.type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
			ContactUtils.showSoftInput(getActivity(), labelEdit);
		}else{
			// The keyboard opens on the single field or the postcode for Japanese layouts, and on
			// the street field for others.
			if(ContactUtils.isJapaneseLocale()){
				if(hasSame || hasNull){
					ContactUtils.showSoftInput(getActivity(), addressEdit);
				}else{
					ContactUtils.showSoftInput(getActivity(), postCodeEdit);
				}
			}else{
				ContactUtils.showSoftInput(getActivity(), streetEdit);
			}

		}
	}

	/**
	 * Adds or edits an instant-messaging entry. Spinner positions index R.array.editIMValues,
	 * where "-1" is the custom protocol and shows a field for its name. Edits update every row
	 * matching data, protocol and custom protocol.
	 */
	protected final void showImDialog(final List< ImEntry> list,final ImEntry copyIm){
		final TypedArray curEntries = getResources().obtainTypedArray(R.array.editIMValues);
		View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_im_dialog, null) ;
		final Spinner imSpinner = (Spinner) addV.findViewById(R.id.spinner);
		final EditText labelEdit = (EditText) addV.findViewById(R.id.customEdittext);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) imSpinner.getAdapter();
		if(copyIm == null){
			imSpinner.setSelection(0);
		}else{
			// A custom protocol selects the last spinner item and shows its name in the visible
			// custom field.
			if(copyIm .protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM){
				imSpinner.setSelection(adapter.getCount() - 1);
				labelEdit.setVisibility(View.VISIBLE);
				labelEdit.setText(copyIm.customProtocol);
			}else{
				imSpinner.setSelection(adapter .getPosition(ContactUtils.getImProtocolLabel(copyIm .protocol, copyIm.customProtocol)));
			}
		}

		EditText imEdit = (EditText) addV.findViewById(R.id.edittext);
		final EditText imEdit2 = imEdit;
		if(copyIm != null){
			imEdit2.setText(copyIm.data);
		}
		imSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				String typeString = curEntries.getString(spinner.getSelectedItemPosition());
				// The custom protocol is "-1" here, where the other dialogs use "0" for custom.
				if("-1".equals(typeString) ){
					labelEdit.getLayoutParams().height = imEdit2 .getLayoutParams().height;
					labelEdit.requestFocus();
					labelEdit.setVisibility(View.VISIBLE);
					if(copyIm != null ){
						copyIm.customProtocol = labelEdit.getText().toString();
						copyIm.protocol = CommonDataKinds.Im.PROTOCOL_CUSTOM;
					}
				}else{
					labelEdit.getLayoutParams().height = 0 ;
					labelEdit.setVisibility(View.GONE);
					if(copyIm != null ){
						copyIm.customProtocol = null;
						copyIm.protocol = Integer.parseInt(typeString);
					}
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyIm == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.imName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.imName)));
		}
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				String typeString  = curEntries.getString(imSpinner.getSelectedItemPosition());
				imSpinner.getSelectedItem();
				String protocolstring  = null;
				// The custom field's text is always written as CUSTOM_PROTOCOL, whichever protocol
				// is chosen.
				if(labelEdit != null && labelEdit.getText() != null ){
					protocolstring = labelEdit .getText().toString();
				}

				if(copyIm == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							// A new IM entry goes into the only raw contact or into the one chosen
							// in the account picker.
							insertIm(ContactEditorFragment.this, imEdit2.getText().toString(), typeString, protocolstring, rawContactIdList.get(0).rawContactId);
						}else{
							chooseAccountForIm(ContactEditorFragment.this, rawContactIdList, imEdit2.getText().toString(), typeString, protocolstring);
						}
					}
				}else{
					ArrayList<ContentProviderOperation > records = new ArrayList<ContentProviderOperation > ();
					ArrayList< ImEntry> activeIms = findMatchingIms(list,copyIm);
					if(activeIms != null){
						for(int i =0 ; i < activeIms.size(); i ++){
							records.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeIms.get(i).rawContactId)})
									.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeIms.get(i).dataId)})
									.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Im .CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Im .DATA, imEdit2 .getText().toString())
									.withValue(CommonDataKinds.Im .PROTOCOL, typeString)
									.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL,protocolstring)
									.build());
						}
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
				}
				// Recycled after the last read of the protocol values, on both paths.
				curEntries.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		if(copyIm != null  &&  copyIm.protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM){
			ContactUtils.showSoftInput(getActivity(),labelEdit);
		}else{
			ContactUtils.showSoftInput(getActivity(),imEdit2);
		}
	}

	/**
	 * Adds or edits a website. Spinner positions index R.array.editWebSiteValues, where "0" is the
	 * custom type. Edits update rows in list with the same URL, writing URL, type and label.
	 */
	protected final void showWebsiteDialog(final List< AddressInfo> list,final AddressInfo copyWebsite){
		final TypedArray labels = getResources().obtainTypedArray(R.array.editWebSiteValues);
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_website_dialog, null) ;
		final Spinner typeSpin = (Spinner) addV.findViewById(R.id.spinner);
		final EditText labelEdit = (EditText) addV.findViewById(R.id.customEdittext);
		EditText webEdit = (EditText) addV.findViewById(R.id.edittext);
		final EditText addressEdit = webEdit ;
		if(copyWebsite != null){
			addressEdit.setText(copyWebsite.url);
		}
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) typeSpin.getAdapter();
		if(copyWebsite == null){
			typeSpin.setSelection(0);
		}else{
			if(copyWebsite.type == CommonDataKinds.Website.TYPE_CUSTOM){
				typeSpin.setSelection(adapter.getCount() - 1);
				labelEdit.setText(copyWebsite.label);
			}else{
				typeSpin.setSelection(adapter .getPosition(ContactUtils.getWebsiteTypeLabel(getActivity(), copyWebsite.type , copyWebsite .label)));
			}
		}

		typeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				String typeString = labels.getString(spinner.getSelectedItemPosition());
				if("0".equals(typeString) ){
					labelEdit.getLayoutParams().height = addressEdit .getLayoutParams().height;
					labelEdit.setVisibility(View.VISIBLE);
					labelEdit.requestFocus();
					if(copyWebsite != null ){
						copyWebsite.label = labelEdit.getText().toString();
						copyWebsite.type = CommonDataKinds.Website.TYPE_CUSTOM;
					}
				}else{
					labelEdit.getLayoutParams().height = 0 ;
					labelEdit.setVisibility(View.GONE);
					if(copyWebsite != null ){
						copyWebsite.label = null;
						copyWebsite.type = Integer.parseInt(typeString);
					}
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyWebsite == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.websiteName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.websiteName)));
		}
		builder.setView(addV ).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				String typeString  = labels.getString(typeSpin.getSelectedItemPosition());
				typeSpin.getSelectedItem();
				// The custom field's text is always taken as the label.
				String labelString  = null;
				if(labelEdit != null && labelEdit.getText() != null ){
					labelString = labelEdit .getText().toString();
				}
				if(copyWebsite == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							// A new website goes into the only raw contact, or into the one chosen
							// in the account picker.
							insertWebsite(ContactEditorFragment.this, addressEdit.getText().toString(), typeString, labelString, rawContactIdList.get(0).rawContactId);
						}else{
							chooseAccountForWebsite(ContactEditorFragment.this, rawContactIdList, addressEdit.getText().toString(), typeString, labelString);
						}
					}
				}else{
					ArrayList<ContentProviderOperation > records = new ArrayList<ContentProviderOperation > ();
					ArrayList<AddressInfo> activeWebsites = findMatchingWebsites(list , copyWebsite);
					if(activeWebsites != null){
						for(int i =0 ; i < activeWebsites.size(); i ++){
							records.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeWebsites.get(i).dataId)})
									.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeWebsites.get(i).dataId)})
									.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website .CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Website .DATA, addressEdit.getText().toString())
									.withValue(CommonDataKinds.Website .TYPE,typeString)
									.withValue(CommonDataKinds.Website .LABEL,labelString)
									.build());
						}
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
				}
				// Recycled after the last read of the type values, on both paths.
				labels.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		if(copyWebsite != null && copyWebsite.type == CommonDataKinds.Website.TYPE_CUSTOM){
			ContactUtils.showSoftInput(getActivity(), labelEdit);
		}else{
			ContactUtils.showSoftInput(getActivity(), addressEdit);
		}
	}

	/**
	 * Adds or edits an organization with company, department and job title. Spinner positions
	 * index R.array.editOrgValues, where "0" is the custom type. Edits update every row that
	 * BaseContact.equals matches.
	 */
	protected final void showOrganizationDialog(final List< BaseContact> list,final BaseContact copyOrganization ){
		final TypedArray typeEntries = getResources().obtainTypedArray(R.array.editOrgValues);
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_org_dialog, null) ;
		final Spinner type_spinner = (Spinner) addV.findViewById(R.id.spinner);
		final EditText typeLabelEdit = (EditText) addV.findViewById(R.id.customEdittext);
		EditText nameEdit = (EditText) addV.findViewById(R.id.companyEdittext);
		final EditText nameEdit2 = nameEdit ;
		if(copyOrganization != null){
			nameEdit2.setText(copyOrganization.company);
		}

		ArrayAdapter<String> adapter = (ArrayAdapter<String>) type_spinner.getAdapter();
		if(copyOrganization == null){
			type_spinner.setSelection(0);
		}else{
			if(copyOrganization.type == CommonDataKinds.Organization.TYPE_CUSTOM){
				type_spinner.setSelection(adapter.getCount() - 1);
				typeLabelEdit.setText(copyOrganization.label);
			}else{
				type_spinner.setSelection(adapter .getPosition(ContactUtils.getOrganizationTypeLabel(getActivity(), copyOrganization.type , copyOrganization .label)));
			}
		}

		type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Spinner spinner = (Spinner) arg0;
				String typeString = typeEntries.getString(spinner.getSelectedItemPosition());
				// Choosing the custom type shows the label field at the company field's height and
				// sets copyOrganization to custom.
				if("0".equals(typeString) ){
					typeLabelEdit.getLayoutParams().height = nameEdit2.getLayoutParams().height;
					typeLabelEdit.setVisibility(View.VISIBLE);
					typeLabelEdit.requestFocus();
					if(copyOrganization != null ){
						copyOrganization.label = typeLabelEdit.getText().toString();
						copyOrganization.type = CommonDataKinds.Organization.TYPE_CUSTOM;
					}
				}else{
					typeLabelEdit.getLayoutParams().height = 0 ;
					typeLabelEdit.setVisibility(View.GONE);
					if(copyOrganization != null ){
						copyOrganization.label = null;
						copyOrganization .type = Integer.parseInt(typeString);
					}
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		final EditText departmentEdit = (EditText) addV.findViewById(R.id.departmentEdittext);
		if(copyOrganization != null){
			departmentEdit.setText(copyOrganization.department);
		}

		final EditText jobEdit = (EditText) addV.findViewById(R.id.positionEdittext);
		if(copyOrganization != null){
			jobEdit.setText(copyOrganization.jobTitle);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyOrganization == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.organizationName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.organizationName)));
		}
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				String typeString  = typeEntries.getString(type_spinner.getSelectedItemPosition());
				type_spinner.getSelectedItem();
				String labelString = null;
				// The custom field's text is always taken as the label.
				if(typeLabelEdit  != null && typeLabelEdit.getText() != null ){
					labelString = typeLabelEdit .getText().toString();
				}
				if(copyOrganization == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							// A new organization goes into the only raw contact, or into the one
							// chosen in the account picker.
							insertOrganization(ContactEditorFragment.this, nameEdit2.getText().toString(), departmentEdit.getText().toString(),
									jobEdit.getText().toString(), typeString, labelString, rawContactIdList.get(0).rawContactId);
						}else{
							chooseAccountForOrganization(ContactEditorFragment.this, rawContactIdList, nameEdit2.getText().toString(),
									departmentEdit.getText().toString(), jobEdit.getText().toString(), typeString, labelString);
						}
					}
				}else{
					ArrayList<ContentProviderOperation > records = new ArrayList< ContentProviderOperation> ();
					ArrayList<BaseContact> activeOrganizations = findMatchingOrganizations( list , copyOrganization);
					if(activeOrganizations != null){
						for(int i =0 ; i < activeOrganizations .size() ; i ++){
							records.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(activeOrganizations.get(i).rawContactId)})
									.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeOrganizations.get(i).dataId)})
									.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization .CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Organization .COMPANY, nameEdit2 .getText().toString())
									.withValue(CommonDataKinds.Organization .DEPARTMENT,departmentEdit.getText().toString())
									.withValue(CommonDataKinds.Organization .TITLE, jobEdit.getText().toString())
									.withValue(CommonDataKinds.Organization .TYPE, typeString)
									.withValue(CommonDataKinds.Organization .LABEL,labelString)
									.build());
						}
					}
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
				}
				// Recycled after the last read of the type values, on both paths.
				typeEntries.recycle();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		if(copyOrganization != null  &&  copyOrganization.type   == CommonDataKinds.Organization.TYPE_CUSTOM  ){
			ContactUtils.showSoftInput(getActivity(),typeLabelEdit);
		}else{
			ContactUtils.showSoftInput(getActivity(),nameEdit2);
		}
	}

	/**
	 * Adds or edits a note, which has no type. A new note goes into one raw contact; an edit
	 * rewrites NOTE on every row in list with the same text.
	 */
	protected final void showMemoDialog(final List< Recipient> list,final Recipient copyMemo){
		final View addV = LayoutInflater.from(getActivity()).inflate(R.layout.edit_memo_dialog, null) ;
		EditText memoV = (EditText) addV.findViewById(R.id.edittext);
		final EditText memoV2 = memoV;
		if(copyMemo != null){
			memoV2.setText(copyMemo.text);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(copyMemo == null){
			builder.setTitle(getString(R.string.addTitle, getString(R.string.memoName)));
		}else{
			builder.setTitle(getString(R.string.editTitle, getString(R.string.memoName)));
		}
		builder.setView(addV).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				if(copyMemo == null){
					List< ContactRow > rawContactIdList  = ContactUtils.getRawContactAccounts(getActivity(), contact.contactId);
					if(!rawContactIdList.isEmpty()  ) {
						if(rawContactIdList.size() == 1){
							insertMemo(ContactEditorFragment.this, memoV2.getText().toString(), rawContactIdList.get(0).rawContactId);
							return ;
						}
						chooseAccountForMemo(ContactEditorFragment.this, rawContactIdList, memoV2.getText().toString());
					}
					return ;
				}
				ArrayList<ContentProviderOperation > records = new ArrayList<ContentProviderOperation> ();
				ArrayList<Recipient> activeMemos = findMatchingMemos( list, copyMemo);
				if(activeMemos != null){
					for(int i =0 ; i < activeMemos.size(); i ++){
						// Note updates select by data id alone, without the raw contact condition
						// the other kinds add.
						records.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(activeMemos.get(i).dataId)})
								.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note .CONTENT_ITEM_TYPE)
								.withValue(CommonDataKinds.Note .NOTE, memoV2 .getText().toString())
								.build());
					}
				}
				new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
		ContactUtils.showSoftInput(getActivity(),memoV2);
	}

	/**
	 * Joins company, department and job title with no separator, treating null as "". Example:
	 * "Acme", "Sales" and "Lead" give "AcmeSalesLead".
	 */
	protected static String formatOrganization(BaseContact  organization){
		String company = organization.company != null ? organization.company : "";
		String department = organization.department != null ? organization.department : "";
		String title = organization.jobTitle != null ? organization.jobTitle : "";

		StringBuilder b = new StringBuilder();
		b .append(company);
		b .append( department);
		b .append(title);
		return b.toString();
	}

	/**
	 * Opens the full editor for a raw contact in a visible account. With exactly one, it opens
	 * directly; with several, a picker chooses; with none, nothing happens. The filter is read
	 * again here, so changes made after onCreate take effect.
	 */
	protected final void pickAccountAndEdit(){
		Map<String, String> accountMap = ContactUtils.getVisibleAccountSettings(ContactsApplication.getInstance());
		String  visibleAccountType = accountMap.get("visibleAccountType");
		String  visibleAccountName = accountMap.get("visibleAccountName");
		boolean copyShowAllAccounts = false ;
		if(TextUtils.isEmpty(visibleAccountType)  || TextUtils.isEmpty(visibleAccountName) ){
			copyShowAllAccounts = true ;
		}else{
			if(visibleAccountType.contains("jp.com.quavetia.contactsxpro.all")){
				copyShowAllAccounts = true ;
			}
		}
		final List<ContactRow > rawContactIdList = new ArrayList<ContactRow > ();
		List< ContactRow > cursorRows  = ContactUtils.getRawContactAccounts(getActivity(),contact.contactId);
		for(int i = 0 ; i < cursorRows .size(); i ++){
			boolean visible =   copyShowAllAccounts ;
			// Matching is by substring: a raw contact is visible when its type occurs within the
			// saved type and its name within the saved name.
			if(!visible  && visibleAccountType != null && cursorRows .get(i).accountType != null && visibleAccountType.contains(cursorRows .get(i).accountType) &&
					visibleAccountName != null && visibleAccountName.contains(cursorRows .get(i).accountName)){
				visible = true;
			}
			if(!visible ){
				continue ;
			}
			rawContactIdList .add(cursorRows .get(i));
		}

		if(!rawContactIdList.isEmpty()  ) {
			if(rawContactIdList.size() == 1){
				openContactEditor(rawContactIdList.get(0).rawContactId );

			}else{
				CharSequence[] items = new CharSequence[rawContactIdList.size()];
				for (int i = 0 ; i  < rawContactIdList.size(); i ++ ) {
					items[i] = TextUtils.isEmpty(rawContactIdList.get(i).accountName) ? "" : rawContactIdList.get(i).accountName;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(getString(R.string.selectEditAccountDialogMess));
				dialog.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						openContactEditor(rawContactIdList.get(which).rawContactId);
					}
				});
				dialog.create().show();
			}
		}
	}

	/**
	 * Opens the edit screen for contactUri and passes the raw contact id under
	 * AppConstants.rawContactIdKey. Any failure, including no handling activity, is reported and
	 * logged.
	 */
	private void openContactEditor(long rawContactId) {
		try {
			Intent intent  = new Intent(Intent.ACTION_EDIT, Uri.parse(contactUri));
			intent.putExtra(AppConstants.rawContactIdKey, rawContactId );
			startActivity(intent);
		} catch (Exception   e) {
			ContactUtils.reportError();

			e.printStackTrace();
		}
	}

	/**
	 * Inserts one event row into the given raw contact and refreshes the contact data. LABEL is
	 * written only for the custom type "0", and failures are only logged.
	 */
	private static void insertEvent(ContactEditorFragment fragment, String startDate, String type, String label, long rawContactId){
		try{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Event.START_DATE, startDate);
			values.put(CommonDataKinds.Event.TYPE, type);
			if("0".equals(type) ){
				values.put(CommonDataKinds.Event.LABEL, label);
			}
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the account names, with "" for missing ones, in the same order as list; the choice
	 * inserts the event into that raw contact.
	 */
	private static void chooseAccountForEvent(ContactEditorFragment fragment, List<ContactRow> list, String startDate, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountNoteChoiceListener(fragment, startDate, type, label, list));
		accountDialog.create().show();
	}

	// the name rows equal to the first one
	static List<Organization> collectRawContacts(List<Organization> list){
		// Returns the first row and every later row equal to it under Organization.equals. The
		// first row is kept even when it is null; a null or empty list gives an empty result.
		List<Organization> tempList = new ArrayList<Organization>();
		if(list != null && list.size() > 0){
			Organization first = list.get(0);
			tempList.add(first);
			for(int i = 1 ; i < list.size(); i ++){
				if(first != null && first.equals(list.get(i))){
					tempList.add(list.get(i));
				}
			}
		}
		return tempList;
	}

	/**
	 * Inserts one phone row with number, type and label into the given raw contact, then
	 * refreshes; failures are only logged.
	 */
	private static void insertPhone(ContactEditorFragment fragment, String number, String type, String label, long rawContactId){
		try{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawContactId));
			values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Phone  .CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Phone  .NUMBER, number);
			values.put(CommonDataKinds.Phone  .TYPE,type);
			values.put(CommonDataKinds.Phone  .LABEL,label);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new phone; the listener inserts into list.get(which), so items must
	 * keep list order.
	 */
	private static void chooseAccountForPhone(ContactEditorFragment fragment, List<ContactRow> list, String number, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountSipChoiceListener(fragment, number, type, label, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one email row with address, type and label, then refreshes; failures are only
	 * logged.
	 */
	private static void insertEmail(ContactEditorFragment fragment, String address, String type, String label, long rawContactId){
		try{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Email  .CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Email  .DATA, address);
			values.put(CommonDataKinds.Email  .TYPE,type);
			values.put(CommonDataKinds.Email  .LABEL,label);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new email; the chosen raw contact receives the insert.
	 */
	private static void chooseAccountForEmail(ContactEditorFragment fragment, List<ContactRow> list, String address, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountNameChoiceListener(fragment, address, type, label, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one structured postal row with all six parts, type and label, then refreshes;
	 * failures are only logged.
	 */
	private static void insertAddress(ContactEditorFragment fragment, String postcode, String country, String region, String city,
			String neighborhood, String street, String type, String label, long rawContactId){
		try{
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			cv.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal .CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal .POSTCODE, postcode);
			cv.put(CommonDataKinds.StructuredPostal .COUNTRY, country);
			cv.put(CommonDataKinds.StructuredPostal .REGION, region);
			cv.put(CommonDataKinds.StructuredPostal .CITY, city);
			cv.put(CommonDataKinds.StructuredPostal .NEIGHBORHOOD,neighborhood);
			cv.put(CommonDataKinds.StructuredPostal .STREET, street);
			cv.put(CommonDataKinds.StructuredPostal .TYPE, type);
			cv.put(CommonDataKinds.StructuredPostal .LABEL, label);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new address; the listener keeps all the parts until the choice is made.
	 */
	private static void chooseAccountForAddress(ContactEditorFragment fragment, List<ContactRow> list, String postcode, String country,
			String region, String city, String neighborhood, String street, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountAddressChoiceListener(fragment, postcode, country, region, city, neighborhood, street, type, label, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one IM row with data, protocol and custom protocol, then refreshes; failures are
	 * only logged.
	 */
	private static void insertIm(ContactEditorFragment fragment, String data, String protocol, String customProtocol, long rawContactId){
		try{
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId );
			cv.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Im  .CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Im  .DATA, data);
			cv.put(CommonDataKinds.Im  .PROTOCOL,protocol);
			cv.put(CommonDataKinds.Im .CUSTOM_PROTOCOL,customProtocol);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new IM entry; the choice inserts into that raw contact.
	 */
	private static void chooseAccountForIm(ContactEditorFragment fragment, List<ContactRow> list, String data, String protocol, String customProtocol){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountPhoneChoiceListener(fragment, data, protocol, customProtocol, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one website row with URL, type and label, then refreshes; failures are only logged.
	 */
	private static void insertWebsite(ContactEditorFragment fragment, String url, String type, String label, long rawContactId){
		try{
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			cv.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website .CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Website .DATA, url);
			cv.put(CommonDataKinds.Website .TYPE,type);
			cv.put(CommonDataKinds.Website .LABEL,label);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new website; the choice inserts into that raw contact.
	 */
	private static void chooseAccountForWebsite(ContactEditorFragment fragment, List<ContactRow> list, String url, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountEmailChoiceListener(fragment, url, type, label, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one organization row with company, department, title, type and label, then
	 * refreshes; failures are only logged.
	 */
	private static void insertOrganization(ContactEditorFragment fragment, String company, String department, String title,
			String type, String label, long rawContactId){
		try{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Organization  .CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Organization .COMPANY, company);
			values.put(CommonDataKinds.Organization .DEPARTMENT,department);
			values.put(CommonDataKinds.Organization .TITLE, title);
			values.put(CommonDataKinds.Organization .TYPE,type);
			values.put(CommonDataKinds.Organization .LABEL,label);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new organization; the choice inserts into that raw contact.
	 */
	private static void chooseAccountForOrganization(ContactEditorFragment fragment, List<ContactRow> list, String company,
			String department, String title, String type, String label){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountOrganizationChoiceListener(fragment, company, department, title, type, label, list));
		accountDialog.create().show();
	}

	/**
	 * Inserts one note row, then refreshes; failures are only logged.
	 */
	private static void insertMemo(ContactEditorFragment fragment, String memo, long rawContactId){
		try{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Note  .CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Note .NOTE, memo);
			fragment.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			ContactUtils.refreshContacts(fragment.getActivity());
		} catch (Exception   e) {
			e.printStackTrace();
		}
	}

	/**
	 * Account picker for a new note; the choice inserts into that raw contact.
	 */
	private static void chooseAccountForMemo(ContactEditorFragment fragment, List<ContactRow> list, String memo){
		CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0 ; i  < list.size(); i ++ ) {
			items[i] = TextUtils.isEmpty(list.get(i).accountName) ? "" : list.get(i).accountName;
		}
		AlertDialog.Builder accountDialog = new AlertDialog.Builder(fragment.getActivity());
		accountDialog.setTitle(fragment.getString(R.string.selectEditAccountDialogMess));
		accountDialog.setItems(items, new AccountMemoChoiceListener(fragment, memo, list));
		accountDialog.create().show();
	}

	/**
	 * True when any row returned by ContactUtils.getRawContactAccounts for the id has exactly the
	 * given account type and name. It is also true when the row's type and name occur as
	 * substrings of the saved visible type and name. Rows with an empty type or name never match.
	 */
	private static boolean matchesVisibleAccount(Activity activity, int rawContactId, String accountType, String accountName,
			String visibleAccountType, String visibleAccountName){
		final List<ContactRow> rawList = ContactUtils.getRawContactAccounts(activity, rawContactId);
		for(int i = 0 ; i < rawList.size(); i ++){
			ContactRow cr = rawList .get(i);
			if((cr != null
					&& !TextUtils.isEmpty(cr .accountType )
					&& cr.accountType .equals(accountType)
					&& !TextUtils.isEmpty(cr.accountName)
					&& cr.accountName .equals(accountName)) || (
							!TextUtils.isEmpty(visibleAccountType)
							&& !TextUtils.isEmpty(cr.accountType)
							&& visibleAccountType.contains(cr.accountType)
							&& !TextUtils.isEmpty(visibleAccountName)
							&& !TextUtils.isEmpty(cr.accountName )
							&& visibleAccountName.contains(cr.accountName ))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks off the UI thread whether a raw contact's account is visible under the current
	 * filter. When it is not, the task shows the wrong-group message on the UI thread. The
	 * activity is held weakly, so the task does not keep it alive; a finished activity gets no
	 * message.
	 */
	final static class GroupAccountCheckTask extends AsyncTask <Object,Void ,Object > {
		private WeakReference<Activity> activityRef;
	    int rawContactId ;
		String accountType ;
		String accountName ;
		GroupAccountCheckTask(Activity activity, int rawContactId, String accountType ,String accountName ) {
			activityRef = new WeakReference<Activity>(activity);
			this.rawContactId = rawContactId ;
			this.accountType =accountType ;
			this.accountName = accountName ;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// doInBackground always returns a Boolean, so the cast cannot fail.
			boolean visible = (Boolean) object;
			if(!visible){
				Activity activity = activityRef.get();
				if(activity != null){
					ContactUtils.showMessageDialog(activity, "", activity.getString(R.string.wrongGroupMess));
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// The filter is read again in the background with the same rule as onCreate: an empty
			// type or name, or the all-accounts marker, means every account is visible.
			Map<String, String> accountMap = ContactUtils.getVisibleAccountSettings(ContactsApplication.getInstance());
			String visibleAccountType = accountMap.get("visibleAccountType");
			String visibleAccountName = accountMap.get("visibleAccountName");
			boolean showAllAccounts = false ;
			if(TextUtils.isEmpty(visibleAccountType) || TextUtils.isEmpty(visibleAccountName) ){
				showAllAccounts = true ;
			}else{
				if(visibleAccountType.contains("jp.com.quavetia.contactsxpro.all")){
					showAllAccounts = true ;
				}
			}

			final Activity activity = activityRef.get();
			// Only a filtered view runs the account comparison; when all accounts are shown the
			// result is true without a query.
			if(!showAllAccounts && !matchesVisibleAccount(activity, rawContactId, accountType, accountName, visibleAccountType, visibleAccountName)){
				return false;
			}
			return true;
		}

	}

	/**
	 * Inserts a new event into the raw contact chosen in the account picker, using the date, type
	 * and label saved when the picker was built.
	 */
	static final class AccountNoteChoiceListener implements DialogInterface.OnClickListener {

		List<ContactRow> list ;
		String  birthday;
		String eventType ;
		String eventTypeLabel ;
        ContactEditorFragment dialog;

		AccountNoteChoiceListener(ContactEditorFragment dialog ,String birthday, String eventType,String eventTypeLabel, List<ContactRow> list) {
			this. dialog =dialog  ;
			this.list = list ;
			this  .birthday= birthday;
			this  .eventType = eventType;
			this. eventTypeLabel=eventTypeLabel;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			// which is the picker position, and the picker items were built in list order.
			insertEvent(dialog, birthday, eventType, eventTypeLabel, list.get(which).rawContactId);
		}
	}

	/**
	 * Inserts a new phone into the chosen raw contact, with the number, type and label saved
	 * beforehand.
	 */
	static final class AccountSipChoiceListener implements DialogInterface.OnClickListener {
		String phoneNumber ;
		String typeString ;
		String label ;
		List< ContactRow> list ;
        ContactEditorFragment dialog;

		AccountSipChoiceListener(ContactEditorFragment dialog ,String phoneNumber ,  String typeString , String label , List< ContactRow> list) {
			this. dialog =dialog    ;
			this.phoneNumber  = phoneNumber  ;
			this.typeString   = typeString  ;
			this. label = label   ;
			this   . list  = list  ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertPhone(dialog, phoneNumber, typeString, label, list.get(which).rawContactId);
		}
	}

	/**
	 * Inserts a new structured address into the chosen raw contact, with all parts saved
	 * beforehand.
	 */
	static final class AccountAddressChoiceListener implements DialogInterface.OnClickListener {

		String  postcode,country,region ,city ,neighborhood ,street ;
		String    typeString ,  typeLabel  ;
		List< ContactRow> list ;
        ContactEditorFragment dialog;

		AccountAddressChoiceListener(ContactEditorFragment dialog ,String postcode ,  String country, String region,String city,String neighborhood,String street, String  typeString , String  typeLabel ,List< ContactRow> list) {
			this.dialog = dialog  ;
			this.postcode  = postcode   ;
			this.country  = country  ;
			this.region  = region   ;
			this.neighborhood  = neighborhood  ;
			this.city  = city   ;
			this.street  = street  ;

			this  .typeString = typeString ;
			this  .typeLabel= typeLabel ;

			this.list  = list ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertAddress(dialog, postcode, country, region, city, neighborhood, street, typeString, typeLabel, list.get(which).rawContactId);
		}
	}

	/**
	 * Inserts a new organization into the chosen raw contact, with company, department, title,
	 * type and label saved beforehand.
	 */
	final static class AccountOrganizationChoiceListener implements DialogInterface.OnClickListener {

		String  company ;
		String department ;
		String title ;
		String typeString ;
		String label ;
		List< ContactRow > list ;
		 ContactEditorFragment dialog;

		AccountOrganizationChoiceListener(ContactEditorFragment dialog ,String company ,String department, String title,String typeString , String label ,List< ContactRow > list) {
			this. dialog  = dialog   ;
			this.  company = company ;
			this.  department= department ;
			this.  title= title ;
			this.  typeString = typeString ;
			this.  label = label;
			this.  list   = list ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertOrganization(dialog, company, department, title, typeString, label, list.get(which).rawContactId);
		}
	}

	/**
	 * Inserts a new note into the chosen raw contact.
	 */
	final static class AccountMemoChoiceListener implements DialogInterface.OnClickListener {

		String memo ;
		List< ContactRow > list ;
		ContactEditorFragment dialog;

		AccountMemoChoiceListener(ContactEditorFragment dialog ,String memo , List< ContactRow > list) {
			this. dialog  = dialog   ;
			this.  memo = memo ;
			this.  list   = list ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertMemo(dialog, memo, list.get(which).rawContactId);
		}
	}

	/**
	 * Inserts a new email into the chosen raw contact; its phoneNumber field holds the email
	 * address.
	 */
	final static class AccountNameChoiceListener implements DialogInterface.OnClickListener {

		String phoneNumber ;
		String typeString ;
		String typeLabel ;
		List<ContactRow> list ;
        ContactEditorFragment dialog;

		AccountNameChoiceListener(ContactEditorFragment dialog ,String phoneNumber ,  String typeString , String typeLabel , List<ContactRow> list) {
			this. dialog =dialog   ;
			this.phoneNumber  = phoneNumber   ;
			this.typeString  = typeString  ;
			this. typeLabel = typeLabel  ;
			this  . list   = list ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertEmail(dialog, phoneNumber, typeString, typeLabel, list.get(which).rawContactId);
		}
	}


	/**
	 * Inserts a new IM entry into the chosen raw contact; its fields hold the IM data, protocol
	 * and custom protocol.
	 */
	final static class AccountPhoneChoiceListener implements DialogInterface.OnClickListener {
		String phoneNumber ;
		String typeString ;
		String label ;
		List< ContactRow> list ;
        ContactEditorFragment dialog;

		AccountPhoneChoiceListener(ContactEditorFragment dialog ,String phoneNumber ,  String typeString , String label , List< ContactRow> list) {
			this. dialog =dialog    ;
			this.phoneNumber  = phoneNumber  ;
			this.typeString   = typeString  ;
			this. label = label   ;
			this   . list  = list  ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertIm(dialog, phoneNumber, typeString, label, list.get(which).rawContactId);
		}
	}


	/**
	 * Inserts a new website into the chosen raw contact; its fields hold the URL, type and label.
	 */
	final static class AccountEmailChoiceListener implements DialogInterface.OnClickListener {
		String phoneNumber ;
		String typeString ;
		String label ;
		List< ContactRow> list ;
        ContactEditorFragment dialog;

		AccountEmailChoiceListener(ContactEditorFragment dialog ,String phoneNumber ,  String typeString , String label , List< ContactRow> list) {
			this. dialog =dialog    ;
			this.phoneNumber  = phoneNumber  ;
			this.typeString   = typeString  ;
			this. label = label   ;
			this   . list  = list  ;
		}

		@Override
		public final void onClick(DialogInterface dialog1, int which) {
			insertWebsite(dialog, phoneNumber, typeString, label, list.get(which).rawContactId);
		}
	}

	/**
	 * OK handler of the name dialog. It updates every structured-name row equal to the first one
	 * with the typed given and family names, and with either the phonetic names or the middle
	 * name, as jp says. The whole batch runs off the UI thread.
	 */
	final static class ContactSaveListener implements DialogInterface.OnClickListener {
		 ContactEditorFragment dialog ;

		private  List<  Organization >list;
		private boolean jp;
		private  EditText naEdit ;
		private  EditText seiEdit ;
		private final EditText furiganaSeiEdit ;
		private  final EditText furiganaNaEdit ;
		private  final EditText middleNameEdit ;

		ContactSaveListener(ContactEditorFragment dialog , final List<  Organization > list , boolean jp,EditText naEdit ,EditText seiEdit ,
			 final EditText furiganaSeiEdit,
			 final EditText furiganaNaEdit ,
			 final EditText  middleNameEdit ){
			this.dialog = dialog  ;
			this.list = list ;
			this.jp       = jp;
			this.naEdit  = naEdit ;
			this.seiEdit = seiEdit;
			this. furiganaSeiEdit =furiganaSeiEdit;
			this. furiganaNaEdit = furiganaNaEdit ;
			this. middleNameEdit =middleNameEdit;

		}

		@Override
		public final void onClick(DialogInterface dialog1, int id) {
			ArrayList<ContentProviderOperation > records = new ArrayList<ContentProviderOperation > ();
			// Rows that differ from the first name row are left alone, so only the copies of the
			// shown name change.
			List<Organization> names = collectRawContacts(list);
			for(int i =0 ; i < names .size(); i ++){
				final ContentProviderOperation.Builder op =
						ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",new String[]{String.valueOf(names .get(i).rawContactId)})
						.withSelection(ContactsContract.Data._ID + " = ?",new String[]{String.valueOf(names.get(i).dataId)})
						.withValue(ContactsContract.Data.MIMETYPE,
								CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(CommonDataKinds.StructuredName.GIVEN_NAME,naEdit.getText().toString())
								.withValue(CommonDataKinds.StructuredName.FAMILY_NAME,seiEdit.getText().toString());
				// Phonetic fields are written only in the Japanese layout, and the middle name
				// only in the other one, matching the fields showNameDialog filled.
				if(jp){
					op.withValue(CommonDataKinds.StructuredName .PHONETIC_FAMILY_NAME,furiganaSeiEdit .getText().toString());
					op.withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,furiganaNaEdit.getText().toString());
				}else{
					op.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, middleNameEdit.getText().toString());
				}

				records.add(op.build());
			}
			// The update runs on the shared thread pool through the fragment's activity.
			new ContactUpdateHelper.ContactUpdateTask(dialog.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , records );
		}
	}

}
