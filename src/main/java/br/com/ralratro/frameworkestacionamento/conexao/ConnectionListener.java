/*
 * Callbacks that receive the finished ApiTask on success or on error.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

public interface ConnectionListener {
    public void conexaoRetornouComSucesso(ApiTask sender);
    public void conexaoRetornouComErro(ApiTask sender);
}
