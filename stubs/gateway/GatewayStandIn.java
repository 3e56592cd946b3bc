/*
 * Stand-in for the China UnionPay hosted-payment-page gateway (CUP-HPP-PLUS) that
 * CupHppPlusClient posts to: the bank's server can't be had here. It keeps the orders
 * it is sent in memory, answers a new sale with a payment page and a refused sale or a
 * cancel with an XML reply in Big5, as the client reads them.
 * Start: java -cp target/test-classes gateway.GatewayStandIn PORT [tls]
 * With tls it serves HTTPS with a self-signed key store for ectest.gateway.example and
 * localhost, made with keytool as KEYSTORE when missing; a client JVM trusts that file.
 */
package gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStandIn {
    public static final String KEYSTORE = "target/gateway.p12";
    public static final String PASSWORD = "changeit";

    // the request's fields that a refused sale echoes
    private static final String[] SALE_ECHOED = { "MERCHANTID", "TERMINALID", "ORDERID", "TRANSCODE", "TRANSAMT", "PRIVATE_DATA" };

    // ORDERID -> MERCHANTID, TERMINALID, TRANSAMT, "cancelled" once cancelled
    private final Map<String, String[]> orders = new HashMap<String, String[]>();

    public static HttpServer start(int port, boolean tls) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (tls) {
            SSLContext context = sslContext(); // before the port opens: a client may trust the key store then
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        final GatewayStandIn gateway = new GatewayStandIn();
        server.createContext("/merchant/CupAPIRequest", exchange -> gateway.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 && "tls".equals(args[1]));
        System.out.println("gateway stand-in listening on " + args[0]);
    }

    private static SSLContext sslContext() throws Exception {
        if (!new File(KEYSTORE).exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "gateway",
                    "-dname", "CN=ectest.gateway.example", "-ext", "SAN=dns:ectest.gateway.example,dns:localhost",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(KEYSTORE);
        try {
            keys.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> form = new HashMap<String, String>();
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1")).readLine();
            for (String pair : (body == null ? "" : body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "Big5"));
            }
            byte[] reply = "01".equals(form.get("TRANSCODE")) ? cancel(form) : sale(form);
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private byte[] sale(Map<String, String> form) throws Exception {
        String orderId = value(form, "ORDERID");
        String amount = value(form, "TRANSAMT");
        if (!amount.matches("[1-9][0-9]*")) {
            return xml(form, "31", "交易金額錯誤：須為正整數", SALE_ECHOED);
        }
        if (orders.containsKey(orderId)) {
            return xml(form, "32", "訂單編號重複", SALE_ECHOED);
        }
        orders.put(orderId, new String[] { value(form, "MERCHANTID"), value(form, "TERMINALID"), amount, null });
        return new StringBuffer().append("<html><head><meta charset=\"UTF-8\"><title>銀聯在線支付</title></head><body>")
                .append("<form method=\"post\" action=\"/merchant/CupPay\">")
                .append("<input type=\"hidden\" name=\"MERCHANTID\" value=\"").append(value(form, "MERCHANTID")).append("\">")
                .append("<input type=\"hidden\" name=\"ORDERID\" value=\"").append(orderId).append("\">")
                .append("<input type=\"hidden\" name=\"TRANSAMT\" value=\"").append(amount).append("\">")
                .append("<p>訂單 ").append(orderId).append(" 金額 ").append(amount).append("</p>")
                .append("<input type=\"submit\" value=\"付款\"></form></body></html>").toString().getBytes("UTF-8");
    }

    private byte[] cancel(Map<String, String> form) throws Exception {
        String[] order = orders.get(value(form, "ORDERID"));
        if (order == null || !order[0].equals(value(form, "MERCHANTID")) || order[3] != null) {
            return xml(form, "41", "查無可取消之訂單", "MERCHANTID", "ORDERID", "TRANSCODE");
        }
        order[3] = "cancelled";
        Date now = new Date();
        form.put("TERMINALID", order[1]);
        form.put("TRANSAMT", order[2]);
        form.put("TRANSDATE", new SimpleDateFormat("yyyyMMdd").format(now));
        form.put("TRANSTIME", new SimpleDateFormat("HHmmss").format(now));
        return xml(form, "00", "取消成功", "ACQUIRERID", "MERCHANTID", "TERMINALID", "ORDERID", "TRANSAMT", "TRANSCODE", "TRANSDATE", "TRANSTIME");
    }

    private static byte[] xml(Map<String, String> form, String code, String message, String... echoed) throws Exception {
        StringBuffer reply = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"Big5\"?><xmlroot");
        for (String key : echoed) {
            reply.append(' ').append(key).append("=\"").append(value(form, key)).append('"');
        }
        reply.append(" RESPONSECODE=\"").append(code).append("\" RESPONSEMSG=\"").append(message).append("\"></xmlroot>");
        return reply.toString().getBytes("Big5");
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }
}
