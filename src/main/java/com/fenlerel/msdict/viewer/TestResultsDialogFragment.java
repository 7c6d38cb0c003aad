/*
 * Shows a quiz summary dialog and finishes the host activity when it closes. newInstance stores
 * the title and counts in the arguments Bundle. onCreateDialog builds an AlertDialog with a
 * default title and the results layout. onStart runs after the dialog exists, reads the arguments
 * back, fills the labels and attaches the dismiss handler.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class TestResultsDialogFragment extends DialogFragment {

	/**
	 * Values go into the arguments Bundle rather than fields because arguments survive fragment
	 * recreation, so the counts still reach onStart after a configuration change.
	 */
	public static TestResultsDialogFragment newInstance(String title, int totalQuestions, int correctQuestions, int wrongQuestions) {
		TestResultsDialogFragment testResultsDialogFragment = new TestResultsDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("TITLE", title);
		bundle.putInt("QUESTIONS", totalQuestions);
		bundle.putInt("CORRECT", correctQuestions);
		bundle.putInt("INCORRECT", wrongQuestions);
		testResultsDialogFragment.setArguments(bundle);

		return testResultsDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = MSDictApp.getDialogContext(getActivity());
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.test_results_dialog_title)
				.setView(View.inflate(context, R.layout.test_results_fragment, null))
				.setPositiveButton(android.R.string.ok, null).create();

		return alertDialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle bundle = getArguments();

		final AlertDialog alertDialog = (AlertDialog) getDialog();

		// A null title keeps the string resource set in onCreateDialog.
		if(bundle.getString("TITLE") != null){
			alertDialog.setTitle(bundle.getString("TITLE"));
		}

		// Skipped answers are not passed in but derived below as total minus correct minus wrong,
		// e.g. 10 - 7 - 2 = 1.
		int totalQuestions = bundle.getInt("QUESTIONS");
		int correctAnswers = bundle.getInt("CORRECT");
		int wrongAnswers = bundle.getInt("INCORRECT");

		((TextView) alertDialog.findViewById(R.id.answers_correct_lbl)).setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_correct), correctAnswers, totalQuestions));
		((TextView) alertDialog.findViewById(R.id.answers_incorrect_lbl)).setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_incorrect), wrongAnswers, totalQuestions));
		((TextView) alertDialog.findViewById(R.id.answers_skipped_lbl)).setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_skipped), totalQuestions - correctAnswers - wrongAnswers, totalQuestions));

		// Stays 0 when there are no questions, which avoids dividing by zero; 7 correct of 10
		// gives 70.0.
		float percent = 0;

		if(totalQuestions > 0) {
			 percent = correctAnswers * 100.0F / totalQuestions;
		}


		((TextView) alertDialog.findViewById(R.id.answers_percent_lbl)).setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_percent), percent));

		// Any dismissal, the OK button included, ends the whole activity.
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().finish();
			}
		};

		getDialog().setOnDismissListener(onDismissListener);
	}
}
