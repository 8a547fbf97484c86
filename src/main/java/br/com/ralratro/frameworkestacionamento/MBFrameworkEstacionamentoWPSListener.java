/*
 * Receives payment outcomes: a stored card's brand and last digits, a successful payment with exit
 * deadline, amounts, receipt data and promotion, or a failure with ticket and message.
 */
package br.com.ralratro.frameworkestacionamento;

public interface MBFrameworkEstacionamentoWPSListener
{
    void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos);

    void sucessoAoRealizarPagamento(String saidaAteData, String numeroTicket, String horaPagamento,
                                    String valorPagamento, String valorDesconto,
                                    String numeroRps, String serie, String garagem,
                                    String idPromocao);

    void erroAoRealizarPagamento(String numeroTicket, String mensagemErro);
}
