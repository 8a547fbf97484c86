package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoAnalyticsListener;

/**
 * Hands screens and events to the framework's analytics listener, when one is set, with whether a
 * card is saved and the user code of the active mode (WPS client code or NEPOS code).
 */
public final class AnalyticsTracker
{
    private AnalyticsTracker() {}

    public static void trackScreen(Context context, String screen, String ticket)
    {
        MBFrameworkEstacionamentoAnalyticsListener listener = MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener();
        if (listener != null)
            listener.exibiuTela(screen, isCardSaved(context), getUserCode(context), ticket);
    }

    public static void trackEvent(Context context, String category, String action)
    {
        trackEvent(context, category, action, null, null, null);
    }

    public static void trackEvent(Context context, String category, String action, String label)
    {
        trackEvent(context, category, action, label, null, null);
    }

    public static void trackEvent(Context context, String category, String action, String label, String ticket)
    {
        trackEvent(context, category, action, label, ticket, null);
    }

    public static void trackEvent(Context context, String category, String action, String label, String ticket, String promotionId)
    {
        MBFrameworkEstacionamentoAnalyticsListener listener = MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener();
        if (listener != null)
            listener.realizouEvento(category, action, label, isCardSaved(context), getUserCode(context), ticket, promotionId);
    }

    public static void trackAction(Context context, String category, String action)
    {
        trackEvent(context, category, action);
    }

    private static boolean isNepos(Context context)
    {
        return MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS;
    }

    private static String getUserCode(Context context)
    {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        return isNepos(context) ? framework.getCodigoNEPOS() : framework.getCodigoCliente();
    }

    private static boolean isCardSaved(Context context)
    {
        String card = isNepos(context)
                ? ApiKeyHelper.getNeposCardNumber(context, getUserCode(context))
                : ApiKeyHelper.getWpsCardNumber(context, getUserCode(context));
        return !card.isEmpty();
    }
}
