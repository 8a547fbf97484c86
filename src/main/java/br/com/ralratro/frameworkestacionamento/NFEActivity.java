/*
 * Shows the invoice text passed in the "nfe" extra and reports the screen to analytics on every
 * resume, so coming back to it counts again.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworknepos.R;

public class NFEActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recibo_nfe);
        setupToolbar(R.string.actionbar_nfe);

        Intent intent = getIntent();

        if(intent != null)
        {
            String textoNfe = intent.getStringExtra("nfe");
            TextView nfe = findViewById(R.id.nfe);
            // The "nfe" extra must be present, since trim is called on it directly.
            // ReciboNEPOSActivity offers this screen only when that text is non-empty.
            nfe.setText(textoNfe.trim());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_comprovante_estacionamento_nfe), null);
    }
}
