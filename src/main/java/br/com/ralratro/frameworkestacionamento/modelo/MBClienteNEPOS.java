package br.com.ralratro.frameworkestacionamento.modelo;

/**
 * NEPOS client the app hands to iniciarNepos: name and CPF, filled through the setters.
 */
public class MBClienteNEPOS {
    private String nome;
    private String cpf;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCPF() {
        return cpf;
    }

    public void setCPF(String cpf) {
        this.cpf = cpf;
    }
}
