/*
 * Shows one parking promotion for a ticket inside a fragment and answers the caller through the
 * activity result. The answer is RESULT_OK with a ticket when the fragment requests the discount,
 * or RESULT_CANCELED on back. The promotion is attached to the ticket before both go to the
 * fragment.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

public class PromocaoEstacionamentoWPSActivity extends BaseActivity implements
        ParkingPromotionFragment.PromotionListener {
    private ParkingPromotion promotion;
    private Ticket ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promocao_estacionamento);

        setupToolbar(R.string.actionbar_desconto);

        Intent intent = getIntent();

        if (intent != null) {
            promotion = intent.getParcelableExtra("promocaoEstacionamento");
            ticket = intent.getParcelableExtra("ticket");

            // The ticket may be absent. The fragment then receives a null ticket alongside the
            // promotion.
            if (ticket != null) {
                ticket.promotion = promotion;
            }

            // With no promotion, no fragment is added and the screen stays empty. A recreated
            // screen gets its fragment back from the saved state.
            if (promotion != null && savedInstanceState == null) {
                ParkingPromotionFragment frag =
                        new ParkingPromotionFragment();

                Bundle args = new Bundle();
                args.putParcelable("promocaoEstacionamento", promotion);
                args.putParcelable("ticket", ticket);

                frag.setArguments(args);

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction fragTrasaction = manager.beginTransaction();
                fragTrasaction.add(R.id.promocoes_estacionamento_detalhes_frag, frag);
                fragTrasaction.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onDiscountRequested(Ticket ticket) {
        Intent intent = new Intent();
        intent.putExtra("ticket", ticket);
        setResult(RESULT_OK, intent);
        finish();
    }
}
