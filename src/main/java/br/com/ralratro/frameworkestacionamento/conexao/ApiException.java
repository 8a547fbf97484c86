/*
 * Carries a negative error code and a message, either given directly or looked up from string
 * resources by code.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworknepos.R;

public final class ApiException extends Exception
{
    public int code;
    private String message;

    public ApiException(Context context, int code)
    {
        this.code = code;
        int msg;

        // Codes not listed, -422 for one, get the unexpected-error text like -500; -1002 and -1000
        // share the no-internet text.
        switch (code) {
            case -1002:
                msg = R.string.sem_internet_lista;
                break;
            case -1001:
                msg = R.string.erro_conexao_parser;
                break;
            case -1000:
                msg = R.string.sem_internet_lista;
                break;
            case -500:
            default:
                msg = R.string.erro_conexao_inesperado;
                break;
            case -409:
                msg = R.string.erro_conexao_acessar_servico;
                break;
            case -404:
                msg = R.string.alerta_erro_autorizacao_nepos;
                break;
            case -401:
                msg = R.string.erro_sessao_expirada;
                break;
        }

        // The lookup needs a live context, and the text is fixed at construction.
        message = context.getResources().getString(msg);
    }

    public ApiException(int code, String msg)
    {
        this.code = code;
        message = msg;
    }

    public final String getErrorMessage()
    {
        // Never returns null; a null message gives an empty string.
        return (message != null) ? message : "";
    }
}
