package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The saved card of each user (WPS client code or NEPOS code) and the keys that sign the requests
 * to the parking servers.
 */
public final class ApiKeyHelper {

    private static final String PREFS = "mb_cartoes";
    private static final String WPS_CARTAO = "wps_cartao_";
    private static final String WPS_CARTAO_CRIPTOGRAFADO = "wps_cartao_criptografado_";
    private static final String NEPOS_CARTAO = "nepos_cartao_";

    private ApiKeyHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved (masked) card number of the WPS client, "" when none.
     */
    public static String getWpsCardNumber(Context context, String codigoCliente) {
        return prefs(context).getString(WPS_CARTAO + codigoCliente, "");
    }

    /**
     * The encrypted card of the current WPS client, as the server returned it, "" when none.
     */
    public static String getWpsEncryptedCard(Context context) {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
        return prefs(context).getString(WPS_CARTAO_CRIPTOGRAFADO + codigoCliente, "");
    }

    /**
     * Saves the card for the current WPS client.
     */
    public static void saveWpsCard(Context context, String maskedNumber, String encryptedCard) {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
        prefs(context).edit()
                .putString(WPS_CARTAO + codigoCliente, maskedNumber)
                .putString(WPS_CARTAO_CRIPTOGRAFADO + codigoCliente, encryptedCard)
                .apply();
    }

    public static void deleteWpsCard(Context context, String codigoCliente) {
        prefs(context).edit()
                .remove(WPS_CARTAO + codigoCliente)
                .remove(WPS_CARTAO_CRIPTOGRAFADO + codigoCliente)
                .apply();
    }

    /**
     * The saved card number of the NEPOS user, "" when none.
     */
    public static String getNeposCardNumber(Context context, String codigoNEPOS) {
        return prefs(context).getString(NEPOS_CARTAO + codigoNEPOS, "");
    }

    public static void saveNeposCard(Context context, String codigoNEPOS, String cardNumber) {
        prefs(context).edit().putString(NEPOS_CARTAO + codigoNEPOS, cardNumber).apply();
    }

    public static void deleteNeposCard(Context context, String codigoNEPOS) {
        prefs(context).edit().remove(NEPOS_CARTAO + codigoNEPOS).apply();
    }

    /**
     * Only the last four digits are shown, e.g. "4111111111111111" or "411111******1111" give
     * "**** **** **** 1111".
     */
    public static String mask(String cardNumber) {
        String digits = cardNumber.replaceAll("\\s", "");
        return "**** **** **** " + digits.substring(digits.length() - 4);
    }

    /**
     * The device's first non-loopback IPv4 address, "127.0.0.1" when it has none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // No interfaces readable: falls back to loopback.
        }
        return "127.0.0.1";
    }

    /**
     * A new id for each payment: the device id followed by the current time in milliseconds.
     */
    public static String generateTransactionId(String udid) {
        return udid + System.currentTimeMillis();
    }

    /**
     * The client's key: a hex SHA-256 of the tracking id and garage the framework was started with.
     */
    public static String getApiKey(Context context) {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        return HashUtil.gerarHash(framework.getTrackingId() + ":" + framework.getGaragem());
    }

    /**
     * A request key: the client's key signed with the request's id (udid or anid).
     */
    public static String generateApiKey(Context context, String id) {
        return HashUtil.gerarHash(getApiKey(context) + ":" + id);
    }

    /**
     * The payment key, signed with the values the payment carries.
     */
    public static String generatePaymentApiKey(Context context, String ticketNumber, String udid, String ipAddress,
                                               String cardBrand, String holder, String transactionId) {
        return generateApiKey(context, ticketNumber + ":" + udid + ":" + ipAddress + ":" + cardBrand + ":"
                + holder + ":" + transactionId);
    }
}
