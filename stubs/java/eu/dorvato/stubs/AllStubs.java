/*
 * Starts every stand-in at once, on 127.0.0.1: the IPTV provider (ProviderStub) on port P, the
 * licence server that always refuses (LicenceStub) on P+1 and the outside services (ServicesStub)
 * on P+2, where P is the first argument. Prints their base URLs and runs until stopped. Run it from
 * the project root or below it, so the stand-ins find stubs/data.
 */
package eu.dorvato.stubs;

import java.util.concurrent.CountDownLatch;

public final class AllStubs {

    private AllStubs() {}

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ProviderStub provider = ProviderStub.start(port);
        LicenceStub licence = LicenceStub.start(port + 1);
        ServicesStub services = ServicesStub.start(port + 2);
        System.out.println("Provider stand-in on " + provider.baseUrl() + " (Xtream demo / demo123)");
        System.out.println("Licence stand-in on  " + licence.baseUrl() + " (host device-portal.example)");
        System.out.println("Services stand-in on " + services.baseUrl());
        new CountDownLatch(1).await();
    }
}
