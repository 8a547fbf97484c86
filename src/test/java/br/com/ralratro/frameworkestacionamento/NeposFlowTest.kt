/*
 * Robolectric tests of the NEPOS flow started through the MBFrameworkEstacionamento that
 * MainActivity gets. They cover authorisation by CPF on the intervention screen, ticket lookup,
 * payment, receipt, NF-e, saved card and the statement. The NEPOS listener is a dynamic proxy that
 * records each callback in heard as a list of the method name followed by its arguments, so tests
 * compare whole callbacks with list equality. opened polls the application's started-activity
 * queue for one screen class, and click and waitShown find views by their visible text through a
 * recursive search. NeposServer is reset before each test.
 */
package br.com.ralratro.frameworkestacionamento

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS
import br.com.ralratro.frameworknepos.R
import br.com.selviren.multishopping.TestSupport
import br.com.selviren.multishopping.view.MainActivity
import br.com.selviren.stubs.NeposServer
import br.com.selviren.stubs.StubServers
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** NEPOS started as MainActivity starts it, against the stand-in NEPOS server. */
@RunWith(RobolectricTestRunner::class)
class NeposFlowTest {

    /**
     * opened reads the application's started-activity queue, which sees screens started from any
     * activity, not only from main.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<List<Any?>>()
    /**
     * Every call on the proxy appends one entry and returns null. orEmpty covers calls without
     * arguments, whose args array is null.
     */
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(MBFrameworkEstacionamentoNEPOSListener::class.java)
    ) { _, method, args -> heard += listOf<Any?>(method.name) + args.orEmpty(); null } as MBFrameworkEstacionamentoNEPOSListener

    @Before
    fun setUp() {
        StubServers.start()
        NeposServer.reset()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /** The framework as MainActivity gets it (with itself as the context) and gives it a NEPOS listener. */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * Each call fetches the instance again from main and installs the recording listener once
     * more. main is lazy, so MainActivity is built on first use.
     */
    private fun framework() = MBFrameworkEstacionamento.getInstance(main).apply { setNeposListener(listener) }

    /** Waits until the flow starts a screen of this class, and builds it from that intent. */
    private fun <T : Activity> opened(screen: Class<T>): T {
        var intent: Intent? = null
        TestSupport.waitUntil {
            // Pops intents until one has the wanted class. Non-matching intents popped before it
            // are dropped, and later ones stay queued for the next call.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            intent != null
        }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given text exactly.
     * Button extends TextView, so buttons are found by their label too.
     */
    private fun find(view: View, text: String): TextView? = when (view) {
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        is TextView -> view.takeIf { it.text.toString() == text }
        else -> null
    }

    private fun waitShown(screen: Activity, text: String) = TestSupport.waitUntil { find(screen.window.decorView, text) != null }

    /**
     * The !! throws when no view carries that text, which fails the test where the button is
     * missing.
     */
    private fun click(screen: Activity, text: Int) = find(screen.window.decorView, app.getString(text))!!.performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Starts NEPOS with a client and no token, and taps "autorizar" on the intervention screen. */
    private fun authorise(): Pair<EstacionamentoNEPOSActivity, IntervencaoNEPOSActivity> {
        // A client with a name and CPF but no token makes the flow show the intervention screen
        // over the lookup. Lookup is fetched first, because opened drops non-matching intents it
        // pops on the way.
        val cliente = MBClienteNEPOS().apply { setNome("Ana"); setCPF(CPF) }
        framework().iniciarNepos(GARAGEM, cliente, TRACKING)
        val lookup = opened(EstacionamentoNEPOSActivity::class.java)
        val intervention = opened(IntervencaoNEPOSActivity::class.java)
        click(intervention, R.string.nepos_autorizar)
        return lookup to intervention
    }

    /** Starts NEPOS with the token, key and code of an open session, as for a user who has them. */
    private fun lookupWithSession(): EstacionamentoNEPOSActivity {
        NeposServer.addUser(CPF, "Ana", "ana@example.com", "segredo")
        val session = NeposServer.openSession(CPF)
        // The session's token, key and code go through the overload for a user who is already
        // authorised.
        framework().iniciarNepos(GARAGEM, session["token"], session["chave"], session["codigo"], TRACKING)
        return opened(EstacionamentoNEPOSActivity::class.java)
    }

    private fun lookUp(lookup: Activity, ticket: String) {
        lookup.findViewById<EditText>(R.id.estacionamento_numero_ticket).setText(ticket)
        lookup.findViewById<View>(R.id.estacionamento_consultar_ticket).performClick()
    }

    private fun payWith(payment: Activity, card: String) {
        payment.findViewById<EditText>(R.id.pagar_nepos_numero_cartao).setText(card)
        click(payment, R.string.nepos_pagar)
    }

    // Sign-up by CPF stores the session and tells the listener; the same CPF again (-423) logs in.
    @Test
    fun clientIsSignedUpByCpfAndExistingCpfLogsIn() {
        val (lookup, intervention) = authorise()
        // Once the intervention screen finishes, its result code is handed to the lookup screen by
        // hand, as Android would on return.
        TestSupport.waitUntil { intervention.isFinishing }
        shadowOf(lookup).receiveResult(intervention.intent, shadowOf(intervention).resultCode, null)
        val fw = framework()
        // The callback's arguments come in the order token, code, key, and heard must hold that
        // single call and nothing else.
        assertEquals(listOf("sucessoAoAutenticar", fw.tokenNEPOS, fw.codigoNEPOS, fw.chaveNEPOS), heard.single())
        assertTrue(fw.tokenNEPOS != null && fw.chaveNEPOS != null && fw.codigoNEPOS != null)
        // After a successful authorisation the lookup screen must have a listener on its consult
        // button.
        assertTrue(lookup.findViewById<View>(R.id.estacionamento_consultar_ticket).hasOnClickListeners())

        val codigo = fw.codigoNEPOS
        val token = fw.tokenNEPOS
        // Same CPF again: the code stays the same, the token changes, and the last callback
        // carries the new token.
        val (_, again) = authorise()
        TestSupport.waitUntil { again.isFinishing }
        assertEquals(codigo, fw.codigoNEPOS)
        assertNotEquals(token, fw.tokenNEPOS)
        assertEquals(listOf("sucessoAoAutenticar", fw.tokenNEPOS, codigo, fw.chaveNEPOS), heard.last())
    }

    // An existing CPF whose login is refused is told once to the listener; the alert closes the screen.
    @Test
    fun refusedLoginCallsErroAoAutenticar() {
        // The CPF is registered beforehand, so authorising it leads to a refused login.
        NeposServer.addUser(CPF, "Ana", "ana@example.com", "outra")
        val (_, intervention) = authorise()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val message = app.getString(R.string.alerta_erro_autorizacao_nepos)
        // heard must contain exactly one call, erroAoAutenticar with the alert's message, and no
        // token may be stored.
        assertEquals(listOf(listOf("erroAoAutenticar", message)), heard)
        assertNull(framework().tokenNEPOS)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { intervention.isFinishing }
    }

    // With no client (the framework started anew) "autorizar" leaves no progress dialog blocking the screen.
    @Test
    fun authoriseWithoutClientLeavesTheScreenUsable() {
        // Built with no intent and without any framework start, so the screen has no client when
        // autorizar is tapped.
        val intervention = Robolectric.buildActivity(IntervencaoNEPOSActivity::class.java).setup().get()
        click(intervention, R.string.nepos_autorizar)
        assertFalse(intervention.progressDialog.isShowing)
    }

    // Empty and unknown numbers are refused; a known ticket is paid into its receipt and NF-e.
    @Test
    fun knownTicketIsPaidIntoReceiptAndNfe() {
        // Establishment data for garage 7. The receipt must show its name.
        NeposServer.setEstablishment(GARAGEM, "Estacionamento Multi", "Av. Central, 100", "12.345.678/0001-90", "1", "2")
        NeposServer.addTicket(TICKET, 1250)
        val lookup = lookupWithSession()
        // An empty number shows the string resource text. An unknown one, 999, shows the server's
        // message.
        lookUp(lookup, "")
        waitShown(lookup, app.getString(R.string.numero_ticket_vazio))
        lookUp(lookup, "999")
        waitShown(lookup, "Ticket não encontrado")

        lookUp(lookup, TICKET)
        val payment = opened(PagarTicketNEPOSActivity::class.java)
        // A ticket added with 1250 shows as "R$ 12,50", so the amount is 1250 divided by 100 with
        // a comma separator.
        assertEquals("R$ 12,50", payment.text(R.id.pagar_nepos_valor))
        payWith(payment, "4111111111111111")
        val receipt = opened(ReciboNEPOSActivity::class.java)
        assertTrue(NeposServer.isPaid(TICKET))
        assertEquals("Estacionamento Multi", receipt.text(R.id.recibo_nepos_nome_estabelecimento))
        assertEquals("R$ 12,50", receipt.text(R.id.recibo_nepos_valor_pago))
        // The first callback is a saved card with a null brand and last digits 1111.
        assertEquals(listOf("cartaoGravadoComBandeira", null, "1111"), heard[0])
        // Index 0 of each entry is the method name, so slice 0, 3, 5 and 10 takes the name plus
        // arguments 3, 5 and 10: ticket, value "12,50" and the garage as a string.
        assertEquals(listOf("sucessoAoRealizarPagamento", TICKET, "12,50", "$GARAGEM"), heard[1].slice(listOf(0, 3, 5, 10)))

        click(receipt, R.string.nepos_ver_nfe)
        val nfe = opened(NFEActivity::class.java)
        // The receipt's intent extra must be loaded and its full NF-e text must contain the
        // ticket. The NF-e screen shows that text trimmed.
        val recibo = receipt.intent.getParcelableExtra<ExtratoItem>("recibo")!!
        assertTrue(recibo.receiptLoaded && recibo.fullNfeReceipt.contains(TICKET))
        assertEquals(recibo.fullNfeReceipt.trim(), nfe.text(R.id.nfe))
    }

    // A refused payment is told to the listener and shown; the card a payment saved pays the next ticket.
    @Test
    fun refusedPaymentIsReportedAndSavedCardPaysNextTicket() {
        NeposServer.addTicket(TICKET, 1250)
        NeposServer.addTicket(OUTRO, 800)
        val lookup = lookupWithSession()
        lookUp(lookup, TICKET)
        val payment = opened(PagarTicketNEPOSActivity::class.java)
        // With no card saved yet, the saved-card button is hidden.
        assertEquals(View.GONE, payment.findViewById<View>(R.id.pagar_nepos_bt_cartao_salvo).visibility)
        // "123" is refused. heard.single() then shows no card was reported as saved for the
        // refused attempt.
        payWith(payment, "123")
        waitShown(payment, "Número do cartão inválido")
        assertEquals(listOf("erroAoRealizarPagamento", TICKET, "Número do cartão inválido"), heard.single())
        // This payment saves the card. The next payment screen offers it, masked through the
        // nepos_pagar_com_cartao_salvo format.
        payWith(payment, "4111111111111111")
        opened(ReciboNEPOSActivity::class.java)

        lookUp(lookup, OUTRO)
        val saved = opened(PagarTicketNEPOSActivity::class.java).findViewById<Button>(R.id.pagar_nepos_bt_cartao_salvo)
        assertEquals(app.getString(R.string.nepos_pagar_com_cartao_salvo, "**** **** **** 1111"), saved.text.toString())
        saved.performClick()
        opened(ReciboNEPOSActivity::class.java)
        assertTrue(NeposServer.isPaid(OUTRO))
    }

    // The statement from the menu lists the payments made; a line opens its receipt.
    @Test
    fun statementListsPaymentsAndOpensTheirReceipt() {
        NeposServer.addTicket(TICKET, 1250)
        val lookup = lookupWithSession()
        lookUp(lookup, TICKET)
        payWith(opened(PagarTicketNEPOSActivity::class.java), "4111111111111111")
        opened(ReciboNEPOSActivity::class.java)

        shadowOf(lookup).clickMenuItem(R.id.menu_bt_comprovantes)
        val statement = opened(ExtratoNEPOSActivity::class.java)
        // The fragment's view exists only after the statement answer is handled, so the test polls
        // before reading its ListView.
        TestSupport.waitUntil { statement.supportFragmentManager.findFragmentById(R.id.extrato_lista_frag)?.view != null }
        val list = (statement.supportFragmentManager.findFragmentById(R.id.extrato_lista_frag) as ExtratoFragment).listView
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("R$ 12,50", row.findViewById<TextView>(R.id.models_item_extrato_valor).text.toString())
        list.performItemClick(row, 0, 0)
        assertEquals(TICKET, opened(ReciboNEPOSActivity::class.java).text(R.id.recibo_nepos_cod_barras))

        // A list that arrives after the screen was left (its state saved) is shown on return.
        val left = synchronized(NeposServer::class.java) {
            Robolectric.buildActivity(ExtratoNEPOSActivity::class.java).setup().pause().stop().saveInstanceState(Bundle())
        }
        // The dialog closing shows the answer was handled while stopped. After restart and resume
        // the list fragment must be present.
        TestSupport.waitUntil { !left.get().progressDialog.isShowing }
        left.restart().resume()
        assertTrue(left.get().supportFragmentManager.findFragmentById(R.id.extrato_lista_frag) is ExtratoFragment)
    }

    // No payments shows the empty text; an expired session shows its message and closes the screen.
    @Test
    fun emptyStatementAndExpiredSession() {
        val lookup = lookupWithSession()
        shadowOf(lookup).clickMenuItem(R.id.menu_bt_comprovantes)
        val empty = opened(ExtratoNEPOSActivity::class.java)
        TestSupport.waitUntil { empty.findViewById<View>(R.id.lista_vazia_layout).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.nao_ha_pagamento_extrato), empty.text(R.id.lista_vazia_texto))

        // After the sessions expire, the next statement screen must finish itself and show
        // erro_sessao_expirada in its window.
        NeposServer.expireSessions()
        shadowOf(lookup).clickMenuItem(R.id.menu_bt_comprovantes)
        val expired = opened(ExtratoNEPOSActivity::class.java)
        TestSupport.waitUntil { expired.isFinishing }
        waitShown(expired, app.getString(R.string.erro_sessao_expirada))
    }

    /**
     * GARAGEM is sent to iniciarNepos, to setEstablishment and expected back as the payment's
     * garage argument.
     */
    private companion object {
        const val GARAGEM = 7
        const val TRACKING = "trk-nepos"
        const val CPF = "12345678909"
        const val TICKET = "000111222333"
        const val OUTRO = "000444555666"
    }
}
