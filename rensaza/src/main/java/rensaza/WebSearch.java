/*
 * Turns a taxon name into a search address: the name is trimmed, wrapped in double quotes to
 * search it as a phrase, and URL-encoded as UTF-8 before being appended.
 */
package rensaza;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import model2.SBdb;

/**
 * Builds the address of a web search for a taxon name, to be opened in the desktop browser.
 */
public class WebSearch {

    /** Address of the search; the name is appended */
    private static final String SEARCH_ADDRESS = "https://www.google.com/search?q=";

    /**
     * @param db the database the taxon comes from
     * @param name the taxon name, searched as a phrase
     * @return the address of the search
     */
    String getURL(SBdb db, String name) {
        return SEARCH_ADDRESS + URLEncoder.encode("\"" + name.trim() + "\"", StandardCharsets.UTF_8);
    }
}
