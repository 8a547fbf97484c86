/*
 * Provides an abstract base for the parking screen: it sets the layout and toolbar, then calls
 * setupViews and loadContent in that order. The options menu offers receipts and, only while
 * getCardNumber is non-empty, deletion of the saved card after a confirmation. startBarcodeScanner
 * opens BarcodeActivity with autofocus on, torch off, the given format and a hint text.
 * onActivityResult passes the scanned displayValue to handleBarcode. Subclasses supply the card
 * number and carry out the delete, receipt and barcode actions.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

public abstract class EstacionamentoActivity extends BaseActivity {

   public static String TAG = "EstacionamentoActivity";

    /**
     * Links startActivityForResult in startBarcodeScanner with the check in onActivityResult.
     */
    private static final int LEITURA_BARCODE_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.estacionamento);
        setupToolbar(R.string.actionbar_estacionamento);

        // Both hooks run after setContentView, so subclasses can find their views, and setupViews
        // always runs before loadContent.
        setupViews();
        loadContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Invalidating the menu makes onPrepareOptionsMenu run again, so the delete-card item
        // follows the current card number after returning from other screens.
        supportInvalidateOptionsMenu();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_estacionamento), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LEITURA_BARCODE_REQUEST_CODE) {
            // Only SUCCESS with data is handled; BarcodeActivity sets SUCCESS only for a code
            // inside its frame, so a back press or denied permission is ignored here.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    handleBarcode(barcode.displayValue);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_bt_opcoes, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem bt_apagarCartao = menu.findItem(R.id.menu_bt_apagar_cartao);

        // isEmpty is called directly, so subclasses must return an empty string, not null, when no
        // card is saved.
        if(getCardNumber().isEmpty()){
            bt_apagarCartao.setVisible(false);
        } else {
            bt_apagarCartao.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bt_comprovantes) {
            openReceipts();
            return true;
        }

        if (item.getItemId() == R.id.menu_bt_apagar_cartao){
            // The confirmation shows the card number through ApiKeyHelper.mask; only the Yes
            // button calls deleteCard, and No just closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.apagar_cartao))
                    .setMessage(getString(R.string.apagar_cartao_mensagem) + " " + ApiKeyHelper.mask(getCardNumber()) + "?")
                    .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteCard();
                        }})
                    .setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }}).create().show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * formato is passed as the BarcodeFormat extra; passing Barcode.QR_CODE also makes the scanner
     * show its QR icon.
     */
    public final void startBarcodeScanner(int formato) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento),
                getString(R.string.ga_escanear_codigo_barras));

        Intent intent = new Intent(this, BarcodeActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("BarcodeFormat", formato);
        intent.putExtra("BarcodeMessage", getString(R.string.ep_aponte_camera_barcode));
        startActivityForResult(intent, LEITURA_BARCODE_REQUEST_CODE);
    }

    protected final void showMessage(String message) {
        showSnackbar(findViewById(R.id.conteudo), message);
    }

    /**
     * Hooks for subclasses: setupViews and loadContent run from onCreate, handleBarcode receives
     * the scanned value, and getCardNumber drives the delete menu item and its confirmation text.
     */
    abstract void setupViews();
    abstract void loadContent();
    abstract void handleBarcode(String value);
    abstract void deleteCard();
    abstract void openReceipts();
    abstract String getCardNumber();
}
