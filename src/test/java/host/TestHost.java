package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import standin.aws.AwsStandIn;

/**
 * The example host on a copy of the sample workspace, with the AWS stand-in started in-process on a free port
 * with the test inventory. Each test class runs in its own JVM, so each opens one workspace.
 */
final class TestHost {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Static, so the server starts once per JVM and every later open reuses it; product codes set
     * on it stay for later hosts in the same JVM.
     */
    static AwsStandIn standIn;

    final ExampleHost host;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HostExample example;

    private TestHost(ExampleHost host) {
        this.host = host;
        // Autoflush, so everything printed is in the buffer when run() reads it.
        this.example = new HostExample(host, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /**
     * Opens the host on a copy of example/workspace whose cloud entry and host settings the editors change.
     */
    static TestHost open(Path folder, Consumer<JsonObject> cloudEditor, Consumer<JsonObject> hostEditor) throws Exception {
        if (standIn == null) {
            // Port 0 lets the system pick a free port, which is then read back.
            standIn = AwsStandIn.start(0, Path.of("src/test/resources/test-inventory.json"));
            String endpoint = "http://127.0.0.1:" + standIn.getPort();
            // Both properties point at the local server: this one for AWS API calls, the next for
            // EC2 instance metadata lookups.
            System.setProperty("aws.endpointUrl", endpoint);
            System.setProperty("aws.ec2MetadataServiceEndpoint", endpoint);
        }
        JsonObject cloudConfig = read("cloud-config.json");
        // The cloud editor changes only the first entry of "clouds".
        cloudEditor.accept(cloudConfig.getAsJsonArray("clouds").get(0).getAsJsonObject());
        Files.writeString(folder.resolve("cloud-config.json"), GSON.toJson(cloudConfig));
        JsonObject hostSettings = read("host.json");
        hostEditor.accept(hostSettings);
        Files.writeString(folder.resolve("host.json"), GSON.toJson(hostSettings));
        // Both files must be written before ExampleHost is created, which is given only the
        // folder.
        return new TestHost(new ExampleHost(folder));
    }

    static TestHost open(Path folder) throws Exception {
        return open(folder, cloud -> { }, host -> { });
    }

    private static JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(Path.of("example/workspace", name))).getAsJsonObject();
    }

    /**
     * Runs a command of the example and returns what it printed.
     */
    String run(String... args) throws Exception {
        // The buffer is shared by all runs; resetting makes each run return only its own output.
        output.reset();
        example.run(args);
        return output.toString(StandardCharsets.UTF_8);
    }
}
