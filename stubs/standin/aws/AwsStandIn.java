/*
 * A stand-in for AWS and the EC2 instance metadata service, for local runs and tests only.
 * It answers the AWS calls the plug-in makes the way AWS answers them, from a JSON inventory
 * file, so that the unchanged AWS SDK v2 clients parse its replies. Point the SDK at it with
 *   -Daws.endpointUrl=http://127.0.0.1:PORT -Daws.ec2MetadataServiceEndpoint=http://127.0.0.1:PORT
 * Signatures are not checked; service, region and caller come from the SigV4 Authorization header.
 */
package standin.aws;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves AWS and instance-metadata replies on a local HTTP port, routing each request by the
 * service in its credential scope to XML, JSON, DSQL REST or metadata handlers, which answer from
 * the parsed inventory and from a per-region secrets map that is seeded at start, changed by
 * Secrets Manager calls and locked per call. Unlike AWS, it returns every list in a single page,
 * keeps only one version of each secret and checks few request parameters.
 */
public final class AwsStandIn {

    /** Query-protocol list element names that are not simply the list name without its final "s". */
    private static final Map<String, String> LIST_MEMBERS = Map.ofEntries(
        Map.entry("TagList", "Tag"),
        Map.entry("VpcSecurityGroups", "VpcSecurityGroupMembership"),
        Map.entry("Cluster/VpcSecurityGroups", "VpcSecurityGroup"),
        Map.entry("AssociatedRoles", "DBClusterRole"),
        Map.entry("DBInstance/AssociatedRoles", "DBInstanceRole"),
        Map.entry("StatusInfos", "DBClusterStatusInfo"),
        Map.entry("DBInstance/StatusInfos", "DBInstanceStatusInfo"),
        Map.entry("DBClusterOptionGroupMemberships", "DBClusterOptionGroup"),
        Map.entry("IamRoles", "ClusterIamRole"),
        Map.entry("ClusterNodes", "member"),
        Map.entry("PendingActions", "member"),
        Map.entry("EnabledCloudwatchLogsExports", "member"),
        Map.entry("CustomEndpoints", "member"),
        Map.entry("SecurityGroups", "member"),
        Map.entry("ClusterParameterStatusList", "member"),
        Map.entry("DnsIps", "member"),
        Map.entry("SupportedNetworkTypes", "member"),
        Map.entry("AdditionalStorageVolumes", "member"),
        Map.entry("PendingModifiedValues/LogDeliveryConfigurations", "member"));

    /** Fields of the instance identity document, as EC2MetadataUtils.InstanceInfo reads them. */
    private static final List<String> IDENTITY_FIELDS = List.of("instanceId", "instanceType", "imageId",
        "accountId", "region", "availabilityZone", "privateIp", "architecture", "version", "pendingTime",
        "billingProducts", "devpayProductCodes", "kernelId", "ramdiskId");

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/[^/]+/([^/]+)/([^/]+)/");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject inventory;
    /** Secrets Manager store: region -> secret name -> secret (wire member names, plus SecretString etc.). */
    private final Map<String, Map<String, JsonObject>> secrets = new HashMap<>();
    private volatile List<String> marketplaceProductCodes;

    private AwsStandIn(int port, JsonObject inventory) throws IOException {
        this.inventory = inventory;
        for (Map.Entry<String, JsonElement> region : obj(inventory, "regions").entrySet()) {
            for (JsonElement seed : arr(region.getValue().getAsJsonObject(), "secrets")) {
                JsonObject s = seed.getAsJsonObject().deepCopy();
                if (!s.has("ARN")) s.addProperty("ARN", secretArn(region.getKey(), accountOf(null), str(s, "Name")));
                s.addProperty("VersionId", UUID.randomUUID().toString());
                s.addProperty("CreatedDate", now());
                store(region.getKey()).put(str(s, "Name"), s);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static AwsStandIn start(int port, Path inventory) throws IOException {
        return new AwsStandIn(port, JsonParser.parseString(Files.readString(inventory)).getAsJsonObject());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The only way to make the instance identity document report marketplace product codes. */
    public void setMarketplaceProductCodes(String... codes) {
        marketplaceProductCodes = codes == null || codes.length == 0 ? null : List.of(codes);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AwsStandIn PORT INVENTORY-FILE");
            System.exit(2);
        }
        AwsStandIn s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("AWS stand-in listening on http://127.0.0.1:" + s.getPort() + " (inventory " + args[1] + ")");
    }

    // ------------------------------------------------------------------ dispatch

    /** An AWS error reply. */
    private static final class AwsError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record Call(String accessKey, String region, String service, String method, String path,
                        Map<String, String> params, JsonObject json) { }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getRawPath();
            if (auth == null && path.startsWith("/latest/")) {
                metadata(ex, path);
                return;
            }
            Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth);
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String service = m.find() ? m.group(3) : "";
            boolean query = Set.of("sts", "rds", "redshift", "elasticache").contains(service);
            String requestId = UUID.randomUUID().toString();
            try {
                if (service.isEmpty()) throw new AwsError(403, "MissingAuthenticationToken", "Request is missing Authentication Token");
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                if (query) params.putAll(form(body));
                JsonObject json = query || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                Call c = new Call(m.group(1), m.group(2), service, ex.getRequestMethod(), path, params, json);
                if (query) {
                    String action = params.getOrDefault("Action", "");
                    String result = queryCall(c, action);
                    send(ex, 200, "text/xml", "<" + action + "Response xmlns=\"http://" + service + ".amazonaws.com/doc/"
                        + params.get("Version") + "/\"><" + action + "Result>" + result + "</" + action + "Result>"
                        + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></" + action + "Response>", requestId);
                } else if (service.equals("dsql")) {
                    send(ex, 200, "application/json", GSON.toJson(dsql(c)), requestId);
                } else if (target != null) {
                    String op = target.substring(target.lastIndexOf('.') + 1);
                    String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "application/x-amz-json-1.1");
                    send(ex, 200, type, GSON.toJson(jsonCall(c, op)), requestId);
                } else {
                    throw new AwsError(400, "UnknownOperationException", "Unknown operation " + ex.getRequestMethod() + " " + path);
                }
            } catch (AwsError e) {
                sendError(ex, query, e, requestId);
            } catch (RuntimeException e) { // malformed request: still a 4xx so that the SDK does not retry
                sendError(ex, query, new AwsError(400, query ? "InvalidParameterValue" : "ValidationException", String.valueOf(e)), requestId);
            }
        }
    }

    private static void sendError(HttpExchange ex, boolean query, AwsError e, String requestId) throws IOException {
        if (query) {
            send(ex, e.status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + esc(e.code) + "</Code><Message>"
                + esc(e.getMessage()) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>", requestId);
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("__type", e.code);
            err.addProperty("message", e.getMessage());
            ex.getResponseHeaders().set("X-Amzn-ErrorType", e.code);
            send(ex, e.status, "application/x-amz-json-1.1", GSON.toJson(err), requestId);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body, String requestId) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (requestId != null) ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ query protocol: sts, rds, redshift, elasticache

    private String queryCall(Call c, String action) throws AwsError {
        Map<String, String> p = c.params();
        switch (c.service() + ":" + action) {
            case "sts:GetCallerIdentity" -> {
                JsonObject id = identity(c.accessKey());
                if (id == null) throw new AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
                return "<Arn>" + esc(str(id, "arn")) + "</Arn><UserId>" + esc(str(id, "userId")) + "</UserId><Account>" + esc(str(id, "account")) + "</Account>";
            }
            // Filters, MaxRecords and Marker are not read, so every matching instance comes back
            // in one reply, unlike RDS, which filters and pages DescribeDBInstances results.
            case "rds:DescribeDBInstances" -> {
                return xmlList("DBInstances", pick(c, "rdsInstances", "DBInstanceIdentifier", p.get("DBInstanceIdentifier"), "DBInstanceArn",
                    "DBInstanceNotFound", "DBInstance " + p.get("DBInstanceIdentifier") + " not found."));
            }
            case "rds:DescribeDBClusters" -> {
                return xmlList("DBClusters", pick(c, "dbClusters", "DBClusterIdentifier", p.get("DBClusterIdentifier"), "DBClusterArn",
                    "DBClusterNotFoundFault", "DBCluster " + p.get("DBClusterIdentifier") + " not found."));
            }
            case "redshift:DescribeClusters" -> {
                return xmlList("Clusters", pick(c, "redshiftClusters", "ClusterIdentifier", p.get("ClusterIdentifier"), null,
                    "ClusterNotFound", "Cluster " + p.get("ClusterIdentifier") + " not found."));
            }
            case "elasticache:DescribeCacheClusters" -> {
                List<JsonObject> list = pick(c, "cacheClusters", "CacheClusterId", p.get("CacheClusterId"), "ARN",
                    "CacheClusterNotFound", "CacheCluster " + p.get("CacheClusterId") + " not found.");
                if (!"true".equalsIgnoreCase(p.get("ShowCacheNodeInfo"))) list.forEach(cc -> cc.remove("CacheNodes"));
                return xmlList("CacheClusters", list);
            }
            default -> throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    /** Copies of the region's resources of one kind, narrowed to the one named (by identifier or ARN) if a name is given. */
    private List<JsonObject> pick(Call c, String kind, String idField, String id, String arnField, String notFoundCode, String notFound) throws AwsError {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(region(c.region()), kind)) {
            JsonObject o = e.getAsJsonObject();
            if (id == null || id.equals(str(o, idField)) || (arnField != null && id.equals(str(o, arnField)))) list.add(o.deepCopy());
        }
        if (id != null && list.isEmpty()) throw new AwsError(404, notFoundCode, notFound);
        return list;
    }

    private static String xmlList(String name, List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        StringBuilder sb = new StringBuilder();
        xml(sb, "", name, a);
        return sb.toString();
    }

    /** Serialises JSON (AWS member names) as query-protocol XML. */
    private static void xml(StringBuilder sb, String parent, String name, JsonElement v) {
        if (v == null || v.isJsonNull()) return;
        sb.append('<').append(name).append('>');
        if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) xml(sb, name, e.getKey(), e.getValue());
        } else if (v.isJsonArray()) {
            String member = LIST_MEMBERS.getOrDefault(parent + "/" + name, LIST_MEMBERS.getOrDefault(name,
                name.endsWith("s") ? name.substring(0, name.length() - 1) : "member"));
            for (JsonElement e : v.getAsJsonArray()) xml(sb, name, member, e);
        } else {
            sb.append(esc(v.getAsString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ JSON protocol: dynamodb, timestream, redshift-serverless, secretsmanager

    private JsonObject jsonCall(Call c, String op) throws AwsError {
        JsonObject in = c.json(), out = new JsonObject();
        switch (c.service() + ":" + op) {
            case "dynamodb:DescribeEndpoints" -> {
                JsonObject ep = new JsonObject();
                ep.addProperty("Address", "dynamodb." + c.region() + ".amazonaws.com");
                ep.addProperty("CachePeriodInMinutes", 1440);
                out.add("Endpoints", list(List.of(ep)));
            }
            case "timestream:ListDatabases" -> out.add("Databases", arr(region(c.region()), "timestreamDatabases").deepCopy());
            case "redshift-serverless:ListWorkgroups" -> {
                String owner = str(in, "ownerAccount");
                out.add("workgroups", list(objects(region(c.region()), "redshiftServerlessWorkgroups",
                    w -> owner == null || str(w, "workgroupArn") == null || owner.equals(str(w, "workgroupArn").split(":")[4]))));
            }
            case "redshift-serverless:GetWorkgroup" -> {
                String name = str(in, "workgroupName");
                out.add("workgroup", objects(region(c.region()), "redshiftServerlessWorkgroups", w -> Objects.equals(name, str(w, "workgroupName")))
                    .stream().findFirst().orElseThrow(() -> new AwsError(400, "ResourceNotFoundException", "Workgroup " + name + " not found.")));
            }
            default -> {
                if (!c.service().equals("secretsmanager")) throw new AwsError(400, "UnknownOperationException", "Unknown operation " + op);
                synchronized (secrets) {
                    return secretsCall(c, op, in, store(c.region()));
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ REST-JSON: dsql

    private JsonObject dsql(Call c) throws AwsError {
        List<JsonObject> clusters = objects(region(c.region()), "dsqlClusters", o -> true);
        if (c.method().equals("GET") && c.path().equals("/cluster")) {
            JsonObject out = new JsonObject();
            List<JsonObject> summaries = new ArrayList<>();
            for (JsonObject o : clusters) {
                JsonObject s = new JsonObject();
                s.add("identifier", o.get("identifier"));
                s.add("arn", o.get("arn"));
                summaries.add(s);
            }
            out.add("clusters", list(summaries));
            return out;
        }
        if (c.method().equals("GET") && c.path().startsWith("/cluster/")) {
            String id = URLDecoder.decode(c.path().substring("/cluster/".length()), StandardCharsets.UTF_8);
            return clusters.stream().filter(o -> id.equals(str(o, "identifier"))).findFirst()
                .orElseThrow(() -> new AwsError(404, "ResourceNotFoundException", "Cluster " + id + " not found"));
        }
        throw new AwsError(400, "UnknownOperationException", "Unknown operation " + c.method() + " " + c.path());
    }

    // ------------------------------------------------------------------ Secrets Manager

    private JsonObject secretsCall(Call c, String op, JsonObject in, Map<String, JsonObject> store) throws AwsError {
        JsonObject out = new JsonObject();
        if (op.equals("CreateSecret")) {
            String name = str(in, "Name");
            if (name == null || name.isEmpty()) throw new AwsError(400, "InvalidParameterException", "You must provide a secret name.");
            JsonObject old = store.get(name);
            if (old != null && old.has("DeletedDate")) {
                throw new AwsError(400, "InvalidRequestException", "You can't create this secret because a secret with this name is already scheduled for deletion.");
            }
            if (old != null) throw new AwsError(400, "ResourceExistsException", "The operation failed because the secret " + name + " already exists.");
            JsonObject s = new JsonObject();
            s.addProperty("ARN", secretArn(c.region(), accountOf(c.accessKey()), name));
            // SecretString and SecretBinary are both stored when both are sent, whereas Secrets
            // Manager rejects a CreateSecret request that sets both.
            for (String k : List.of("Name", "Description", "KmsKeyId", "Tags", "SecretString", "SecretBinary")) {
                if (in.has(k)) s.add(k, in.get(k));
            }
            s.addProperty("VersionId", in.has("ClientRequestToken") ? str(in, "ClientRequestToken") : UUID.randomUUID().toString());
            s.addProperty("CreatedDate", now());
            s.addProperty("PrimaryRegion", c.region());
            store.put(name, s);
            return copy(s, "ARN", "Name", "VersionId");
        }
        if (op.equals("ListSecrets")) {
            // MaxResults and NextToken are not read, so all matching secrets come back in one
            // page, unlike Secrets Manager, which pages ListSecrets results.
            boolean planned = in.has("IncludePlannedDeletion") && in.get("IncludePlannedDeletion").getAsBoolean();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.values()) {
                if ((planned || !s.has("DeletedDate")) && matches(s, arr(in, "Filters"))) {
                    found.add(copy(s, "ARN", "Name", "Description", "KmsKeyId", "Tags", "OwningService", "PrimaryRegion", "CreatedDate", "DeletedDate"));
                }
            }
            out.add("SecretList", list(found));
            return out;
        }
        if (!Set.of("GetSecretValue", "UpdateSecret", "DeleteSecret", "RestoreSecret", "PutResourcePolicy",
                "GetResourcePolicy").contains(op)) {
            throw new AwsError(400, "UnknownOperationException", "Unknown operation " + op);
        }
        String id = str(in, "SecretId");
        JsonObject s = store.values().stream().filter(x -> id != null && (id.equals(str(x, "Name")) || id.equals(str(x, "ARN"))
            || (str(x, "ARN").startsWith(id + "-") && str(x, "ARN").length() == id.length() + 7))).findFirst()
            .orElseThrow(() -> new AwsError(400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret."));
        boolean marked = s.has("DeletedDate");
        AwsError markedError = new AwsError(400, "InvalidRequestException",
            "You can't perform this operation on the secret because it was marked for deletion.");
        switch (op) {
            case "GetSecretValue" -> {
                if (marked) throw markedError;
                // VersionId and VersionStage in the request are ignored, so this always returns
                // the one stored version, while Secrets Manager can return a named version or the
                // AWSPREVIOUS one.
                out = copy(s, "ARN", "Name", "VersionId", "SecretString", "SecretBinary", "CreatedDate");
                out.add("VersionStages", list(List.of(new JsonPrimitive("AWSCURRENT"))));
            }
            case "UpdateSecret" -> {
                if (marked) throw markedError;
                for (String k : List.of("Description", "KmsKeyId")) if (in.has(k)) s.add(k, in.get(k));
                if (in.has("SecretString") || in.has("SecretBinary")) {
                    s.remove("SecretString");
                    s.remove("SecretBinary");
                    for (String k : List.of("SecretString", "SecretBinary")) if (in.has(k)) s.add(k, in.get(k));
                    // The previous value is discarded rather than kept as the AWSPREVIOUS version,
                    // as Secrets Manager keeps it.
                    s.addProperty("VersionId", in.has("ClientRequestToken") ? str(in, "ClientRequestToken") : UUID.randomUUID().toString());
                }
                out = copy(s, "ARN", "Name", "VersionId");
            }
            case "DeleteSecret" -> {
                boolean force = in.has("ForceDeleteWithoutRecovery") && in.get("ForceDeleteWithoutRecovery").getAsBoolean();
                out = copy(s, "ARN", "Name");
                if (force) {
                    store.remove(str(s, "Name"));
                    out.addProperty("DeletionDate", now());
                } else {
                    if (marked) throw markedError;
                    // Any window is accepted here, and ForceDeleteWithoutRecovery is not checked
                    // against it; Secrets Manager requires 7 to 30 days and refuses a call that
                    // sets both.
                    int days = in.has("RecoveryWindowInDays") ? in.get("RecoveryWindowInDays").getAsInt() : 30;
                    s.addProperty("DeletedDate", now());
                    s.addProperty("DeletionDate", now() + days * 86400L);
                    out.add("DeletionDate", s.get("DeletionDate"));
                }
            }
            case "RestoreSecret" -> {
                s.remove("DeletedDate");
                s.remove("DeletionDate");
                out = copy(s, "ARN", "Name");
            }
            case "PutResourcePolicy" -> {
                if (marked) throw markedError;
                s.add("ResourcePolicy", in.get("ResourcePolicy"));
                out = copy(s, "ARN", "Name");
            }
            default -> out = copy(s, "ARN", "Name", "ResourcePolicy"); // GetResourcePolicy
        }
        return out;
    }

    /** ListSecrets filters: different keys ANDed, values of one key ORed, prefix matches. */
    private static boolean matches(JsonObject s, JsonArray filters) throws AwsError {
        for (JsonElement fe : filters) {
            JsonObject f = fe.getAsJsonObject();
            String key = Objects.requireNonNullElse(str(f, "Key"), "");
            List<String> fields = new ArrayList<>();
            switch (key) {
                case "name", "description", "primary-region", "owning-service" -> fields.add(str(s, switch (key) {
                    case "name" -> "Name";
                    case "description" -> "Description";
                    case "primary-region" -> "PrimaryRegion";
                    default -> "OwningService";
                }));
                case "tag-key", "tag-value" -> arr(s, "Tags").forEach(t -> fields.add(str(t.getAsJsonObject(), key.equals("tag-key") ? "Key" : "Value")));
                case "all" -> {
                    fields.add(str(s, "Name"));
                    fields.add(str(s, "Description"));
                    arr(s, "Tags").forEach(t -> {
                        fields.add(str(t.getAsJsonObject(), "Key"));
                        fields.add(str(t.getAsJsonObject(), "Value"));
                    });
                }
                default -> throw new AwsError(400, "InvalidParameterException", "Invalid filter key: " + key);
            }
            boolean ignoreCase = key.equals("description") || key.equals("all");
            boolean any = false;
            for (JsonElement ve : arr(f, "Values")) {
                String v = ve.getAsString();
                boolean all = true;
                for (String word : key.equals("all") ? v.trim().split("\\s+") : new String[] {v}) {
                    String w = ignoreCase ? word.toLowerCase(Locale.ROOT) : word;
                    all &= fields.stream().anyMatch(x -> x != null && (ignoreCase ? x.toLowerCase(Locale.ROOT) : x).startsWith(w));
                }
                any |= all;
            }
            if (!any) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ EC2 instance metadata service

    private void metadata(HttpExchange ex, String path) throws IOException {
        JsonObject inst = inventory.has("instance") && inventory.get("instance").isJsonObject() ? inventory.getAsJsonObject("instance") : null;
        if (ex.getRequestMethod().equals("PUT") && path.equals("/latest/api/token")) {
            // A missing TTL header defaults to 21600 seconds here, whereas the real metadata
            // service answers a token PUT without that header with 400.
            String ttl = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds"), "21600");
            ex.getResponseHeaders().set("X-aws-ec2-metadata-token-ttl-seconds", ttl);
            send(ex, 200, "text/plain", "standin-" + UUID.randomUUID(), null);
            return;
        }
        String answer = null;
        // The token handed out by the PUT is never checked on these GETs, unlike an instance set
        // to require IMDSv2, which answers 401 without a valid token.
        if (inst != null && ex.getRequestMethod().equals("GET")) {
            switch (path) {
                case "/latest/dynamic/instance-identity/document" -> {
                    JsonObject doc = new JsonObject();
                    for (String k : IDENTITY_FIELDS) doc.add(k, inst.has(k) ? inst.get(k) : JsonNull.INSTANCE);
                    List<String> codes = marketplaceProductCodes; // never from the inventory: a purchase check
                    JsonArray mp = null;
                    if (codes != null) {
                        mp = new JsonArray();
                        codes.forEach(mp::add);
                    }
                    doc.add("marketplaceProductCodes", mp == null ? JsonNull.INSTANCE : mp);
                    answer = new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(doc);
                }
                case "/latest/meta-data/ami-id" -> answer = str(inst, "imageId");
                // Only the role name is served; a request for that role's path below this one
                // gives 404 here, while EC2 returns temporary credentials there.
                case "/latest/meta-data/iam/security-credentials", "/latest/meta-data/iam/security-credentials/" -> answer = str(inst, "iamRole");
                default -> { }
            }
        }
        if (answer == null) send(ex, 404, "text/plain", "Not Found", null);
        else send(ex, 200, "text/plain", answer, null);
    }

    // ------------------------------------------------------------------ inventory helpers

    private JsonObject identity(String accessKey) {
        for (JsonElement e : arr(inventory, "identities")) {
            if (Objects.equals(accessKey, str(e.getAsJsonObject(), "accessKey"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The caller's account; for an unknown access key, the first identity's account. */
    private String accountOf(String accessKey) {
        JsonObject id = identity(accessKey);
        if (id == null && !arr(inventory, "identities").isEmpty()) id = arr(inventory, "identities").get(0).getAsJsonObject();
        return id == null || str(id, "account") == null ? "000000000000" : str(id, "account");
    }

    private JsonObject region(String region) {
        JsonObject regions = obj(inventory, "regions");
        return regions.has(region) ? regions.getAsJsonObject(region) : new JsonObject();
    }

    private Map<String, JsonObject> store(String region) {
        return secrets.computeIfAbsent(region, r -> new LinkedHashMap<>());
    }

    private static List<JsonObject> objects(JsonObject o, String key, Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(o, key)) if (filter.test(e.getAsJsonObject())) list.add(e.getAsJsonObject().deepCopy());
        return list;
    }

    private static String secretArn(String region, String account, String name) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder("arn:aws:secretsmanager:" + region + ":" + account + ":secret:" + name + "-");
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static JsonArray list(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
