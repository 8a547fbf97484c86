/*
 * Collects a card expiry month and year through two spinners inside an AlertDialog and hands the
 * result to the host activity. onCreateDialog fills both spinners, each with a prompt entry at
 * position 0, and preselects values from the "validade" argument. onResume then replaces the OK
 * handler so that empty choices show an inline error instead of closing the dialog. On a valid
 * choice the host's CardExpiryListener is called with this fragment, which can then read the value
 * through getSelectedExpiry as month/four-digit year.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.ralratro.frameworknepos.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class CardExpiryDialogFragment extends DialogFragment {
    /**
     * Kept so the OK handler can find the error text view in the same inflated layout.
     */
    private View view;
    private Spinner mesSpinner;
    private Spinner anoSpinner;
    private CardExpiryListener listener;
    /**
     * Error text rebuilt on each OK press; it holds the empty-month message, the empty-year
     * message, or both separated by a newline.
     */
    private String erro;
    /**
     * Four-digit years in the same order as the year spinner but without its prompt entry, so
     * spinner position p maps to index p - 1.
     */
    private ArrayList<String> anosValues;


    public interface CardExpiryListener {
        void onExpiryConfirmed(CardExpiryDialogFragment dialog);
    }

    /**
     * Argument key for an initial expiry in "MM/yyyy" form; an absent key leaves both spinners on
     * their prompts.
     */
    public static String KEY_VALIDADE = "validade";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.validade));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.validade_cartao_dialog, null);

        ArrayList<String> mesesValues = new ArrayList<>();
        ArrayList<String> anosShow = new ArrayList<>();
        anosValues = new ArrayList<>();

        mesesValues.add(getString(R.string.mes));
        DecimalFormat df = new DecimalFormat("00");
        // Positions 1 to 12 hold "01" to "12"; the zero padding matches the "MM" output used when
        // preselecting.
        for(int i = 1; i < 13; i++) {
            mesesValues.add(df.format(i));
        }

        anosShow.add(getString(R.string.ano));
        int ano = Calendar.getInstance().get(Calendar.YEAR);
        // Eleven years: the current one and the next ten. The spinner shows the last two digits
        // while anosValues keeps all four, so if the current year is Y, position 1 shows Y's last
        // two digits and maps to Y.
        for(int i = ano; i <= ano + 10; i++) {
            String anoStr = Integer.toString(i);
            anosShow.add(anoStr.substring(anoStr.length() - 2));
            anosValues.add(Integer.toString(i));
        }

        mesSpinner = view.findViewById(R.id.validade_cartao_mes);
        ArrayAdapter<String> meses = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mesesValues);
        meses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mesSpinner.setAdapter(meses);

        anoSpinner = view.findViewById(R.id.validade_cartao_ano);
        ArrayAdapter<String> anos = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, anosShow);
        anos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        anoSpinner.setAdapter(anos);

        String validade = getArguments() == null ? "" : getArguments().getString(KEY_VALIDADE, "");
        selectExpiryFromDate(validade);

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty because onResume installs the real handler on the shown button,
                    // which keeps the dialog open when validation fails.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CardExpiryDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement CardExpiryListener; any other host fails at attach
            // time with a descriptive ClassCastException.
            listener = (CardExpiryListener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement CardExpiryListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog has been shown by the time onResume runs, so getButton can return the
        // positive button here.
        AlertDialog d = (AlertDialog)getDialog();
        Button btok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;
                erro = "";

                if(mesSpinner.getSelectedItemPosition() == 0) {
                    erro = getString(R.string.mes_vazio);
                    error = true;
                }

                // With both spinners on their prompts, the two messages end up on separate lines.
                if(anoSpinner.getSelectedItemPosition() == 0) {
                    if(!erro.equalsIgnoreCase("")) {
                        erro += "\n";
                    }
                    erro += getString(R.string.ano_vazio);
                    error = true;
                }

                if(!error) {
                    // The listener runs before dismissal, while the spinners still hold the chosen
                    // values it may read.
                    listener.onExpiryConfirmed(CardExpiryDialogFragment.this);
                    getDialog().dismiss();
                }
                else {
                    TextView errorView = view.findViewById(R.id.validade_erro);
                    errorView.setText(erro);
                }
            }
        });
    }

    /**
     * Requires both spinners past position 0, which the OK handler checks before calling the
     * listener. Month "03" with year position 1 yields "03/" followed by the current four-digit
     * year.
     */
    public final String getSelectedExpiry() {
        return mesSpinner.getSelectedItem() + "/" + anosValues.get(anoSpinner.getSelectedItemPosition()-1);
    }

    /**
     * Parses the argument twice: "MM/yyyy" formatted as "MM" gives the month label, and the
     * "MM/yy" reparse formatted as "yy" gives the two-digit year label that matches the spinner
     * text. A year outside the eleven listed leaves the year spinner on its prompt; unparseable
     * text is printed and leaves both spinners unchanged.
     */
    private void selectExpiryFromDate(String validade) {
        if (validade.equalsIgnoreCase("")) {
            return;
        }

        try {
            SimpleDateFormat formatoEntrada = new SimpleDateFormat("MM/yyyy");
            Date data = formatoEntrada.parse(validade);
            SimpleDateFormat formatoSaida = new SimpleDateFormat("MM");
            String mes = formatoSaida.format(data);

            formatoEntrada = new SimpleDateFormat("MM/yy");
            data = formatoEntrada.parse(validade);
            formatoSaida = new SimpleDateFormat("yy");
            String ano = formatoSaida.format(data);

            for (int i = 0; i < mesSpinner.getCount(); i++) {
                if (mesSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(mes)) {
                    mesSpinner.setSelection(i);
                    break;
                }
            }

            for (int i = 0; i< anoSpinner.getCount(); i++) {
                if (anoSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(ano)) {
                    anoSpinner.setSelection(i);
                    break;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
