/*
 * Turns callbacks from the parking framework's analytics, WPS and NEPOS listener interfaces into
 * analytics events, each tagged with the user's parking type, plus a log line. Payment errors,
 * authentication errors, and events whose action contains "erro" are also sent to Bugsnag as a
 * RuntimeException carrying the log text. The class keeps no state besides the two constructor
 * values. Every handler reads userParking.type when it runs, so a change to the type shows up in
 * the next event.
 */
package br.com.selviren.multishopping.listener

import android.util.Log

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoAnalyticsListener
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoNEPOSListener
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoWPSListener
import br.com.selviren.multishopping.ParkingHandler
import br.com.selviren.multishopping.utils.MPAnalytics

import com.bugsnag.android.Bugsnag

import org.json.JSONObject

/**
 * Internal top-level tag used by every Log call in this package.
 */
internal const val LOGGER_TAG = "Multi#ParkingListener"

class ParkingListener(
    private val userParking: ParkingHandler.UserParking,
    private val mpAnalytics: MPAnalytics
) : MBFrameworkEstacionamentoAnalyticsListener, MBFrameworkEstacionamentoWPSListener,
    MBFrameworkEstacionamentoNEPOSListener {

    override fun exibiuTela(
        tela: String?,
        cartaoGravado: Boolean,
        codigoUsuario: String?,
        ticket: String?
    ) {
        // org.json's put with a null value removes the key instead of storing null, so a null
        // screen or ticket leaves that property out of the event.
        mpAnalytics.track("Parking Screen", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Screen", tela)
            put("Ticket", ticket)
            put("Record Card", cartaoGravado)
        })

        // The user code is only logged, not tracked; the format prints null arguments as the text
        // "null".
        Log.i(
            LOGGER_TAG,
            "estacionamento) tela:%s / cartaoGravado:%s / codigoUsuario:%s / ticket:%s".format(
                tela, cartaoGravado, codigoUsuario, ticket
            )
        )
    }

    override fun realizouEvento(
        categoria: String?,
        acao: String?,
        label: String?,
        cartaoGravado: Boolean,
        codigoUsuario: String?,
        ticket: String?,
        idPromocao: String?
    ) {

        mpAnalytics.track("Parking Event", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Category", categoria)
            put("Action", acao)
            put("Label", label)
            put("Ticket", ticket)
            put("Record Card", cartaoGravado)
            put("Promotion ID", idPromocao)
        })

        // The same text is used for the Bugsnag report and for the log line.
        val message =
            "categoria:%s / acao:%s / label:%s / cartaoGravado:%s / codigoUsuario:%s / ticket:%s".format(
                categoria, acao, label, cartaoGravado, codigoUsuario, ticket
            )

        // Null or blank actions are skipped. The match ignores case and looks for a substring, so
        // "ErroPagamento" and "error" (which contains "erro") both report, but "falha" does not.
        acao?.let {
            if (it.isNotBlank()) {
                if (it.contains("erro", ignoreCase = true)) {
                    Bugsnag.notify(RuntimeException(message))
                }
            }
        }

        Log.i(LOGGER_TAG, "estacionamento) $message")
    }

    override fun sucessoAoRealizarPagamento(
        saidaAteData: String?,
        numeroTicket: String?,
        horaPagamento: String?,
        valorPagamento: String?,
        valorDesconto: String?,
        numeroRps: String?,
        serie: String?,
        garagem: String?,
        idPromocao: String?
    ) {
        // Both payment overloads use the event name "Parking Payment Success"; only the keys tell
        // them apart. This one adds discount and promotion, the other adds stay length, gateway,
        // operator, address and CNPJ.
        mpAnalytics.track("Parking Payment Success", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Time Limit To Go", saidaAteData)
            put("Ticket Number", numeroTicket)
            put("Payment Hour", horaPagamento)
            put("Payment Amount", valorPagamento)
            put("Paymento Discount", valorDesconto)
            put("RPS Number", numeroRps)
            put("Serie", serie)
            put("Garage", garagem)
            put("Promotion ID", idPromocao)
        })

        Log.i(LOGGER_TAG, "estacionamento) sucessoAoRealizarPagamento")
    }

    override fun sucessoAoRealizarPagamento(
        saidaAteData: String?,
        tempoPermanencia: String?,
        numeroTicket: String?,
        horaPagamento: String?,
        valorPagamento: String?,
        numeroRps: String?,
        serie: String?,
        nomeGateway: String?,
        operador: String?,
        garagem: String?,
        endereco: String?,
        cnpj: String?
    ) {

        mpAnalytics.track("Parking Payment Success", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Time Limit To Go", saidaAteData)
            put("Lenght Of Stay", tempoPermanencia)
            put("Ticket Number", numeroTicket)
            put("Payment Hour", horaPagamento)
            put("Payment Amount", valorPagamento)
            put("RPS Number", numeroRps)
            put("Serie", serie)
            put("Gateway Name", nomeGateway)
            put("Operator", operador)
            put("Garage", garagem)
            put("Address", endereco)
            put("CNPJ", cnpj)
        })

        Log.i(LOGGER_TAG, "estacionamento) sucessoAoRealizarPagamento")
    }

    override fun cartaoGravadoComBandeira(bandeira: String?, ultimosDigitos: String?) {
        // Only the card brand and last digits reach analytics and the debug log.
        mpAnalytics.track("Recorded Card", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Credit Card Banner", bandeira)
            put("Last Digits", ultimosDigitos)
        })

        Log.d(
            LOGGER_TAG,
            "estacionamento) cartaoGravadoComBandeira => Bandeira: $bandeira/ultimosDigitos: $ultimosDigitos"
        )
    }

    override fun erroAoRealizarPagamento(numeroTicket: String?, mensagem: String?) {

        // Unlike realizouEvento, this always reports to Bugsnag, whatever the message. A null
        // message gives "erroAoRealizarPagamento => null".
        mpAnalytics.track("Parking Payment Error", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Message", mensagem)
            put("Ticket Number", numeroTicket)
        })

        val message = "erroAoRealizarPagamento => $mensagem"
        Log.e(LOGGER_TAG, "estacionamento) $message")
        Bugsnag.notify(RuntimeException(message))
    }

    override fun sucessoAoAutenticar(token: String?, codigo: String?, chave: String?) {

        // Token, code and key are not sent to analytics; only the parking type is tracked.
        mpAnalytics.track("Parking Auth Success", JSONObject().apply {
            put("Parking Type", userParking.type)
        })

        // Credentials are kept out of the log
        Log.i(LOGGER_TAG, "estacionamento) sucessoAoAutenticar")
    }

    override fun erroAoAutenticar(message: String?) {

        // Every authentication failure is reported to Bugsnag, even when the message is null.
        mpAnalytics.track("Parking Auth Error", JSONObject().apply {
            put("Parking Type", userParking.type)
            put("Message", message)
        })

        val logMessage = "erroAoAutenticar => $message"
        Log.e(LOGGER_TAG, "estacionamento) $logMessage")
        Bugsnag.notify(RuntimeException(logMessage))
    }
}
