package br.com.ralratro.frameworkestacionamento;

/**
 * Callbacks for screen views and events, set through setAnalyticsListener.
 */
public interface MBFrameworkEstacionamentoAnalyticsListener
{
    void exibiuTela(String tela, boolean utilizaNEPOS, String tipoUsuario, String status);

    void realizouEvento(String categoriaScreen, String acao, String rotulo, boolean utilizaNEPOS,
                        String tipoUsuario, String status, String tracker);
}
