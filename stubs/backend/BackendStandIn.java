/*
 * Replies to every request with HTTP 200 and a JSON body whose StatusCode carries the outcome.
 * That code is 404 for an unknown path or a missing schema, institute or homework, 409 when a
 * created member's email is already stored (ignoring case), and 400 when handling throws. handle
 * and data are synchronized, so changes and snapshots do not interleave. Created members get the
 * request's branchId and createdBy. Status updates match students by studentId and store
 * HWAssigned as 0 whenever isDeleted is 1. Each new instance rereads the data file.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the school's backend (backend.example and edu-portal.example), which can't be had
 * here. One HTTPS server on 127.0.0.1:443 answers for both names, from its own copy of
 * stubs/backend/data.json: it serves roles, branches, subject groups and a homework's students,
 * stores created members and saved homework statuses, and answers later loads from them. The key
 * store is the JVM's trust store (javax.net.ssl.trustStore), which the build generates.
 */
public class BackendStandIn {
    private final JsonObject data;
    private HttpsServer server;

    public BackendStandIn() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of everything the stand-in holds now, for a look at what it stored. */
    public synchronized JsonObject data() {
        return data.deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query, body);
        } catch (RuntimeException e) {
            answer = status("400");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> query, String body) {
        switch (path) {
            case "/getAllRoles":
                return list("roleArray", institute(query.get("schemaName"), query.get("instId")).get("roles"));
            case "/getAllBranches":
                return list("collegeBranches", institute(query.get("schemaName"), query.get("instId")).get("branches"));
            case "/getSubjectGroups":
                return list("SubGroups", schema(query.get("schemaName")).get("subjectGroups"));
            case "/createUser":
                return createUser(JsonParser.parseString(body).getAsJsonObject());
            case "/getStudentsForHomework": {
                JsonObject homework = homework(query.get("schemaName"), query.get("branchId"), query.get("sectionId"), query.get("homeworkId"));
                return list("homeworkStudentsStatus", homework == null ? null : homework.get("students"));
            }
            case "/updateStudentHomeworkStatus":
                return updateStatus(JsonParser.parseString(body).getAsJsonObject());
            default:
                return status("404");
        }
    }

    private JsonObject createUser(JsonObject request) {
        JsonObject institute = institute(request.get("schemaName").getAsString(), request.get("instId").getAsString());
        if (institute == null) {
            return status("404");
        }
        JsonArray members = institute.getAsJsonArray("members");
        JsonArray userInfo = request.getAsJsonArray("userInfo");
        for (JsonElement user : userInfo) {
            String emailId = user.getAsJsonObject().get("emailId").getAsString();
            for (JsonElement member : members) {
                if (member.getAsJsonObject().get("emailId").getAsString().equalsIgnoreCase(emailId)) {
                    return status("409");
                }
            }
        }
        for (JsonElement user : userInfo) {
            JsonObject member = user.getAsJsonObject().deepCopy();
            member.add("branchId", request.get("branchId"));
            member.add("createdBy", request.get("createdBy"));
            members.add(member);
        }
        return status("200");
    }

    private JsonObject updateStatus(JsonObject request) {
        JsonObject homework = homework(request.get("schemaName").getAsString(), request.get("branchId").getAsString(),
                request.get("sectionId").getAsString(), request.get("homeWorkId").getAsString());
        if (homework == null) {
            return status("404");
        }
        for (JsonElement element : request.getAsJsonArray("updateRecords")) {
            JsonObject record = element.getAsJsonObject();
            for (JsonElement student : homework.getAsJsonArray("students")) {
                JsonObject stored = student.getAsJsonObject();
                if (stored.get("studentId").getAsInt() == record.get("studentId").getAsInt()) {
                    int isDeleted = record.has("isDeleted") ? record.get("isDeleted").getAsInt() : 0;
                    stored.addProperty("isDeleted", isDeleted);
                    stored.addProperty("HWAssigned", isDeleted == 1 ? 0 : record.get("HWAssigned").getAsInt());
                    stored.add("completed", record.get("completed"));
                    stored.add("submitted", record.get("submitted"));
                    stored.add("submittedDate", record.get("submittedDate"));
                    stored.add("updatedBy", request.get("updatedBy"));
                }
            }
        }
        return status("200");
    }

    private JsonObject schema(String schemaName) {
        return schemaName == null ? null : data.getAsJsonObject(schemaName);
    }

    private JsonObject institute(String schemaName, String instId) {
        JsonObject schema = schema(schemaName);
        return schema == null || instId == null ? null : schema.getAsJsonObject("institutes").getAsJsonObject(instId);
    }

    private JsonObject homework(String schemaName, String branchId, String sectionId, String homeworkId) {
        JsonObject schema = schema(schemaName);
        if (schema != null) {
            for (JsonElement element : schema.getAsJsonArray("homeworks")) {
                JsonObject homework = element.getAsJsonObject();
                if (homework.get("homeworkId").getAsString().equals(homeworkId) && homework.get("branchId").getAsString().equals(branchId)
                        && homework.get("sectionId").getAsString().equals(sectionId)) {
                    return homework;
                }
            }
        }
        return null;
    }

    private static JsonObject list(String name, JsonElement items) {
        if (items == null) {
            return status("404");
        }
        JsonObject answer = status("200");
        answer.add(name, items);
        return answer;
    }

    private static JsonObject status(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("StatusCode", code);
        return answer;
    }
}
