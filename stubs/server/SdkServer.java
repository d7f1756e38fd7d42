// Stand-in for the SDK's server, which is not part of this repository: a small HTTP server on this
// machine holding a goods list. Start it with `java stubs/server/SdkServer.java 8080`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SdkServer {
    // goodsId, amount, currency, pay type; the first pay of the first two earns a bonus.
    // vip_month is sold on the web only, so the billing stand-in's catalogue does not hold it.
    static final List<String[]> GOODS = List.of(
            new String[] {"gems_100", "0.99", "USD", "google"},
            new String[] {"starter_pack", "1.99", "USD", "google"},
            new String[] {"gems_550", "4.99", "USD", "google"},
            new String[] {"vip_month", "9.99", "USD", "h5"});

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/system/goodsList", exchange -> reply(exchange, 200, "{\"data\":["
                + GOODS.stream().map(g -> "{\"goodsId\":\"" + g[0] + "\"}").collect(Collectors.joining(",")) + "]}"));
        server.createContext("/v1/auth/jianchaLayLx", SdkServer::payCheck);
        server.start();
    }

    static void payCheck(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String[] goods = GOODS.stream().filter(g -> g[0].equals(form.get("goodsId"))).findFirst().orElse(null);
        if (goods == null || !goods[2].equals(form.get("currency")) || !sameAmount(goods[1], form.get("amount"))) {
            reply(exchange, 400, "no goods " + form.get("goodsId") + " at " + form.get("amount") + " " + form.get("currency"));
            return;
        }
        String h5 = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/h5/pay?goodsId=" + goods[0];
        reply(exchange, 200, "{\"data\":{\"othpy_type\":\"" + goods[3] + "\",\"firstPy\":\"[\\\"" + GOODS.get(0)[0]
                + "\\\",\\\"" + GOODS.get(1)[0] + "\\\"]\",\"apiUrlH5\":\"" + h5 + "\"}}");
    }

    static boolean sameAmount(String expected, String posted) {
        try {
            return new BigDecimal(expected).compareTo(new BigDecimal(posted)) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
