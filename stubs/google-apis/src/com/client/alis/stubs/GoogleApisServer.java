/*
 * Stands in for Google's Sheets and Calendar servers for tests; it runs on this host
 * (127.0.0.1, a free port) and keeps spreadsheets and calendar events in memory.
 * Only the endpoints the app calls are served:
 *   POST /v4/spreadsheets
 *   PUT  /v4/spreadsheets/{id}/values/{range}?valueInputOption=...
 *   POST /v4/spreadsheets/{id}/values/{range}:append?valueInputOption=...
 *   POST /v4/spreadsheets/{id}/values/{range}:clear
 *   POST /calendar/v3/calendars/{calendarId}/events
 * Point a client at it with setRootUrl(server.rootUrl()).
 */
package com.client.alis.stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.ClearValuesResponse;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleApisServer {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String FIRST_SHEET = "Sheet1";
    private static final Pattern CELL = Pattern.compile("([A-Za-z]*)(\\d*)");

    /** One spreadsheet with a single sheet; each row is a list of cell strings. */
    private static final class Book {
        final String title;
        final List<List<String>> cells = new ArrayList<>();
        Book(String title) { this.title = title; }
    }

    /** Thrown inside a handler to answer with a Google-style JSON error. */
    private static final class ApiError extends Exception {
        final int code;
        final String status;
        ApiError(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, List<Event>> calendars = new LinkedHashMap<>();
    private HttpServer server;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Root URL for the clients' setRootUrl, e.g. "http://127.0.0.1:PORT/". */
    public synchronized String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<String> spreadsheetIds() {
        return new ArrayList<>(books.keySet());
    }

    /** Title of the spreadsheet, or null if there is none with that id. */
    public synchronized String title(String spreadsheetId) {
        Book b = books.get(spreadsheetId);
        return b == null ? null : b.title;
    }

    /** Rows of the spreadsheet's sheet as strings, trailing empty cells and rows left out (like values.get). */
    public synchronized List<List<Object>> rows(String spreadsheetId) {
        Book b = books.get(spreadsheetId);
        if (b == null) throw new IllegalArgumentException("No spreadsheet " + spreadsheetId);
        List<List<Object>> out = new ArrayList<>();
        for (int r = 0; r < lastNonEmptyRow(b); r++) {
            List<String> row = b.cells.get(r);
            int n = row.size();
            while (n > 0 && row.get(n - 1).isEmpty()) n--;
            out.add(new ArrayList<Object>(row.subList(0, n)));
        }
        return out;
    }

    /** Events inserted into the calendar, in insertion order. */
    public synchronized List<Event> events(String calendarId) {
        List<Event> list = calendars.get(calendarId);
        return list == null ? new ArrayList<Event>() : new ArrayList<>(list);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted as it stands, whereas the real Google APIs
            // check the token and answer 401 for one that is invalid or expired.
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).trim().isEmpty()) {
                throw new ApiError(401, "UNAUTHENTICATED", "Request is missing required authentication credential.");
            }
            synchronized (this) {
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                        ex.getRequestURI().getRawQuery(), ex);
            }
        } catch (ApiError e) {
            code = e.code;
            answer = error(e.code, e.status, e.getMessage());
        } catch (IllegalArgumentException e) { // malformed JSON body and the like
            code = 400;
            answer = error(400, "INVALID_ARGUMENT", "Invalid JSON payload received. " + e.getMessage());
        }
        byte[] bytes = JSON.toString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String method, String rawPath, String query, HttpExchange ex) throws IOException, ApiError {
        String[] p = rawPath.replaceAll("^/+|/+$", "").split("/");
        if (method.equals("POST") && p.length == 2 && p[0].equals("v4") && p[1].equals("spreadsheets")) {
            return createSpreadsheet(body(ex, Spreadsheet.class));
        }
        if (p.length == 5 && p[0].equals("v4") && p[1].equals("spreadsheets") && p[3].equals("values")) {
            Book book = books.get(decode(p[2]));
            if (book == null) throw new ApiError(404, "NOT_FOUND", "Requested entity was not found.");
            if (method.equals("POST") && p[4].endsWith(":clear")) {
                body(ex, ClearValuesRequest.class);
                return clear(decode(p[2]), book, decode(p[4].substring(0, p[4].length() - ":clear".length())));
            }
            boolean append = p[4].endsWith(":append");
            if ((append && method.equals("POST")) || (!append && method.equals("PUT"))) {
                // Only the presence of valueInputOption is checked and its value is ignored; write
                // stores each cell as text, so unlike USER_ENTERED on the real API, numbers and
                // formulas are not parsed.
                if (query == null || !query.matches("(.*&)?valueInputOption=[^&]+.*")) {
                    throw new ApiError(400, "INVALID_ARGUMENT", "'valueInputOption' is required but not specified");
                }
                String range = decode(append ? p[4].substring(0, p[4].length() - ":append".length()) : p[4]);
                ValueRange body = body(ex, ValueRange.class);
                return write(decode(p[2]), book, range, body.getValues(), append);
            }
        }
        if (method.equals("POST") && p.length == 5 && p[0].equals("calendar") && p[1].equals("v3")
                && p[2].equals("calendars") && p[4].equals("events")) {
            Event event = body(ex, Event.class);
            String id = UUID.randomUUID().toString().replace("-", "");
            // Only id and htmlLink are filled in, and the event is stored as sent. The real
            // Calendar API also sets fields such as status, created, updated and etag, and it
            // rejects an event without start and end times.
            event.setId(id).setHtmlLink("https://www.google.com/calendar/event?eid=" + id);
            String calendarId = decode(p[3]);
            if (!calendars.containsKey(calendarId)) calendars.put(calendarId, new ArrayList<Event>());
            calendars.get(calendarId).add(event.clone());
            return event;
        }
        throw new ApiError(404, "NOT_FOUND", "Not found: " + method + " " + rawPath);
    }

    private Spreadsheet createSpreadsheet(Spreadsheet req) {
        String title = req.getProperties() != null && req.getProperties().getTitle() != null
                ? req.getProperties().getTitle() : "Untitled spreadsheet";
        String id = UUID.randomUUID().toString().replace("-", "");
        books.put(id, new Book(title));
        // Every new spreadsheet gets one grid sheet named Sheet1, whatever sheets the request
        // lists, whereas the real Sheets API creates the sheets the request asks for.
        return new Spreadsheet()
                .setSpreadsheetId(id)
                .setProperties(new SpreadsheetProperties().setTitle(title))
                .setSheets(Collections.singletonList(new Sheet().setProperties(new SheetProperties()
                        .setSheetId(0).setTitle(FIRST_SHEET).setIndex(0).setSheetType("GRID"))))
                .setSpreadsheetUrl("https://docs.google.com/spreadsheets/d/" + id + "/edit");
    }

    /** Writes values at the range's first cell (update) or below the last non-empty row (append). */
    private Object write(String id, Book book, String range, List<List<Object>> values, boolean append)
            throws ApiError {
        String sheet = FIRST_SHEET;
        String cells = range;
        int bang = range.lastIndexOf('!');
        if (bang >= 0) {
            sheet = range.substring(0, bang).replaceAll("^'(.*)'$", "$1").replace("''", "'");
            cells = range.substring(bang + 1);
        } else if (!CELL.matcher(range.split(":", 2)[0]).matches()) {
            sheet = range;
            cells = "A1";
        }
        Matcher m = CELL.matcher(cells.split(":", 2)[0]);
        if (!sheet.equals(FIRST_SHEET) || !m.matches()) {
            throw new ApiError(400, "INVALID_ARGUMENT", "Unable to parse range: " + range);
        }
        int col = m.group(1).isEmpty() ? 0 : columnIndex(m.group(1));
        int row = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2)) - 1;
        int last = lastNonEmptyRow(book);
        String tableRange = last == 0 ? null : a1(0, 0, last - 1, Math.max(maxWidth(book, last), 1) - 1);
        if (append) row = Math.max(row, last);

        if (values == null) values = Collections.emptyList();
        int width = 0;
        int count = 0;
        for (int r = 0; r < values.size(); r++) {
            List<Object> src = values.get(r) == null ? Collections.emptyList() : values.get(r);
            width = Math.max(width, src.size());
            for (int c = 0; c < src.size(); c++) {
                if (src.get(c) == null) continue; // null values are skipped, the cell stays as it was
                while (book.cells.size() <= row + r) book.cells.add(new ArrayList<String>());
                List<String> dst = book.cells.get(row + r);
                while (dst.size() <= col + c) dst.add("");
                dst.set(col + c, text(src.get(c)));
                count++;
            }
        }
        UpdateValuesResponse update = new UpdateValuesResponse()
                .setSpreadsheetId(id)
                .setUpdatedRange(values.isEmpty() || width == 0 ? a1(row, col, row, col)
                        : a1(row, col, row + values.size() - 1, col + width - 1))
                .setUpdatedRows(nz(values.size()))
                .setUpdatedColumns(nz(width))
                .setUpdatedCells(nz(count));
        if (!append) return update;
        return new AppendValuesResponse().setSpreadsheetId(id).setTableRange(tableRange).setUpdates(update);
    }

    /** Empties the range's cells; a range such as Sheet1!A2:Q runs to the sheet's last row. */
    private ClearValuesResponse clear(String id, Book book, String range) throws ApiError {
        // Only ranges like Sheet1!A2:Q or Sheet1!A1:C9, with both column letters, are accepted. A
        // bare sheet name or a single cell, which the real API would clear, gets a 400 here.
        Matcher m = Pattern.compile(FIRST_SHEET + "!([A-Za-z]+)(\\d*):([A-Za-z]+)(\\d*)").matcher(range);
        if (!m.matches()) throw new ApiError(400, "INVALID_ARGUMENT", "Unable to parse range: " + range);
        int row = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2)) - 1;
        int lastRow = m.group(4).isEmpty() ? book.cells.size() - 1 : Integer.parseInt(m.group(4)) - 1;
        int col = columnIndex(m.group(1));
        int lastCol = columnIndex(m.group(3));
        for (int r = row; r <= lastRow && r < book.cells.size(); r++) {
            List<String> cells = book.cells.get(r);
            for (int c = col; c <= lastCol && c < cells.size(); c++) cells.set(c, "");
        }
        return new ClearValuesResponse().setSpreadsheetId(id).setClearedRange(range);
    }

    // ---- helpers ----

    private static <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.trim().equalsIgnoreCase("gzip")) in = new GZIPInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        if (buf.size() == 0) throw new IllegalArgumentException("empty request body");
        return JSON.createJsonParser(new ByteArrayInputStream(buf.toByteArray()), StandardCharsets.UTF_8).parse(type);
    }

    private static Map<String, Object> error(int code, String status, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("message", message);
        detail.put("domain", "global");
        detail.put("reason", code == 401 ? "required" : code == 404 ? "notFound" : "badRequest");
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        err.put("errors", Collections.singletonList(detail));
        err.put("status", status);
        return Collections.<String, Object>singletonMap("error", err);
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static Integer nz(int n) {
        return n == 0 ? null : n; // the API leaves zero counts out
    }

    private static int lastNonEmptyRow(Book book) {
        for (int r = book.cells.size(); r > 0; r--) {
            for (String s : book.cells.get(r - 1)) if (!s.isEmpty()) return r;
        }
        return 0;
    }

    private static int maxWidth(Book book, int rows) {
        int w = 0;
        for (int r = 0; r < rows; r++) {
            List<String> row = book.cells.get(r);
            for (int c = row.size(); c > w; c--) if (!row.get(c - 1).isEmpty()) { w = c; break; }
        }
        return w;
    }

    private static int columnIndex(String letters) {
        int n = 0;
        for (char ch : letters.toUpperCase().toCharArray()) n = n * 26 + (ch - 'A' + 1);
        return n - 1;
    }

    private static String columnLetters(int index) {
        StringBuilder sb = new StringBuilder();
        for (int n = index + 1; n > 0; n = (n - 1) / 26) sb.insert(0, (char) ('A' + (n - 1) % 26));
        return sb.toString();
    }

    /** A range of the one sheet, "Sheet1", in A1 notation. */
    private static String a1(int r1, int c1, int r2, int c2) {
        String first = columnLetters(c1) + (r1 + 1);
        String second = columnLetters(c2) + (r2 + 1);
        return FIRST_SHEET + "!" + first + (first.equals(second) ? "" : ":" + second);
    }
}
