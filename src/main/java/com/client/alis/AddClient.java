/*
 * Creates a new client record or edits an existing one, depending on whether the launching intent
 * carries an "id" extra. In edit mode, onCreate loads that row from the "clients" table through
 * DBHelper, fills the form and reveals only the optional fields that hold text; in create mode it
 * bumps an "adCount" preference. Ten optional fields live in parallel arrays indexed 0 to 9, from
 * status through appointments. The add-field dialog reveals one hidden pair, and Save validates
 * the core fields and passes all fourteen values plus clientId to updateClientsTable. The drawer
 * and options menu handle navigation, logout, spreadsheet sync, phone calls and event creation.
 */
package com.client.alis;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

public class AddClient extends AppCompatActivity {

	/**
	 * Label ids for the optional fields. Index i here must name the same field as index i in
	 * additionalFieldEditText, in the dialog's button array and in the column reads in onCreate
	 * and the save listener, because all of them are matched by position.
	 */
	int[] additionalFieldTextViews = new int[]{R.id.statusLabel, R.id.addressLabel, R.id.leadSourceLabel, R.id.productNameLabel,
			R.id.priceLabel, R.id.discountLabel, R.id.companyNameLabel, R.id.paymentMethodLabel, R.id.lastPaymentLabel, R.id.appointmentsLabel};

	int[] additionalFieldEditText = new int[]{R.id.status, R.id.address, R.id.leadSource, R.id.productName,
			R.id.price, R.id.discount, R.id.companyName, R.id.paymentMethod, R.id.lastPayment, R.id.appointments};
	/**
	 * Stays -1 unless the intent has an "id" extra. It is passed to updateClientsTable unchanged
	 * on every save.
	 */
	int clientId = -1;

	DBHelper alisDB;
	EditText name, phoneNumber, email, notes;
	TextView[] additionalFields;
	EditText[] additionalFieldsValue;
	TextView headerTextView;
	Button saveButton, addAdditionalField;
	/**
	 * Raw column values read in edit mode, in the same 0 to 9 order as the view arrays.
	 */
	String[] customValues;
	/**
	 * Shared state: set from the database when editing and overwritten with the trimmed form text
	 * on each save. The call and event menu actions and the permission callback read these values.
	 */
	String phoneNo, clientEmail;
	Intent intent;

	/*for navigation drawer settings*/
	Toolbar toolbar;
	DrawerLayout androidDrawerLayout;
	ActionBarDrawerToggle actionBarDrawerToggle;
	TextView lastSynchronized;

	//constants for calling a number from the phone
	private static final int REQUEST_CALL_PHONE = 0;
	/**
	 * The single permission checked by hasPermissions and requested with REQUEST_CALL_PHONE before
	 * a call is placed.
	 */
	String[] PERMISSIONS = {
			Manifest.permission.CALL_PHONE
	};

	/**
	 * Google OAuth credential with exponential back-off. Its account is taken from the
	 * "accountName" preference and it is handed to SyncGoogleSpread from the drawer's sync button.
	 */
	GoogleAccountCredential mCredential;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_client);

		intent = getIntent();
		alisDB = DBHelper.getInstance(this);
		additionalFields = new TextView[10];
		additionalFieldsValue = new EditText[10];
		customValues = new String[10];
		// Binds each label and edit text by position, so both id arrays must have exactly 10
		// entries to match the arrays allocated above.
		for (int i = 0; i < additionalFields.length; i++) {
			additionalFields[i] = findViewById(additionalFieldTextViews[i]);
			additionalFieldsValue[i] = findViewById(additionalFieldEditText[i]);
		}
		name = findViewById(R.id.name);
		headerTextView = findViewById(R.id.textView);
		phoneNumber = findViewById(R.id.phoneNumber);
		email = findViewById(R.id.email);
		notes = findViewById(R.id.notes);
		headerTextView.setText(R.string.newContact);

		// Index length - 2 is 8, the lastPayment field. A tap hides the keyboard and fills the
		// field through Utils.setDateTimeField instead of letting the user type.
		additionalFieldsValue[additionalFieldsValue.length - 2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Utils.hideSoftKeyboard(v, AddClient.this);
				Utils.setDateTimeField(AddClient.this, v);
			}
		});

		mCredential = GoogleAccountCredential.usingOAuth2(
				getApplicationContext(), Arrays.asList(Utils.SCOPES))
				.setBackOff(new ExponentialBackOff());

		// The preference is null when no one is signed in, since logout writes null. In that case
		// the credential keeps no selected account.
		String accountName = MyApplication.preferences
				.getString("accountName", null);
		if (accountName != null) {
			mCredential.setSelectedAccountName(accountName);
		}

		/*initializing drawer to the view*/
		initInstancesDrawer();

		if (intent != null && intent.hasExtra("id")) {
			clientId = intent.getIntExtra("id", -1);
			// Fetches the client row whose client_id equals the id extra. The header switches to
			// the update title only when a cursor comes back.
			Cursor clientDataQuery = alisDB.getTableData("clients", "client_id", clientId);
			if (clientDataQuery != null) {
				headerTextView.setText(R.string.updateContact);
				// Only the first row is read, so one client_id is expected to map to a single row.
				clientDataQuery.moveToFirst();
				String clientDBName = clientDataQuery.getString(clientDataQuery.getColumnIndex("name")).trim();
				name.setText(clientDBName);

				phoneNo = clientDataQuery.getString(clientDataQuery.getColumnIndex("phone_number"));
				phoneNumber.setText(phoneNo);

				clientEmail = clientDataQuery.getString(clientDataQuery.getColumnIndex("email"));
				email.setText(clientEmail);

				String clientNotes = clientDataQuery.getString(clientDataQuery.getColumnIndex("notes"));
				notes.setText(clientNotes);

				customValues[0] = clientDataQuery.getString(clientDataQuery.getColumnIndex("status"));
				customValues[1] = clientDataQuery.getString(clientDataQuery.getColumnIndex("address"));
				customValues[2] = clientDataQuery.getString(clientDataQuery.getColumnIndex("lead_source"));
				customValues[3] = clientDataQuery.getString(clientDataQuery.getColumnIndex("product_name"));
				customValues[4] = clientDataQuery.getString(clientDataQuery.getColumnIndex("price"));
				customValues[5] = clientDataQuery.getString(clientDataQuery.getColumnIndex("discount"));
				customValues[6] = clientDataQuery.getString(clientDataQuery.getColumnIndex("company_name"));
				customValues[7] = clientDataQuery.getString(clientDataQuery.getColumnIndex("payment_method"));
				customValues[8] = clientDataQuery.getString(clientDataQuery.getColumnIndex("last_payment"));
				customValues[9] = clientDataQuery.getString(clientDataQuery.getColumnIndex("appointments"));

				// A field pair is shown and filled only when its stored value is non-empty.
				// matches("") is true only for the empty string, so empty columns keep the
				// visibility the layout gives them.
				for (int i = 0; i < customValues.length; i++) {
					if (!customValues[i].matches("")) {
						additionalFields[i].setVisibility(View.VISIBLE);
						additionalFieldsValue[i].setVisibility(View.VISIBLE);
						additionalFieldsValue[i].setText(customValues[i]);

					}
				}
				// The cursor is closed only on this path, after every column has been copied out.
				clientDataQuery.close();
			}
		} else {

			// Each create-mode launch increments the counter until it reaches 2, after which it
			// stays at 2. For example, 0 becomes 1, 1 becomes 2, and 2 stays 2.
			int adCount = MyApplication.preferences
					.getInt("adCount", 0);
			if (adCount < 2) {
				adCount++;
				MyApplication.preferences
						.edit().putInt("adCount", adCount)
						.apply();
			}

		}

		addAdditionalField = findViewById(R.id.addAdditionalField);
		addAdditionalField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAdditionalFieldDialog();
			}
		});

		saveButton = findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are re-read and trimmed at click time, so edits made after loading are
				// what get saved. phoneNo and clientEmail are overwritten here before validation.
				String clientName = name.getText().toString().trim();
				phoneNo = phoneNumber.getText().toString().trim();
				clientEmail = email.getText().toString().trim();
				String userNotes = notes.getText().toString().trim();

				// Hidden optional fields are read as well and contribute whatever text they hold,
				// usually an empty string.
				String status = additionalFieldsValue[0].getText().toString().trim();
				String address = additionalFieldsValue[1].getText().toString().trim();
				String leadSource = additionalFieldsValue[2].getText().toString().trim();
				String productName = additionalFieldsValue[3].getText().toString().trim();
				String price = additionalFieldsValue[4].getText().toString().trim();
				String discount = additionalFieldsValue[5].getText().toString().trim();
				String companyName = additionalFieldsValue[6].getText().toString().trim();
				String paymentMethod = additionalFieldsValue[7].getText().toString().trim();
				String lastPayment = additionalFieldsValue[8].getText().toString().trim();
				String appointments = additionalFieldsValue[9].getText().toString().trim();

				// Checks run in order: name, phone, then an email that must contain "@", then
				// notes. The first failure shows a toast and nothing is written.
				if (clientName.matches("")) {
					Toast.makeText(AddClient.this, "Please Enter Client Name.", Toast.LENGTH_SHORT).show();
				} else if (phoneNo.matches("")) {
					Toast.makeText(AddClient.this, "Please Enter Phone Number.", Toast.LENGTH_SHORT).show();
				} else if (clientEmail.matches("") || !clientEmail.contains("@")) {
					Toast.makeText(AddClient.this, "Please Enter Client Email.", Toast.LENGTH_SHORT).show();
				} else if (userNotes.matches("")) {
					Toast.makeText(AddClient.this, "Please Enter Appointmentss.", Toast.LENGTH_SHORT).show();
				} else {
					boolean dataAdded = alisDB.updateClientsTable(clientId, clientName, phoneNo, clientEmail, userNotes,
							status, address, leadSource, productName, price, discount, companyName, paymentMethod, lastPayment, appointments);

					// If updateClientsTable returns false, no message appears and the form stays
					// open with its contents.
					if (dataAdded) {

						Toast.makeText(AddClient.this, "Record Added Successfully.", Toast.LENGTH_LONG).show();
						// Opens the client list and finishes this activity, so Back does not
						// return to the saved form.
						Intent intent = new Intent(AddClient.this, ViewClient.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});

	}

	/**
	 * Shows a title-less, cancelable dialog with one button per optional field. Tapping a button
	 * reveals that field's label and edit text, or warns that the field is already on screen.
	 */
	private void showAdditionalFieldDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.custom_field_color_picker_dialog);

		// Button order must match the 0 to 9 order of additionalFields and additionalFieldsValue,
		// because the button's index selects which pair to reveal.
		final Button[] additionalFieldselection = {dialog.findViewById(R.id.status),
				dialog.findViewById(R.id.address),
				dialog.findViewById(R.id.leadSource),
				dialog.findViewById(R.id.productName),
				dialog.findViewById(R.id.price),
				dialog.findViewById(R.id.discount),
				dialog.findViewById(R.id.companyName),
				dialog.findViewById(R.id.paymentMethod),
				dialog.findViewById(R.id.lastPayment),
				dialog.findViewById(R.id.appointments)
		};

		for (int i = 0; i < additionalFieldselection.length; i++) {

			// The anonymous listener can only capture an effectively final variable, so the loop
			// index is copied for each iteration.
			final int finalI = i;
			additionalFieldselection[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Only two states are handled: both visible, which shows a toast and keeps the
					// dialog open, and both GONE, which reveals the pair and closes the dialog. A
					// pair in any other mix of states, such as INVISIBLE, is left as is.
					if (additionalFields[finalI].getVisibility() == View.VISIBLE && additionalFieldsValue[finalI].getVisibility() == View.VISIBLE) {
						Toast.makeText(AddClient.this, "Field Already added.", Toast.LENGTH_LONG).show();
					} else if (additionalFields[finalI].getVisibility() == View.GONE && additionalFieldsValue[finalI].getVisibility() == View.GONE) {

						additionalFields[finalI].setVisibility(View.VISIBLE);
						additionalFieldsValue[finalI].setVisibility(View.VISIBLE);
						dialog.dismiss();
					}
				}
			});
		}

		Button cancel = dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});


		// Applies the open and close animations from the DialogTheme style to this dialog's window
		// before it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
		dialog.show();


	}

	/**
	 * Wires the toolbar, drawer toggle, navigation menu and header. The header shows the signed-in
	 * account, the last sync time and a sync button. Called from onCreate before the client data
	 * is loaded.
	 */
	private void initInstancesDrawer() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		androidDrawerLayout = findViewById(R.id.drawer_design_support_layout);
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, androidDrawerLayout, R.string.app_name, R.string.app_name);
		androidDrawerLayout.addDrawerListener(actionBarDrawerToggle);
		final NavigationView navigationView = findViewById(R.id.navigation_drawer);
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					// This method will trigger on item Click of navigation menu
					@Override
					public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

						switch (menuItem.getItemId()) {
							case R.id.appHome:
								Intent intent = new Intent(AddClient.this, ViewClient.class);
								startActivity(intent);
								finish();
								break;
							case R.id.settings:
								Intent settingsIntent = new Intent(AddClient.this, Settings.class);
								startActivity(settingsIntent);
								finish();
								break;
							// Keeps the current account under "lastAccountName" before clearing
							// "accountName", then opens the sign-in screen and finishes this
							// activity.
							case R.id.logout:
								String accountName = MyApplication.preferences
										.getString("accountName", null);
								if (accountName != null) {
									MyApplication.preferences
											.edit().putString("lastAccountName", accountName)
											.apply();
								}
								MyApplication.preferences
										.edit().putString("accountName", null)
										.apply();

								Intent logoutIntent = new Intent(AddClient.this, SigninActivity.class);
								startActivity(logoutIntent);
								finish();
								break;
							default:
								break;

						}
						// Runs for every item, including unknown ones. Returning true tells
						// NavigationView the selection was handled.
						androidDrawerLayout.closeDrawers();
						return true;
					}
				});
		/*..............this will set the name of logged in user................*/
		View headerLayout = navigationView.getHeaderView(0);
		TextView header = headerLayout.findViewById(R.id.header);
		lastSynchronized = headerLayout.findViewById(R.id.lastSync);
		ImageButton syncButton = headerLayout.findViewById(R.id.syncButton);

		String accountName = MyApplication.preferences
				.getString("accountName", null);
		if (accountName != null) {
			header.setText("Hi (" + accountName + "),");
		}
		String lastSyncDate = MyApplication.preferences
				.getString("lastSynchronized", null);
		if (lastSyncDate != null) {
			lastSynchronized.setText("Last Synchronized" + "\n" + lastSyncDate);
		}
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				androidDrawerLayout.closeDrawers();
				// Sync runs as a SyncGoogleSpread task with this activity's credential, and only
				// while Utils reports the device online. Otherwise a toast is shown.
				if (Utils.isDeviceOnline(AddClient.this)) {
					new SyncGoogleSpread(mCredential, AddClient.this, AddClient.this).execute();
				} else {
					Toast.makeText(AddClient.this
							, "Network not Available ..."
							, Toast.LENGTH_LONG)
							.show();
				}
			}
		});


		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Called after the state is restored, so the toggle icon matches whether the drawer is open or
	 * closed.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		actionBarDrawerToggle.syncState();
	}

	/**
	 * Forwards configuration changes so the toggle can refresh its state after, for example, a
	 * rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Edit mode inflates update_menu and create mode inflates main_menu, chosen by the same
		// "id" extra test used in onCreate.
		if (intent != null && intent.hasExtra("id")) {
			getMenuInflater().inflate(R.menu.update_menu, menu);
		} else {
			getMenuInflater().inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button opens the drawer instead of navigating up. The last-sync text is
				// re-read from preferences here because a sync may have changed it since the
				// header was first filled.
				androidDrawerLayout.openDrawer(GravityCompat.START);
				String lastSyncDate = MyApplication.preferences
						.getString("lastSynchronized", null);
				if (lastSyncDate != null) {
					lastSynchronized.setText("Last Synchronized" + "\n" + lastSyncDate);
				}
				return true;
			// Consumed with no action; handled stays true.
			case R.id.action_add:
				break;

			case R.id.action_call:
				// Calls only in edit mode with a non-empty phone number. If permission is missing,
				// the request's answer arrives in onRequestPermissionsResult, which places the
				// call.
				if (intent != null && intent.hasExtra("id") && phoneNo != null && !phoneNo.equals("")) {


					if (!hasPermissions(this, PERMISSIONS)) {
						ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CALL_PHONE);
					} else {
						calling(phoneNo);
					}

				}
				break;
			case R.id.action_event:
				// Event creation needs edit mode, a non-empty client email and a network
				// connection. The email is passed to AddEvent under "clientEmail", and if any
				// check fails nothing happens.
				if (intent != null && intent.hasExtra("id") && clientEmail != null
						&& !clientEmail.equals("") && Utils.isDeviceOnline(this)) {
					Intent event = new Intent(this, AddEvent.class);
					event.putExtra("clientEmail", clientEmail);
					startActivity(event);
				}
				break;
			default:
				// Unhandled items fall through to the superclass, whose result is returned.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns true without checking below API 23 or when context or permissions is null. Otherwise
	 * it returns false at the first permission not granted, and true for an empty list.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CALL_PHONE: {

				// An empty grantResults array, as when the request is interrupted, is treated as a
				// denial and shows the toast.
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {


					// Re-checks the same edit-mode and phone conditions as the menu action before
					// dialing.
					if (intent != null && intent.hasExtra("id") && phoneNo != null && !phoneNo.equals("")) {
						calling(phoneNo);
					}

				} else {
					Toast.makeText(this, "You did not give permission to call", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Dials the number with ACTION_CALL using a "tel:" URI. The permission is checked again at the
	 * moment of the call, and the intent is dropped silently if it is not granted.
	 */
	private void calling(String Phone) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + Phone));
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			startActivity(callIntent);
		}
	}
}
