// Stand-in for the app's REST backend: the place search (check-ins) of the stub server.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * places/{q}: the places of a small built-in list whose name or address holds the query, as
 * {"places":[{name, address, latitude, longitude}]} (at most 20).
 */
class Places {
    /** Name, address, latitude, longitude. */
    static final String[][] PLACES = {
            {"Central Park", "New York, NY, USA", "40.7829", "-73.9654"},
            {"Central Station Cafe", "Main Street 12, Springfield, USA", "39.7990", "-89.6440"},
            {"Eiffel Tower", "Champ de Mars, Paris, France", "48.8584", "2.2945"},
            {"Louvre Museum", "Rue de Rivoli, Paris, France", "48.8606", "2.3376"},
            {"Big Ben", "Westminster, London, UK", "51.5007", "-0.1246"},
            {"British Museum", "Great Russell Street, London, UK", "51.5194", "-0.1270"},
            {"Colosseum", "Piazza del Colosseo, Rome, Italy", "41.8902", "12.4922"},
            {"Brandenburg Gate", "Pariser Platz, Berlin, Germany", "52.5163", "13.3777"},
            {"Sydney Opera House", "Bennelong Point, Sydney, Australia", "-33.8568", "151.2153"},
            {"Tokyo Tower", "Shibakoen, Minato, Tokyo, Japan", "35.6586", "139.7454"},
            {"Golden Gate Bridge", "San Francisco, CA, USA", "37.8199", "-122.4783"},
            {"City Library", "Park Avenue 5, Springfield, USA", "39.8017", "-89.6501"},
    };

    Places(StubServer s) {
        s.route("GET", "places/{q}", r -> {
            String q = r.need("q").trim().toLowerCase(Locale.ROOT);
            JSONArray a = new JSONArray();
            for (String[] p : PLACES) {
                if (a.length() == 20) break;
                if (p[0].toLowerCase(Locale.ROOT).contains(q) || p[1].toLowerCase(Locale.ROOT).contains(q))
                    a.put(new JSONObject().put("name", p[0]).put("address", p[1])
                            .put("latitude", Double.parseDouble(p[2])).put("longitude", Double.parseDouble(p[3])));
            }
            return new JSONObject().put("places", a);
        });
    }
}
