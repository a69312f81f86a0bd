// Replacement server (stand-in for the app's backend): the two data files the app downloads from /vc/.
package localserver;

import com.sun.net.httpserver.HttpHandler;

final class DataFiles implements ReplacementServer.Api {

    /** Cisco dial-in numbers, read by RegisterMVC.getCiscoDialIn: {locale, telephone_number, description}. */
    static final String VIDEO_DIAL_IN_NUMBERS_JSON = "[\n"
            + "  {\"locale\": \"en_gb\", \"telephone_number\": \"+44 20 7946 0100\", \"description\": \"United Kingdom (London)\"},\n"
            + "  {\"locale\": \"en_us\", \"telephone_number\": \"+1 212 555 0100\", \"description\": \"United States (New York)\"},\n"
            + "  {\"locale\": \"de_de\", \"telephone_number\": \"+49 30 5557 0100\", \"description\": \"Germany (Berlin)\"},\n"
            + "  {\"locale\": \"fr_fr\", \"telephone_number\": \"+33 1 5557 0100\", \"description\": \"France (Paris)\"},\n"
            + "  {\"locale\": \"nl_nl\", \"telephone_number\": \"+31 20 555 0100\", \"description\": \"Netherlands (Amsterdam)\"}\n"
            + "]\n";

    /** Audio access numbers the calendar scan looks for in meeting text: one number a line, with its country. */
    static final String CALENDAR_SCAN_ACCESS_NUMBERS_CSV = "country,number,description\n"
            + "GB,+44 20 7946 0200,London\n"
            + "GB,+44 161 496 0200,Manchester\n"
            + "US,+1 212 555 0200,New York\n"
            + "US,+1 312 555 0200,Chicago\n"
            + "DE,+49 30 5557 0200,Berlin\n"
            + "FR,+33 1 5557 0200,Paris\n"
            + "NL,+31 20 555 0200,Amsterdam\n";

    @Override
    public void register(ReplacementServer server) {
        server.context("/vc/vc-dial-in-numbers.json", file("application/json", VIDEO_DIAL_IN_NUMBERS_JSON));
        server.context("/vc/calendar-scan-access-numbers.csv", file("text/csv", CALENDAR_SCAN_ACCESS_NUMBERS_CSV));
    }

    private static HttpHandler file(String contentType, String body) {
        return ex -> {
            boolean found = ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath());
            if (!found) {
                ReplacementServer.send(ex, 404, null, null);
            } else if (!"GET".equals(ex.getRequestMethod())) {
                ReplacementServer.send(ex, 405, null, null);
            } else {
                ReplacementServer.send(ex, 200, contentType, body);
            }
        };
    }
}
