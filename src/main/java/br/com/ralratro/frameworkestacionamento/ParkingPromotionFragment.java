/*
 * Shows a parking promotion and lets the user claim its discount for a ticket, depending on
 * promotion.usesCoupons(): either at once, or after scanning fiscal-note QR codes. Both paths send
 * the ticket through a TicketValidationRequest with this fragment as its ConnectionListener. For
 * coupon promotions, the success callback replaces the ticket with the server's copy, checks the
 * scanned notes and opens a confirmation dialog. Its buttons scan another note, hand the ticket to
 * the host's PromotionListener, or clear the notes. Scanned notes build up in ticket.fiscalNotes
 * across rounds, and errorMessage carries a rejected note's reason into the next confirmation
 * dialog. The progress and alert dialogs are kept in fields so they can be replaced or closed,
 * including in onDestroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.TicketValidationRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworkestacionamento.modelo.FiscalNote;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class ParkingPromotionFragment extends Fragment implements ConnectionListener {
    /**
     * Host activity, cast in onAttach; receives the ticket once a discount is to be applied.
     */
    PromotionListener listener;
    protected ParkingPromotion promotion;
    /**
     * Replaced by the server's result after each successful validation, with ticket.promotion
     * reset to this fragment's promotion each time.
     */
    Ticket ticket;
    /**
     * Reason for the most recently rejected note. It is prepended to the next confirmation message
     * and cleared when the user picks another action or the coupons are cleared.
     */
    String errorMessage;

    protected ProgressDialog progressDialog;
    /**
     * Most recent confirmation or alert dialog; opening a new confirmation dismisses the previous
     * one.
     */
    private AlertDialog alertDialog;
    /**
     * In-flight request, null when none; kept so it can be cancelled from the progress dialog or
     * from onDestroy.
     */
    private TicketValidationRequest validationTask;
    /**
     * Confirmation dialog title. It is set only in the coupon branch of the success callback and
     * reused when the dialog is reopened after a cancelled scan or request.
     */
    private String dialogTitle;

    public interface PromotionListener {
        void onDiscountRequested(Ticket ticket);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required here. Linking ticket.promotion means code that reads the
        // promotion through the ticket sees this one.
        promotion = getArguments().getParcelable("promocaoEstacionamento");
        ticket = getArguments().getParcelable("ticket");

        if(ticket != null) {
            ticket.promotion = promotion;
        }
    }

    @Override
    public void onResume() {
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_desconto_estacionamento), null);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promocao_estacionamento_frag, container, false);

        ImageView imgView = view.findViewById(R.id.promocao_estacionamento_imagem);
        final ProgressBar progress = view.findViewById(R.id.promocao_estacionamento_imagem_progress);

        // With no image URL the whole image wrapper is hidden. Otherwise the progress bar is
        // hidden whether loading succeeds or fails, and a failed load leaves a transparent image.
        if(!TextUtils.isEmpty(promotion.imageUrl)) {
            Picasso.get()
                    .load(Uri.parse(promotion.imageUrl))
                    .error(android.R.color.transparent)
                    .into(imgView, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progress.setVisibility(View.GONE);
                }
            });
        }
        else {
            view.findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);
        }

        TextView tv = view.findViewById(R.id.promocao_estacionamento_titulo);
        tv.setText(promotion.title);

        if(!TextUtils.isEmpty(promotion.description)) {
            tv = view.findViewById(R.id.promocao_estacionamento_detalhes);
            tv.setText(promotion.description);
            tv.setVisibility(View.VISIBLE);
        }

        // The description and expiry rows are made visible only when their values exist; otherwise
        // their layout defaults stay as they are.
        if(promotion.expiryDate != null) {
            view.findViewById(R.id.promocao_estacionamento_wrapper_validade).setVisibility(View.VISIBLE);

            tv = view.findViewById(R.id.promocao_estacionamento_validade);
            tv.setText(DateFormatter.format(promotion.expiryDate));
        }

        // The button matching the promotion type is made visible: the coupon button starts a scan,
        // the other validates the ticket directly.
        if(promotion.usesCoupons()) {
            Button submit = view.findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_enviar_cupom_fiscal));
                    openBarcodeScanner();
                }
            });
            submit.setVisibility(View.VISIBLE);
        }
        else {
            Button submit = view.findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_consultar_desconto_simples));
                    validateWithoutCoupon();
                }
            });
            submit.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(promotion.regulationUrl)) {

            View v = view.findViewById(R.id.promocao_estacionamento_wrapper_regulamento);
            Button bt = view.findViewById(R.id.promocao_estacionamento_bt_regulamento);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_ver_regulamento));
                    Intent i = new Intent(getActivity(), ExibirSiteActivity.class);

                    // Read through the ticket, whose promotion onCreate and each successful
                    // response set to this fragment's promotion.
                    i.putExtra("url", ticket.promotion.regulationUrl);
                    i.putExtra("titulo", getString(R.string.actionbar_regulamento));

                    startActivity(i);
                }
            });

            v.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Attach fails with a ClassCastException when the host does not implement
            // PromotionListener.
            listener = (PromotionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " deve implementar PromotionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 is the one openBarcodeScanner uses.
            case 1:
                // A successful scan appends a new note to the ticket's list, creating the list on
                // first use, and sends the whole ticket for validation.
                if(resultCode == CommonStatusCodes.SUCCESS && data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    FiscalNote fn = new FiscalNote();
                    fn.code = barcode.displayValue.replace("\uFEFF", ""); //alguns códigos de barras possuem bom ordem
                    if(ticket.fiscalNotes == null) {
                        ticket.fiscalNotes = new ArrayList<>();
                    }
                    ticket.fiscalNotes.add(fn);

                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_consultar_desconto_cupom_fiscal));
                    startValidation();
                }
                else if(ticket.fiscalNotes != null && !ticket.fiscalNotes.isEmpty()) {
                    showConfirmationDialog();
                }
                break;
        }
    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask response) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The server's ticket replaces the local one, so the promotion link has to be restored on
        // it.
        ticket = (Ticket)response.result;
        ticket.promotion = promotion;

        if(promotion.usesCoupons()) {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_desconto_cupom_fiscal_consultado_com_sucesso));

            dialogTitle = getString(R.string.cupom_fiscal_lido_sucesso);
            // The newest note is judged first. If the server rejected it, its reason is kept for
            // the dialog and the note is removed from the list so it is not sent again.
            if(ticket.fiscalNotes != null && !ticket.fiscalNotes.isEmpty()) {
                int lastPos = ticket.fiscalNotes.size() - 1;

                FiscalNote last = ticket.fiscalNotes.get(lastPos);
                if(!last.valid) {
                    dialogTitle = getString(R.string.cupom_fiscal_invalido);
                    errorMessage = last.errorMessage;
                    ticket.fiscalNotes.remove(lastPos);
                }
                else {
                    // When the newest note is valid, the earlier ones are rechecked, and the first
                    // invalid one stops the flow with an alert whose OK clears every note. For
                    // example, with notes at indices 0 to 2 and index 1 invalid with amount 12.5,
                    // the alert shows the valued message with 12.5 formatted as Brazilian reais,
                    // and no confirmation dialog opens.
                    for (int i = 0; i < lastPos; i++) {
                        FiscalNote fn = ticket.fiscalNotes.get(i);
                        if (!fn.valid) {
                            String message = getString(R.string.cupom_fiscal_anterior_invalido_sem_valor);
                            if (fn.amount > 0) {
                                message = String.format(getString(R.string.cupom_fiscal_anterior_invalido_com_valor), NumberFormat.getCurrencyInstance(new Locale("pt", "br")).format(fn.amount));
                            }
                            showAlert(getString(R.string.cupom_fiscal_invalido), message);
                            return;
                        }
                    }
                }
            }
            showConfirmationDialog();
        }
        else {
            // Promotions without coupons go straight to the host once validation succeeds.
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_aplicar_desconto_simples));
            listener.onDiscountRequested(ticket);
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiTask response) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(promotion.usesCoupons()) {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_erro_ao_consultar_desconto_cupom_fiscal));
        }
        else {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_erro_ao_consultar_desconto_simples));
        }

        String msgErro = getString(R.string.erro_conexao_inesperado);
        // Code -422 carries a server-supplied message that is shown to the user; every other
        // failure gets the generic connection text.
        if(response.error.code == -422) {
            msgErro = response.error.getErrorMessage();
        }

        // The alert's OK clears all scanned notes, so any failed request restarts the coupon
        // collection.
        showAlert("", msgErro);
    }

    /**
     * Resets the ticket to no notes, using an empty list rather than null so later scans can
     * append directly.
     */
    public final void clearCoupons() {
        errorMessage = null;
        ticket.couponCount = 0;
        ticket.fiscalNotes = new ArrayList<>();
    }

    /**
     * Opens the QR-only scanner with autofocus on and flash off; the result comes back to
     * onActivityResult under request code 1.
     */
    public final void openBarcodeScanner() {
        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("BarcodeFormat", Barcode.QR_CODE);
        intent.putExtra("BarcodeMessage", getString(R.string.aponte_camera_qr_code_cupom_fiscal));
        startActivityForResult(intent, 1);
    }

    /**
     * Public entry point for promotions without coupons; nothing is added to the ticket before it
     * is sent.
     */
    public final void validateWithoutCoupon() {
        startValidation();
    }

    /**
     * Any previous dialog is dismissed first, so only one stays open. The message is the ticket's
     * server message, preceded by errorMessage and a blank line when a note was just rejected.
     */
    private void showConfirmationDialog() {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }

        String message = ticket.message;
        if(errorMessage != null && !errorMessage.isEmpty()) {
            message = errorMessage + "\n\n" + message;
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(dialogTitle);
        ad.setMessage(message);
        // Not cancelable, so the user has to pick a button: scan another note, activate the
        // discount, or cancel.
        ad.setCancelable(false);

        ad.setNeutralButton(getString(R.string.adicionar_novo_cupom_fiscal), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_enviar_cupom_fiscal));
                dialog.dismiss();

                // Cleared so the rejection reason does not reappear after the next scan.
                errorMessage = null;
                openBarcodeScanner();
            }
        });

        // The activate button appears only when the server reports the discount as available;
        // otherwise the user can only add notes or cancel.
        if(ticket.discountAvailable) {
            ad.setPositiveButton(getString(R.string.concluir_ativar_desconto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_aplicar_desconto_cupom_fiscal));
                    dialog.dismiss();

                    errorMessage = null;
                    listener.onDiscountRequested(ticket);
                }
            });
        }

        ad.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_promocao), getString(R.string.ga_cancelar_desconto_cupom_fiscal));

                // Cancelling discards every scanned note along with the coupon count.
                clearCoupons();
                dialog.dismiss();
            }
        });

        alertDialog = ad.create();
        alertDialog.show();
    }

    private void startValidation() {
        // Cancelling this progress dialog cancels the request and, for coupon promotions, reopens
        // the confirmation dialog for the notes collected so far.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.enviando), true);
        progressDialog.setMessage(getString(R.string.aguarde_validando_cupom_fiscal));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelValidation();

                if (promotion.usesCoupons()) {
                    showConfirmationDialog();
                }
            }
        });

        // The request reports back through conexaoRetornouComSucesso or conexaoRetornouComErro,
        // and both close this progress dialog first.
        validationTask = new TicketValidationRequest(getActivity(), this, ticket, MBFrameworkEstacionamento.getInstance(getActivity()).getCodigoCliente());
        validationTask.start();
    }

    /**
     * Message dialog used for failures; its OK also clears the coupons.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearCoupons();
            }
        });

        alertDialog = ad.create();
        alertDialog.show();
    }

    /**
     * Setting the field to null makes later calls do nothing, such as the one from onDestroy after
     * a cancel.
     */
    private void cancelValidation() {
        if(validationTask != null) {
            validationTask.cancel(true);
            validationTask = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelValidation();
        // The cancelled request will not close the progress, and neither dialog may outlive the screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }
}
