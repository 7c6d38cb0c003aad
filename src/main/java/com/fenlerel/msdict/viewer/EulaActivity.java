/*
 * Shows the end-user licence agreement and records in the activity's private preferences that the
 * user accepted it. The accept button is enabled only while the checkbox is ticked. A tap saves
 * the value 1 under "eula" and leaves for the screen chosen from the launching intent's action. If
 * the agreement was accepted earlier, onCreate leaves straight away. onResume picks the light or
 * dark text view and decides whether the publisher line shows.
 */
package com.fenlerel.msdict.viewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class EulaActivity extends ThemeActivity {

	private TextView dictNameView;
	private RelativeLayout byLayout;
	private ImageView publisherImage;
	private TextView eulaText, eulaDarkText;
	private CheckBox acceptCheckBox;
	private Button acceptButton;

	/**
	 * Returns 0 when the key was never written, so any nonzero value counts as accepted.
	 */
	private int readEulaState() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		return p.getInt("eula", 0);
	}

	private boolean isEulaAccepted() {
		return readEulaState() != 0;
	}

	/**
	 * The button is disabled and a spinner shown so that a second tap cannot start the next screen
	 * twice. onDestroy dismisses the spinner.
	 */
	private void openMainScreen() {
		acceptButton.setEnabled(false);

		progressDialog = new ProgressDialog(this, R.style.TransparentProgress);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		Class cls = MainActivity.class;
		String action = getIntent().getAction();
		// Only CAM and MIC lead somewhere other than MainActivity. A null or unknown action also
		// ends at MainActivity.
		if (action != null) {
			if (action.equals("DICT"))
				cls = MainActivity.class;
			else if (action.equals("WIDGET"))
				cls = MainActivity.class;
			else if (action.equals("CAM"))
				cls = OcrCaptureActivity.class;
			else if (action.equals("MIC"))
				cls = SpeechSearchActivity.class;
			else if (action.equals("ACTION_LOCATE"))
				cls = MainActivity.class;
		}

		Intent intent = new Intent(this, cls);
		// The next screen gets the REMOVE_ADS action whenever ads have not been removed.
		if (!RemoveAdsFragment.isAdsRemoved(this))
			intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
		startActivity(intent);
		finish();
	}

	private void setupAcceptButton() {
		acceptButton.setBackground(ThemeDrawables.getBuyButtonDrawable(this));
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap is ignored while the box is unticked.
				if (!acceptCheckBox.isChecked())
					return;

				SharedPreferences.Editor preferencesEditor = getPreferences(MODE_PRIVATE).edit();
				preferencesEditor.putInt("eula", 1);
				// The value is saved with apply, so the write to disk happens in the background.
				preferencesEditor.apply();

				openMainScreen();
			}
		});
	}

	private void setupCheckBox() {
		acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				acceptButton.setEnabled(isChecked);
			}
		});
	}

	/**
	 * Only the view for the current theme gets the text. onResume shows that view and hides the
	 * other.
	 */
	private void setupEulaText() {
		String eula = getString(R.string.eula);
		TextView eulaTextView = eulaText;
		if (ThemeActivity.isDarkTheme(this)) {
			eulaTextView = eulaDarkText;
			eulaTextView.setText(Html.fromHtml(eula));
		} else
			eulaTextView.setText(Html.fromHtml(eula));
		eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public boolean isMultiPane() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.white);

		setContentView(R.layout.activity_eula);

		dictNameView = (TextView) findViewById(R.id.textDictName);
		byLayout = (RelativeLayout) findViewById(R.id.relativeBy);
		publisherImage = (ImageView) findViewById(R.id.imagePublisher);
		eulaText = (TextView) findViewById(R.id.textEula);
		eulaDarkText = (TextView) findViewById(R.id.textEulaDark);
		acceptCheckBox = (CheckBox) findViewById(R.id.checkAccept);
		acceptButton = (Button) findViewById(R.id.buttonAccept);

		// For example, a full app name of "X Dictionary" is shown as "the X Dictionary".
		String dictName = "the " + getString(R.string.app_full_name);
		dictNameView.setText(dictName);

		setupEulaText();
		setupCheckBox();
		setupAcceptButton();

		// The screen is locked to portrait only on first creation and only on layouts that are not
		// multi-pane.
		if (savedInstanceState == null && !isMultiPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Runs after the views are set up, because openMainScreen disables the accept button.
		if (isEulaAccepted()) {
			openMainScreen();
		}
	}

	ProgressDialog progressDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For the publisher names listed below the image is shown. For any other name the whole
		// "by" row is hidden.
		if (publisherImage != null) {
			String dictionaryName = MSDictApp.getDictionaryDisplayName(EulaActivity.this);
			switch (dictionaryName.toLowerCase()) {
				case "pons":
				case "vox":
				case "catalana":
				case "collins":
				case "elsevier":
				case "houghtonmifflinharcourt":
				case "lippincott":
				case "mcgrawhill":
				case "oxford":
				case "webster":
				case "wordnet": {
					publisherImage.setImageResource(ThemeActivity.isDarkTheme(this) ? R.drawable.redesign_eula_dark : R.drawable.redesign_eula);
					break;
				}
				default:
					byLayout.setVisibility(View.GONE);
					break;
			}
		}
		eulaDarkText.setVisibility(ThemeActivity.isDarkTheme(this) ? View.VISIBLE : View.GONE);
        // The light text view is shown exactly when the dark one is hidden.
        eulaText.setVisibility(eulaDarkText.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The image is cleared when the screen is no longer visible so that it does not keep its
		// bitmap.
		if (publisherImage != null)
			publisherImage.setImageBitmap(null);
	}
}
