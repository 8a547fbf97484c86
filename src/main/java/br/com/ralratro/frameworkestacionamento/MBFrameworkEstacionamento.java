/*
 * Starts a parking flow in one of two modes, NEPOS or WPS, from a single process-wide instance.
 * The instance keeps the application context, the chosen mode, the garage, the tracking id and the
 * mode's credentials or client data. Each start validates its arguments and stores them. It then
 * launches a GarageBlockConnection for that garage and opens the mode's screen at once, unless a
 * block flag saved under tracking id plus garage is set. The connection's callbacks then clear or
 * set that flag, and a success opens the screen again. Getters let other code read the stored
 * state after a start.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.content.Intent;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.GarageBlockConnection;
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;

public class MBFrameworkEstacionamento implements ConnectionListener
{
    /**
     * Values stored in estacionamentoAtivado. The field stays 0 until the first start, so 0 means
     * no mode has been chosen.
     */
    public static int NEPOS = 1;
    public static int WPS = 2;

    private static MBFrameworkEstacionamento instance = null;

    /**
     * trackingId and garagem together build the preference key of the block flag. Each start sets
     * only its own mode's fields, so fields of the other mode keep whatever an earlier start left
     * in them.
     */
    private String trackingId, tokenNEPOS, codigoNEPOS, codigoCliente, chaveNEPOS;
    private int garagem;
    private int estacionamentoAtivado;

    private MBFrameworkEstacionamentoNEPOSListener neposListener;
    private MBFrameworkEstacionamentoWPSListener wpsListener;
    private MBFrameworkEstacionamentoAnalyticsListener analyticsListener;
    /**
     * Replaced on every start. The callbacks compare the finished task against it, so only the
     * latest start's check acts.
     */
    private GarageBlockConnection conexaoBloqueioGaragem;
    private Context context;
    private MBClienteNEPOS cliente;


    private MBFrameworkEstacionamento(Context context)
    {
        // The application's context: a screen kept here would outlive its own destruction.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call creates the instance and keeps its application context; later calls
     * return it and ignore the context passed. A null context is rejected even when the instance
     * already exists.
     */
    public static MBFrameworkEstacionamento getInstance(Context context)
    {
        if(context == null)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Context não pode ser nulo.");

        if(instance == null)
            instance = new MBFrameworkEstacionamento(context);

        return instance;
    }

    /**
     * Credential path: token, chave and codigoNEPOS must be non-null, though empty strings pass.
     * The client is stored as null.
     */
    public void iniciarNepos(int garagem, String token, String chave, String codigoNEPOS, String trackingId)
    {
        if(token == null || chave == null || codigoNEPOS == null)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Token, chave e código do usuário devem ser preenchidos.");

        iniciarNepos(garagem, null, token, chave, codigoNEPOS, trackingId);
    }

    /**
     * Client path: name and CPF must be non-null and non-empty. The three NEPOS credentials are
     * stored as null, so their getters return null afterwards.
     */
    public void iniciarNepos(int garagem, MBClienteNEPOS cliente, String trackingId)
    {
        if(cliente == null)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Cliente está nulo.");

        if(cliente.getNome() == null || cliente.getNome().isEmpty() || cliente.getCPF() == null || cliente.getCPF().isEmpty())
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Nome e/ou cpf do cliente devem ser preenchidos.");

        iniciarNepos(garagem, cliente, null, null, null, trackingId);
    }

    public void iniciarWPS(int garagem, String codigoCliente, String trackingId)
    {
        if(garagem <= 0)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Id garagem está com valor menor que zero.");

        if(codigoCliente == null)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido.");

        // trackingId must be non-null, since isEmpty is called on it directly. garagem must be at
        // least 1.
        if(trackingId.isEmpty())
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio.");

        estacionamentoAtivado = WPS;
        // These fields must be set before isGaragemBloqueada runs, because it builds its key from
        // this.trackingId and this.garagem. The connection receives the same values as arguments.
        this.trackingId = trackingId;
        this.garagem = garagem;
        this.codigoCliente = codigoCliente;
        conexaoBloqueioGaragem = new GarageBlockConnection(context, this, garagem, trackingId);
        conexaoBloqueioGaragem.start();

        // Abre a tela sem esperar a resposta, usando o último bloqueio salvo
        if(!isGaragemBloqueada())
            irParaEstacionamentoWPS();
    }

    public void iniciarWPS(int garagem, String codigoCliente, String trackingId, int descontoId, String nomeDesconto)
    {
        if(garagem <= 0)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Id garagem está com valor menor que zero ou igual a zero.");

        if(codigoCliente == null)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido.");

        if(trackingId.isEmpty())
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio.");

        // Same checks as the three-argument start, plus descontoId must be at least 1.
        // nomeDesconto is not checked and may be null.
        if(descontoId <= 0)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. id do desconto está com valor menor que zero ou igual a zero.");

        estacionamentoAtivado = WPS;
        this.trackingId = trackingId;
        this.garagem = garagem;
        this.codigoCliente = codigoCliente;
        conexaoBloqueioGaragem = new GarageBlockConnection(context, this, garagem, trackingId);
        conexaoBloqueioGaragem.start();

        if(!isGaragemBloqueada())
            irParaEstacionamentoWPS(descontoId, nomeDesconto);
    }

    /**
     * Shared tail of both public NEPOS starts. It overwrites every NEPOS field, so a client start
     * erases earlier credentials, and a credential start erases an earlier client.
     */
    private void iniciarNepos(int garagem, MBClienteNEPOS cliente, String tokenNEPOS, String chaveNEPOS, String codigoNEPOS, String trackingId)
    {
        if(garagem <= 0)
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Id garagem está com valor menor que zero.");

        if(trackingId.isEmpty())
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio.");

        estacionamentoAtivado = NEPOS;
        this.cliente = cliente;
        this.trackingId = trackingId;
        this.garagem = garagem;
        this.tokenNEPOS = tokenNEPOS;
        this.codigoNEPOS = codigoNEPOS;
        this.chaveNEPOS = chaveNEPOS;
        
        conexaoBloqueioGaragem = new GarageBlockConnection(context, this, garagem, trackingId);
        conexaoBloqueioGaragem.start();

        if(!isGaragemBloqueada())
            irParaEstacionamentoNEPOS();
    }

    private void irParaEstacionamentoNEPOS()
    {
        Intent intent = new Intent(context, EstacionamentoNEPOSActivity.class);
        // SINGLE_TOP avoids a second copy when the screen is already on top, since the success
        // callback launches it again. NEW_TASK: started from the application's context, it joins
        // the app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    private void irParaEstacionamentoWPS()
    {
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The discount travels as the extras "id_desconto" (int) and "nome_desconto" (String).
     */
    private void irParaEstacionamentoWPS(int descontoId, String nomeDesconto)
    {
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.putExtra("id_desconto", descontoId);
        intent.putExtra("nome_desconto", nomeDesconto);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void bloqueiaGaragem(boolean bloqueia)
    {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an isGaragemBloqueada call right after sees the new value. For example, trackingId "abc"
        // and garage 12 give the key "abc12".
        context.getSharedPreferences(context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE).edit().putBoolean(this.trackingId + this.garagem,bloqueia).apply();
    }

    private boolean isGaragemBloqueada()
    {
        // A missing key reads as false, so a garage never checked before counts as unblocked and
        // its screen opens right away.
        return context.getSharedPreferences(context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE).getBoolean(this.trackingId + this.garagem,false);

    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask aTask)
    {
        // The answer of an earlier start's check is not about the current garage and mode.
        if (aTask != conexaoBloqueioGaragem)
            return;

        // Clears the flag for this garage, so the next start opens the screen without waiting.
        // When the start found the flag set and opened nothing, this is where the screen first
        // appears.
        bloqueiaGaragem(false);

        // conexaoBloqueioGaragem is assigned only after estacionamentoAtivado is set, so the mode
        // here is the one chosen by the start that created this task.
        if(estacionamentoAtivado == NEPOS)
            irParaEstacionamentoNEPOS();
        else if(estacionamentoAtivado == WPS)
            irParaEstacionamentoWPS();
    }

    @Override
    public void conexaoRetornouComErro(ApiTask aTask)
    {
        // If already blocked, a 403 or status 0 keeps the block and throws out of the callback. If
        // not blocked, only a 403 sets the block, which takes effect on the next start; the screen
        // already opened stays open. Other errors change nothing, and so does an earlier start's.
        if (aTask != conexaoBloqueioGaragem)
            return;

        if(isGaragemBloqueada())
        {
            // Example: with the flag set, status 403 rewrites the flag as true and throws. With
            // the flag set, status 500 does nothing, and no screen opens for this start.
            if (aTask.statusCode == HttpURLConnection.HTTP_FORBIDDEN || aTask.statusCode == 0){
                bloqueiaGaragem(true);
                throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Garagem Bloqueada.");
            }
        }
        else
        {
            // With no flag stored, status 0 is ignored here, unlike in the branch above.
            if(aTask.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                bloqueiaGaragem(true);
        }
    }


    /**
     * This class only stores and returns the three listeners and never calls them. They stay on
     * the process-wide instance across starts until replaced.
     */
    public void setNeposListener(MBFrameworkEstacionamentoNEPOSListener neposListener)
    {
        this.neposListener = neposListener;
    }

    public MBFrameworkEstacionamentoNEPOSListener getNeposListener()
    {
        return neposListener;
    }

    public void setWpsListener(MBFrameworkEstacionamentoWPSListener wpsListener) {
        this.wpsListener = wpsListener;
    }

    public MBFrameworkEstacionamentoWPSListener getWPSListener() {
        return wpsListener;
    }

    public MBFrameworkEstacionamentoAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public void setAnalyticsListener(MBFrameworkEstacionamentoAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    public MBClienteNEPOS getMBClienteNEPOS() {
        return cliente;
    }

    public String getTrackingId()
    {
        return trackingId;
    }

    public int getGaragem() {
        return garagem;
    }

    /**
     * Null before any NEPOS start and after a client-based one.
     */
    public String getTokenNEPOS() {
        return tokenNEPOS;
    }

    /**
     * These setters change the credentials in place, with no new start and no new block check.
     */
    public void setTokenNEPOS(String tokenNEPOS)
    {
        this.tokenNEPOS = tokenNEPOS;
    }

    public String getCodigoNEPOS() {
        return codigoNEPOS;
    }

    public String getCodigoCliente() {
        return codigoCliente;
    }

    public void setCodigoNEPOS(String codigoNEPOS)
    {
        this.codigoNEPOS = codigoNEPOS;
    }

    public String getChaveNEPOS()
    {
        return chaveNEPOS;
    }

    public void setChaveNEPOS(String chaveNEPOS)
    {
        this.chaveNEPOS = chaveNEPOS;
    }

    /**
     * Returns NEPOS, WPS, or 0 if no start has run yet.
     */
    public int getEstacionamentoAtivado() {
        return estacionamentoAtivado;
    }
}
