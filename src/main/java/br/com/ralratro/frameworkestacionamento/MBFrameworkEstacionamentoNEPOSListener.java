package br.com.ralratro.frameworkestacionamento;

/**
 * Sign-in and payment callbacks for the NEPOS flow, set through setNeposListener. Amounts and dates
 * arrive as strings.
 */
public interface MBFrameworkEstacionamentoNEPOSListener
{
    void sucessoAoAutenticar(String token, String codigo, String chave);

    void erroAoAutenticar(String message);

    void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos);

    void sucessoAoRealizarPagamento(String saidaAteData, String tempoPermanencia, String numeroTicket,
                                    String horaPagamento, String valorPagamento, String numeroRps,
                                    String serie, String nomeGateway, String operador,
                                    String garagem, String endereco, String cnpj);

    void erroAoRealizarPagamento(String numeroTicket, String mensagemErro);
}
