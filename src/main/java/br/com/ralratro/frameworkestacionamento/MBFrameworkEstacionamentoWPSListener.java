package br.com.ralratro.frameworkestacionamento;

/**
 * Payment callbacks for the WPS flow, set through setWpsListener. Amounts and dates arrive as
 * strings.
 */
public interface MBFrameworkEstacionamentoWPSListener
{
    void cartaoGravadoComBandeira(String numeroCartao, String bandeira);

    void sucessoAoRealizarPagamento(String ticketId, String tipoTicket, String numeroTicket,
                                    String totalAmount, String saleDate,
                                    String token, String urlImpressao, String tipoPagamento,
                                    String hexCrentialID);

    void erroAoRealizarPagamento(String numeroTicket, String mensagemErro);
}
