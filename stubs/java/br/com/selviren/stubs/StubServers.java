package br.com.selviren.stubs;

/**
 * Starts the stand-ins for the three outside servers the parking framework calls (see
 * R.string.base_url_*): WPS on 18081, NEPOS on 18082 and the monitoring server on 18083.
 */
public final class StubServers {

    private static boolean started;

    private StubServers() {}

    public static synchronized void start() {
        if (started) return;
        WpsServer.start(18081);
        NeposServer.start(18082);
        MonitorServer.start(18083);
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("WPS :18081, NEPOS :18082, monitor :18083");
        Thread.currentThread().join();
    }
}
