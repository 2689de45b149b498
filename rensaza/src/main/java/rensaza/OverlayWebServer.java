/*
 * Serves a single HTML page whose script polls /grid and posts taps to /count. The server runs one
 * request at a time on its own executor, while every read or change of the model goes through
 * onEventThread to the Swing event thread. count returns null when a count is recorded, or
 * otherwise a reason. handleCount turns that into a 200 or a 409 reply carrying a refreshed grid,
 * and the script sounds only on 200. Each recorded count is committed, then posted as an undoable
 * edit and announced to the analysis' observers.
 */
package rensaza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import model2.Overlay;
import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;

import util.SBException;

/**
 * Serves a counting overlay as a web page, so that occurrences can be counted from a browser on
 * another device (a tablet) into the analysis selected in a well tab of the samples window. The
 * page shows the overlay's grid with the count of each taxon; touching a cell adds one to the
 * taxon's count (or takes one off in subtract mode), as a click in the overlay window does.
 * <p>
 * The server listens on one address of this machine: the one stored by
 * {@link DialogOverlayWeb} in the user's preferences, or the loopback address when none is
 * stored. All work on the model is done on the Swing event thread, and each count is posted as
 * an undoable edit to the listeners of {@link #getUndoSupport}.
 */
public class OverlayWebServer {

    /**
     * Used for committing each count, rolling back after an SQL failure and building new
     * occurrences.
     */
    private final SBdb db;
    private final FrameSamples frame;
    private final JPanelWell wellPanel;
    private final Overlay overlay;
    /**
     * Written into the page's CSS as the body font size.
     */
    private final int textSize;
    private final boolean useSounds;
    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * Listeners receive one edit for each count recorded through the page.
     */
    private final UndoableEditSupport undoSupport = new UndoableEditSupport();

    /**
     * Starts the server.
     * @param portNo port to listen on
     * @param textSize text size of the page, in pixels
     * @param useSounds whether the page sounds on each count
     * @param frame the samples window
     * @param wellPanel the well tab whose selected analysis is counted into
     * @param overlay the overlay served; its cells must be loaded
     * @throws IOException if the port cannot be listened on
     */
    public OverlayWebServer(int portNo, int textSize, boolean useSounds, SBdb db, FrameSamples frame,
            JPanelWell wellPanel, Overlay overlay) throws IOException, SQLException {
        this.db = db;
        this.frame = frame;
        this.wellPanel = wellPanel;
        this.overlay = overlay;
        this.textSize = textSize;
        this.useSounds = useSounds;
        InetAddress address = DialogOverlayWeb.getStoredAddress(db);
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress(address, portNo), 0);
        // The "/" context receives every path not taken by a longer context, which is why
        // handlePage checks the path.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handlePage(exchange);
            }
        });
        server.createContext("/grid", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleGrid(exchange, null);
            }
        });
        server.createContext("/count", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleCount(exchange);
            }
        });
        // A single thread means requests are handled one after another, so counts are applied in
        // the order they arrive.
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.start();
        System.out.println("Overlay server listening on " + DialogOverlayWeb.getURLHost(address) + ":" + portNo);
    }

    /** Edits made through the page are posted here */
    UndoableEditSupport getUndoSupport() {
        return undoSupport;
    }

    /** Stops the server */
    void close() {
        // Stops at once without waiting for exchanges in progress, then ends the request thread; a
        // stopped HttpServer cannot be started again.
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ requests

    /** The page: the grid, refreshed every few seconds and after each count */
    private void handlePage(HttpExchange exchange) throws IOException {
        // Catches paths such as /favicon.ico that reach the "/" context.
        if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        StringBuilder s = new StringBuilder();
        s.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">");
        s.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        s.append("<title>").append(escape(overlay.getName())).append("</title>\n<style>\n");
        s.append("body{font-family:sans-serif;font-size:").append(textSize).append("px;margin:4px;}\n");
        s.append("table{border-collapse:collapse;width:100%;table-layout:fixed;}\n");
        s.append("td{border:1px solid #888;padding:4px;height:3em;vertical-align:top;overflow:hidden;}\n");
        s.append("td.taxon{cursor:pointer;background:#fff;}\n");
        s.append("td.counted{background:#e6e6ff;}\n");
        s.append("td.empty{background:#f0f0f0;}\n");
        s.append("span.n{float:right;font-weight:bold;}\n");
        s.append("p.msg{color:#a00;min-height:1.2em;margin:2px;}\n");
        s.append("</style></head><body>\n");
        s.append("<div><label><input type=\"checkbox\" id=\"sub\"> Subtract</label>");
        s.append(" <button onclick=\"refresh()\">Refresh</button></div>\n");
        s.append("<div id=\"grid\"></div>\n<script>\n");
        // Written as a JavaScript true or false literal.
        s.append("var sounds=").append(useSounds).append(";\n");
        s.append("function show(t){document.getElementById('grid').innerHTML=t;}\n");
        // The relative URLs 'grid' and 'count' resolve against the page at "/".
        s.append("function refresh(){fetch('grid').then(function(r){return r.text();}).then(show);}\n");
        s.append("function beep(){try{var a=new (window.AudioContext||window.webkitAudioContext)();");
        s.append("var o=a.createOscillator();o.frequency.value=880;o.connect(a.destination);");
        s.append("o.start();o.stop(a.currentTime+0.08);}catch(e){}}\n");
        // Subtract checked sends a step of -1, otherwise 1.
        s.append("function count(row,col){var step=document.getElementById('sub').checked?-1:1;");
        s.append("fetch('count',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},");
        s.append("body:'row='+row+'&col='+col+'&step='+step}).then(function(r){");
        // A 409 reply (refused count) still replaces the grid, showing its message, but does not
        // beep.
        s.append("if(r.status==200&&sounds)beep();return r.text();}).then(show);}\n");
        // The grid is polled every 3000 ms, so counts made elsewhere appear on the tablet.
        s.append("refresh();setInterval(refresh,3000);\n</script></body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", s.toString());
    }

    /** The grid with the counts of the analysis selected, and a message if any */
    private void handleGrid(HttpExchange exchange, final String message) throws IOException {
        try {
            String html = onEventThread(new Callable<String>() {
                public String call() throws Exception {
                    return getGridHTML(message);
                }
            });
            send(exchange, 200, "text/html; charset=utf-8", html);
        } catch (Exception e) {
            // The exception message may be null; escape turns that into an empty string.
            send(exchange, 500, "text/html; charset=utf-8", "<p class=\"msg\">Error: " + escape(e.getMessage()) + "</p>");
        }
    }

    /** Adds (or takes off) one count of the taxon of a cell, then answers with the grid */
    private void handleCount(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        final int row, col, step;
        try {
            // A missing field gives parseInt(null), which throws NumberFormatException and leads
            // to the 400 reply.
            row = Integer.parseInt(form.get("row"));
            col = Integer.parseInt(form.get("col"));
            // Any negative step counts as -1 and anything else as +1, so a step of 5 adds only
            // one.
            step = Integer.parseInt(form.get("step")) < 0 ? -1 : 1;
        } catch (NumberFormatException nfe) {
            send(exchange, 400, "text/plain", "Bad request");
            return;
        }
        String problem;
        try {
            problem = onEventThread(new Callable<String>() {
                public String call() throws Exception {
                    try {
                        // An SQL failure is rolled back and reported as a message. Other
                        // exceptions escape the event thread and are reported by the outer catch.
                        return count(row, col, step);
                    } catch (SQLException sql) {
                        db.doRollback();
                        return "SQL Error: " + sql.getMessage();
                    } catch (SBException sbe) {
                        return "Error: " + sbe.getMessage();
                    }
                }
            });
        } catch (Exception e) {
            problem = "Error: " + e.getMessage();
        }
        // No problem means the count was recorded, so the grid is sent with status 200.
        if (problem == null) {
            handleGrid(exchange, null);
        } else {
            try {
                final String msg = problem;
                // The grid is rebuilt with the reason shown in it.
                String html = onEventThread(new Callable<String>() {
                    public String call() throws Exception {
                        return getGridHTML(msg);
                    }
                });
                // the page sounds only for a count that was recorded
                send(exchange, 409, "text/html; charset=utf-8", html);
            } catch (Exception e) {
                // If even the grid cannot be built, only the reason is sent.
                send(exchange, 500, "text/html; charset=utf-8", "<p class=\"msg\">" + escape(problem) + "</p>");
            }
        }
    }

    // ------------------------------------------------------------------ model work (event thread)

    /** The analysis counted into: the one selected in the well tab; null if none */
    private Smpdtl getSmpdtl() {
        // Read on the event thread, like all model work here.
        return wellPanel.getSmpdtl();
    }

    /**
     * Adds one to (step 1) or takes one off (step -1) the count of the taxon of a cell in the
     * analysis, as a quantitative, in place occurrence.
     * @return null when the count was recorded, otherwise why not
     */
    private String count(int row, int col, int step) throws SQLException, SBException {
        Smpdtl smpdtl = getSmpdtl();
        if (smpdtl == null) {
            return "No analysis selected in the samples window";
        }
        // Row and column come from the client, so they are checked against the overlay before use.
        if (row < 0 || row >= overlay.getRows() || col < 0 || col >= overlay.getCols()) {
            return "No such cell";
        }
        Taxon taxon = overlay.getTaxon(row, col);
        if (taxon == null) {
            return "Empty cell";
        }
        Well well = wellPanel.getWell();
        // Looked up with the same arguments as in getGridHTML, so the count shown is the one
        // changed.
        TaxonOcc occ = smpdtl.getFss(taxon, false, 'P', 0);
        int totaliser = frame.getPicklistTotaliser();
        // A totaliser above 0 blocks additions once reached. For example, with a totaliser of 300
        // and a total of 300 a tap is refused, while subtracting still works.
        if (step > 0 && totaliser > 0 && smpdtl.getTotalCount() >= totaliser) {
            return "Total count reached";
        }
        UndoableEdit edit;
        if (occ != null) {
            if (occ.getSubAbund() != null && !occ.getSubAbund().isEmpty()) {
                return taxon + " is recorded semi-quantitatively";
            }
            if (step < 0 && occ.getMedium() == 0) {
                return "No count of " + taxon + " to take off";
            }
            // The existing occurrence is changed by the step, and incrementOcc returns the edit
            // that undoes it.
            edit = smpdtl.incrementOcc(well.getWellID(), smpdtl.getSample().getSampID(), occ, 2, step, true);
        } else {
            if (step < 0) {
                return "No count of " + taxon + " to take off";
            }
            // A new occurrence starts with a count of 1; none is made for a subtraction.
            edit = smpdtl.insertOccurrence(new TaxonOcc.Builder(db, taxon, false, false, 0).count(0, 1, 0),
                    well.getWellID());
        }
        // Commit comes first: if it throws, no edit is posted and the caller rolls back.
        db.commit();
        undoSupport.postEdit(edit);
        smpdtl.notifyObservers();
        return null;
    }

    /** The grid as an HTML fragment: the analysis and its total, a message and the cells */
    private String getGridHTML(String message) throws SQLException {
        StringBuilder s = new StringBuilder();
        Smpdtl smpdtl = getSmpdtl();
        Well well = wellPanel.getWell();
        // Every text from the database is escaped before it goes into the HTML.
        s.append("<div><b>").append(escape(well.getWellName())).append("</b> ");
        if (smpdtl != null) {
            s.append(escape(smpdtl.getSample().getType())).append(" ");
            s.append(escape(util.SB.getDepthString(smpdtl.getSample().getDepth(), well.getWellUnits(), 2)));
            s.append(" &mdash; total ").append(smpdtl.getTotalCount());
        } else {
            s.append("&mdash; no analysis selected");
        }
        s.append("</div>\n<p class=\"msg\">").append(message != null ? escape(message) : "").append("</p>\n");
        s.append("<table>\n");
        for (int row = 0; row < overlay.getRows(); row++) {
            s.append("<tr>");
            for (int col = 0; col < overlay.getCols(); col++) {
                Taxon taxon = overlay.getTaxon(row, col);
                if (taxon == null) {
                    s.append("<td class=\"empty\"></td>");
                    continue;
                }
                int n = 0;
                if (smpdtl != null) {
                    TaxonOcc occ = smpdtl.getFss(taxon, false, 'P', 0);
                    if (occ != null) {
                        // Cells with a count above 0 get the "counted" class and show the number.
                        n = occ.getTotalCount();
                    }
                }
                // The alpha code is used only when the overlay asks for codes and the taxon has a
                // non-empty code; otherwise its name is used.
                String name = overlay.useCodes() && taxon.getAlphaCode() != null && !taxon.getAlphaCode().isEmpty()
                        ? taxon.getAlphaCode() : taxon.toString(false, false, false);
                // Each cell calls count with its own row and column, which count() checks again on
                // the server.
                s.append("<td class=\"taxon").append(n > 0 ? " counted" : "").append("\" onclick=\"count(")
                        .append(row).append(',').append(col).append(")\">");
                if (n > 0) {
                    s.append("<span class=\"n\">").append(n).append("</span>");
                }
                s.append(escape(name)).append("</td>");
            }
            s.append("</tr>\n");
        }
        s.append("</table>\n");
        return s.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** Runs the work on the Swing event thread and waits for its result */
    private static <T> T onEventThread(final Callable<T> work) throws Exception {
        // One-element arrays carry the result and the failure out of the Runnable, which can
        // return neither.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        try {
            // Blocks the server thread until the work is done on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result[0] = work.call();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
        } catch (InvocationTargetException ite) {
            throw new SBException("Error in overlay server: " + ite.getCause());
        }
        // The work's own exception is rethrown as it was, so callers can report its message.
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** The fields of a form posted as application/x-www-form-urlencoded */
    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // a count form is a few bytes; anything much longer is not read further
        while ((n = in.read(buffer)) > 0 && bytes.size() < 4096) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        // For example, "row=1&col=2&step=-1" gives three fields. Pairs without '=' or with an
        // empty name are skipped, and a repeated name keeps its last value.
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // no-store makes each poll of /grid fetch the current counts.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The length is that of the UTF-8 bytes, which can exceed the string's length.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            // Closing the body completes the exchange.
            out.close();
        }
    }

    /** Text made safe to place in HTML */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder s = new StringBuilder(text.length());
        // Only these four characters are replaced; all others are copied as they are.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<':
                    s.append("&lt;");
                    break;
                case '>':
                    s.append("&gt;");
                    break;
                case '&':
                    s.append("&amp;");
                    break;
                case '"':
                    s.append("&quot;");
                    break;
                default:
                    s.append(c);
            }
        }
        return s.toString();
    }
}
