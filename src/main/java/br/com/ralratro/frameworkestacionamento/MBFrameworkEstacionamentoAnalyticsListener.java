/*
 * Receives analytics reports: a screen shown, or an event with category, action and label, each
 * with saved-card state, user code and ticket.
 */
package br.com.ralratro.frameworkestacionamento;

public interface MBFrameworkEstacionamentoAnalyticsListener
{
    void exibiuTela(String tela, boolean cartaoGravado, String codigoUsuario, String ticket);

    void realizouEvento(String categoria, String acao, String label, boolean cartaoGravado,
                        String codigoUsuario, String ticket, String idPromocao);
}
