/*
 * Asks for a card security code and hands it back to the host activity. onCreateDialog builds an
 * AlertDialog whose OK handler is empty, and onResume then replaces the OK button's click
 * listener. With that listener an empty field shows an error and the dialog stays open. A
 * non-empty code is stored in securityCode, and the host, which onAttach requires to implement
 * ConfirmListener, is called with this dialog before it is dismissed.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.ralratro.frameworknepos.R;

import com.google.android.material.textfield.TextInputLayout;

public final class CodigoSegurancaDialog extends DialogFragment {

	/**
	 * Essa Activity deverá atentender essa interface
	 */
	public interface ConfirmListener {
		/**
		 * Called only after a non-empty code was stored in securityCode; the dialog is dismissed
		 * right after it returns.
		 */
		void onConfirmed(CodigoSegurancaDialog dialog);
	}

	private ConfirmListener listener;
	private String errorMessage;
	private EditText codeInput;
	private View dialogView;
	/**
	 * Package-private so code in this package can read the confirmed code; null until OK is
	 * pressed with input.
	 */
	String securityCode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.codigo_seguranca));
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.codigo_seguranca_cartao_dialog, null);
		codeInput = dialogView.findViewById(R.id.numero_codigo_seguranca);

		// Left empty because onResume replaces the button's click listener, so validation decides
		// whether the dialog closes.
		builder.setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			getDialog().cancel();
		}
	});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a clear message if the host cannot receive the
			// confirmation.
			listener = (ConfirmListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ConfirmListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The AlertDialog's buttons only exist once the dialog has been shown, so this wiring is
		// done in onResume rather than in onCreateDialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button botaoOk = dialog.getButton(Dialog.BUTTON_POSITIVE);
		botaoOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean hasError = false;
				errorMessage = "";

				// length counts characters, so only a fully empty field is rejected; spaces pass.
				if (codeInput.length() == 0) {
					hasError = true;
					errorMessage = getString(R.string.cod_seguranca_vazio);
				}

				if (hasError) {
					TextInputLayout til = dialogView.findViewById(R.id.codigo_seguranca_layout);
					til.setErrorEnabled(true);
					til.setError(errorMessage);
				} else {
					securityCode = codeInput.getText().toString();
					// The listener runs before dismissal, so securityCode is already set when it
					// reads this dialog.
					listener.onConfirmed(CodigoSegurancaDialog.this);
					CodigoSegurancaDialog.this.getDialog().dismiss();
				}
			}
		});
	}

}
