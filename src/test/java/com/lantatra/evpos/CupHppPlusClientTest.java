/*
 * Tests drive CupHppPlusClient against two in-process gateway servers built by GatewayStandIn:
 * HTTPS on 443 and plain HTTP on 38080. Both servers are started once before all tests and stopped
 * after them. The order and cancel helpers build configured clients. Each test checks the returned
 * code (RESPONSEHTML for a payment page, RESPONSEXML for an XML reply, negative values for field
 * checks or failed connections) and the fields read back. Each start call makes its own
 * GatewayStandIn with its own order map, so the 443 server's orders are shared by every test, and
 * each test needs ORDERIDs no other test uses.
 */
package com.lantatra.evpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStandIn;

// Each test posts through CupHppPlusClient as a merchant does,
// to the gateway stand-in: HTTPS on 443 (the sample's port), plain HTTP on the leased-line port 38080.
public class CupHppPlusClientTest {
    private static final String PATH = "/merchant/CupAPIRequest";
    private static HttpServer https;
    private static HttpServer leased;

    @BeforeClass
    public static void startGateway() throws Exception {
        https = GatewayStandIn.start(443, true);
        leased = GatewayStandIn.start(38080, false);
    }

    @AfterClass
    public static void stopGateway() {
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        https.stop(0);
        leased.stop(0);
    }

    /**
     * Builds a sale aimed at the HTTPS server with every field that the field-check test shows
     * postTransaction requires. Its private data is "note-" plus the order ID, which the
     * refused-sale test expects echoed back.
     */
    private static CupHppPlusClient order(String orderId, String amount) {
        CupHppPlusClient client = new CupHppPlusClient();
        client.setURL("localhost:443", PATH);
        client.setCustomerIp("127.0.0.1");
        client.setMERCHANTID("M001");
        client.setTERMINALID("T001");
        client.setORDERID(orderId);
        client.setTRANSAMT(amount);
        client.setPrivateData("note-" + orderId);
        return client;
    }

    /**
     * Sets only the merchant and order IDs, the two fields the cancel field checks reject when
     * empty.
     */
    private static CupHppPlusClient cancel(String merchantId, String orderId) {
        CupHppPlusClient client = new CupHppPlusClient();
        client.setURL("localhost:443", PATH);
        // This class name resolves to the Provider class defined alongside these tests, which
        // registers under the JDK's SunJSSE name.
        client.setProvider("com.sun.net.ssl.internal.ssl.Provider");
        client.setMERCHANTID(merchantId);
        client.setORDERID(orderId);
        return client;
    }

    @Test
    public void saleOverHttpsReturnsThePaymentPage() throws Exception {
        CupHppPlusClient client = order("S1", "250");
        assertEquals(client.RESPONSEHTML, client.postTransaction());
        String html = client.getHTML();
        // The gateway's sale page starts with <html> and ends with </html>, and carries ORDERID
        // and TRANSAMT as hidden input values.
        assertTrue(html, html.startsWith("<html>") && html.endsWith("</html>"));
        assertTrue(html, html.contains("value=\"S1\"") && html.contains("value=\"250\""));
    }

    @Test
    public void saleChecksEachFieldInOrderAndSendsNothing() throws Exception {
        CupHppPlusClient client = new CupHppPlusClient();
        client.setURL("localhost:443", PATH);
        // The codes show the check order as each field is filled: customer IP -909, MERCHANTID
        // -901, ORDERID -903, TERMINALID -902, TRANSAMT -904.
        assertEquals(-909, client.postTransaction());
        client.setCustomerIp("127.0.0.1");
        assertEquals(-901, client.postTransaction());
        client.setMERCHANTID("M001");
        assertEquals(-903, client.postTransaction());
        client.setORDERID("F1");
        assertEquals(-902, client.postTransaction());
        client.setTERMINALID("T001");
        assertEquals(-904, client.postTransaction());
        // A fully filled order with the same ID is then accepted with a page.
        assertEquals(client.RESPONSEHTML, order("F1", "10").postTransaction());
    }

    @Test
    public void saleRefusedByTheGatewayIsReadBackFromBig5() throws Exception {
        CupHppPlusClient again = order("R1", "30");
        // The first post registers R1, so the second post of R1 is refused with code 32 and a Big5
        // message.
        assertEquals(again.RESPONSEHTML, order("R1", "30").postTransaction());
        assertEquals(again.RESPONSEXML, again.postTransaction());
        assertNotEquals("00", again.getRESPONSECODE());
        assertEquals("訂單編號重複", again.getRESPONSEMSG());
        assertEquals("R1", again.getORDERID());
        // This passes only if the value set by setPrivateData comes back among the refused sale's
        // echoed fields.
        assertEquals("note-R1", again.getPrivateData());
    }

    @Test
    public void cancelOfASoldOrderOnlyAndItsFieldChecks() throws Exception {
        CupHppPlusClient client = cancel("M001", "C1");
        // The cancel client is built first, but the sale goes through a separate client. The
        // cancel needs only the order recorded on the server.
        assertEquals(client.RESPONSEHTML, order("C1", "75").postTransaction());
        assertEquals(client.RESPONSEXML, client.postCancel());
        assertEquals("00", client.getRESPONSECODE());
        assertEquals("C1", client.getORDERID());
        // TRANSAMT is taken from the stored order, and TRANSDATE is formatted yyyyMMdd, giving 8
        // characters.
        assertEquals("75", client.getTRANSAMT());
        assertEquals(8, client.getTRANSDATE().length());

        CupHppPlusClient unknown = cancel("M001", "C404");
        assertEquals(unknown.RESPONSEXML, unknown.postCancel());
        // C404 was never sold, so the gateway answers code 41.
        assertNotEquals("00", unknown.getRESPONSECODE());

        assertEquals(-901, cancel("", "C1").postCancel());
        assertEquals(-903, cancel("M001", "").postCancel());
    }

    @Test
    public void leasedLineReachesItsOwnPort() throws Exception {
        CupHppPlusClient client = order("L1", "40");
        // setIP switches to the plain-HTTP server on 38080, whose order map is separate, so L1 is
        // new there.
        client.setIP("localhost", 38080, PATH);
        assertEquals(client.RESPONSEHTML, client.postTransaction());
        assertTrue(client.getHTML().contains("value=\"L1\""));
        // The same client is reused with a new ORDERID, and the new ID appears in the new page.
        client.setORDERID("L2");
        assertEquals(client.RESPONSEHTML, client.postTransaction());
        assertTrue(client.getHTML().contains("value=\"L2\""));
    }

    @Test
    public void unreachableOrSilentGatewayIsReportedAs921() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening there, so the
        // connection is refused.
        ServerSocket probe = new ServerSocket(0);
        int closed = probe.getLocalPort();
        probe.close();
        CupHppPlusClient sale = order("U1", "10");
        sale.setURL("localhost:" + closed, PATH);
        assertEquals(-999, sale.postTransaction());
        assertEquals("921", sale.getRESPONSECODE());
        assertTrue(sale.getRESPONSEMSG(), sale.getRESPONSEMSG().contains("localhost:" + closed + "[127.0.0.1]"));
        // A second attempt fails the same way.
        assertEquals(-999, sale.postTransaction());

        CupHppPlusClient cancel = cancel("M001", "U1");
        cancel.setURL("localhost:" + closed, PATH);
        // Unlike postTransaction, postCancel throws on a failed connection, but it still sets
        // RESPONSECODE to 921 first.
        try {
            cancel.postCancel();
            fail("postCancel must throw when the gateway can't be reached");
        } catch (Exception expected) {
            assertEquals("921", cancel.getRESPONSECODE());
        }

        final ServerSocket silent = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = silent.accept()) {
                // shutdownOutput makes the client see end of stream with no reply. The loop then
                // reads until the client closes its side.
                socket.shutdownOutput();
                while (socket.getInputStream().read() >= 0) ;
            } catch (Exception e) {
            }
        }).start();
        CupHppPlusClient testonly = order("U2", "10");
        testonly.setURL("localhost:" + silent.getLocalPort(), PATH);
        testonly.setTestonly("helloworld");
        assertEquals(-999, testonly.postTransaction());
        assertEquals("921", testonly.getRESPONSECODE());
        silent.close();
    }

    @Test
    public void mainPostsTheSampleOrderAndLogsTheReply() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is redirected to capture main's log in UTF-8, and the finally block restores
        // it even if main throws.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            CupHppPlusClient.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String text = log.toString("UTF-8");
        // main posts its sample order to the HTTPS server started above; the reply page echoes the
        // sample merchant ID.
        assertTrue(text, text.contains("POST /merchant/CupAPIRequest") && text.contains("TRANSAMT=17"));
        assertTrue(text, text.contains("Response from Server =") && text.contains("value=\"YOUR_MERCHANT_ID\""));
    }
}
