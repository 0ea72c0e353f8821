/*
 * Tests for the chatbot plugin that play Jenkins: a form save goes through
 * BackendConfiguration.configure, and BackendProcess is then observed through checkHealth, its
 * launched Process and its Administration page notice. One JENKINS_HOME and one local HTTP server
 * are set up for the whole class, and the configuration and BackendProcess instances are
 * singletons shared by every test. After each test, a save with auto-start off resets that shared
 * state, since an earlier test shows such a save stops the running backend. The backend starts and
 * reports in the background, so results are polled with await rather than read at once.
 */
package io.jenkins.plugins.chatbot;

import static io.jenkins.plugins.chatbot.BackendProcess.Health.NOT_RUNNING;
import static io.jenkins.plugins.chatbot.BackendProcess.Health.OTHER_SERVICE;
import static io.jenkins.plugins.chatbot.BackendProcess.Health.RUNNING;
import static io.jenkins.plugins.chatbot.BackendProcess.checkHealth;
import static io.jenkins.plugins.chatbot.BackendProcess.validateDirectory;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import net.sf.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Goes through the plugin as Jenkins joins it: a saved form, then the backend process. Needs the venv of the
 * stand-in backend, made as the README says.
 */
class BackendProcessTest {

    /** Relative, as a user may give it. */
    static final String BACKEND = "../stubs/chatbot-core";

    @TempDir
    static Path jenkinsHome;

    /** Answers as a chatbot backend under /chatbot and as another service under /other. */
    static String services;
    static final AtomicInteger chatbotChecks = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        // This must come before the first BackendConfiguration is created, because its constructor
        // loads from the directory that Jenkins.getRootDir reads from this property.
        System.setProperty("JENKINS_HOME", jenkinsHome.toString());
        // Port 0 lets the system choose a free port, which is read back into services.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/chatbot/health", exchange -> {
            // The count lets a test tell that the plugin has asked this server for its health.
            chatbotChecks.incrementAndGet();
            answer(exchange, "{\"status\": \"healthy\", \"llm_available\": false}");
        });
        server.createContext("/other/health", exchange -> answer(exchange, "{\"status\": \"healthy\"}"));
        server.start();
        services = "http://localhost:" + server.getAddress().getPort();
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        // The String length is sent as the byte count, and the two match only because these bodies
        // are ASCII.
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @AfterEach
    void turnOff() {
        save(false, "http://localhost:8000", "");
    }

    static void save(boolean autoStart, String url, String directory) {
        BackendConfiguration.get().configure(null, new JSONObject().element("autoStartBackend", autoStart)
                .element("backendUrl", url).element("backendDirectory", directory));
    }

    /**
     * Binding port 0 and closing the socket at once yields a URL on which nothing answers until a
     * backend starts there.
     */
    static String freeUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 polls, 100 ms apart, give about 30 seconds; the final assert turns a timeout
        // into a failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A view's source, once it has parsed as XML. */
    static String view(String name) throws Exception {
        byte[] source = BackendProcessTest.class.getResourceAsStream(name).readAllBytes();
        // The parse result is discarded: it only makes the test fail if the view is not
        // well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(source));
        return new String(source);
    }

    @Test
    void savedFormIsPersisted() throws Exception {
        String url = freeUrl();
        // A missing directory does not stop the values from being saved.
        save(true, url, "/missing");
        // A new instance bypasses the singleton, so its constructor's load() re-reads the XML file
        // that save() wrote.
        BackendConfiguration reloaded = new BackendConfiguration();
        assertTrue(reloaded.isAutoStartBackend());
        assertEquals(url, reloaded.getBackendUrl());
        assertEquals("/missing", reloaded.getBackendDirectory());
        String form = view("BackendConfiguration/config.jelly");
        for (String field : new String[] {"autoStartBackend", "backendUrl", "backendDirectory"}) {
            assertTrue(form.contains("field=\"" + field + "\""), field);
        }
    }

    @Test
    void startsWithJenkinsAndStopsWithIt() throws Exception {
        String url = freeUrl();
        save(true, url, BACKEND);
        await(() -> checkHealth(url) == RUNNING);
        // Stopping and then starting again imitates a Jenkins restart with the same saved
        // configuration.
        BackendProcess.stopOnJenkinsShutdown();
        assertEquals(NOT_RUNNING, checkHealth(url));
        BackendProcess.startOnJenkinsStartup();
        await(() -> checkHealth(url) == RUNNING);
        assertTrue(Files.readString(jenkinsHome.resolve("logs/resources-ai-chatbot-backend.log"))
                .contains("Uvicorn running on " + url));
        BackendProcess.stopOnJenkinsShutdown();
        assertEquals(NOT_RUNNING, checkHealth(url));
    }

    @Test
    void reusesABackendThatAlreadyAnswers() throws Exception {
        int checks = chatbotChecks.get();
        save(true, services + "/chatbot", BACKEND);
        await(() -> chatbotChecks.get() > checks);
        // The extra second gives a late launch time to show up before the asserts.
        Thread.sleep(1000);
        assertNull(BackendProcess.get().getProcess());
        assertFalse(BackendProcess.get().isActivated());
    }

    @Test
    void problemsShowWhileTheMonitorIsActivated() throws Exception {
        BackendProcess monitor = BackendProcess.get();
        save(true, freeUrl(), "/missing");
        await(monitor::isActivated);
        assertEquals("Directory does not exist.", monitor.getProblem());
        assertTrue(view("BackendProcess/message.jelly").contains("${it.problem}"));
        save(true, services + "/other", BACKEND);
        // String.valueOf turns a problem that is still null into "null" instead of throwing.
        await(() -> String.valueOf(monitor.getProblem()).startsWith("Another service is using " + services));
        // The notice clears at once on the save, with no await.
        save(false, services + "/other", BACKEND);
        assertFalse(monitor.isActivated());
    }

    @Test
    void followsConfigurationSaves() throws Exception {
        BackendProcess backend = BackendProcess.get();
        String url = freeUrl();
        save(true, url, BACKEND);
        await(() -> checkHealth(url) == RUNNING);
        Process first = backend.getProcess();
        // Saving the same values again keeps the running process, while a changed URL stops it
        // before configure returns and starts a new one.
        save(true, url, BACKEND);
        assertSame(first, backend.getProcess());
        String moved = freeUrl();
        save(true, moved, BACKEND);
        assertFalse(first.isAlive());
        await(() -> checkHealth(moved) == RUNNING);
        save(false, moved, BACKEND);
        assertEquals(NOT_RUNNING, checkHealth(moved));
    }

    @Test
    void reportsABackendThatExitsUntilTheNextSave() throws Exception {
        BackendProcess backend = BackendProcess.get();
        String url = freeUrl();
        save(true, url, BACKEND);
        await(() -> checkHealth(url) == RUNNING);
        backend.getProcess().destroyForcibly();
        await(backend::isActivated);
        // On Unix a forcible kill ends the process with signal 9, reported as 128 + 9 = 137.
        assertTrue(backend.getProblem().startsWith("The chatbot backend stopped (exit code 137)."));
        // Saving clears the reported exit and starts the backend again.
        save(true, url, BACKEND);
        await(() -> checkHealth(url) == RUNNING);
        assertFalse(backend.isActivated());
    }

    @Test
    void validateDirectoryNamesTheFirstMissingPart(@TempDir Path directory) throws Exception {
        // A blank directory counts as not given.
        assertEquals("Backend directory is required when auto-start is enabled.", validateDirectory(" "));
        assertEquals("Directory does not exist.", validateDirectory(directory + "/missing"));
        // Checks run in order — directory exists, api/main.py, then the virtual environment — so
        // each step adds what the previous message asked for.
        assertTrue(validateDirectory(directory.toString()).endsWith("(api/main.py not found)."));
        Files.createDirectories(directory.resolve("api"));
        Files.createFile(directory.resolve("api/main.py"));
        assertTrue(validateDirectory(directory.toString()).startsWith("Python virtual environment not found."));
        // A relative path is resolved against the working directory.
        assertNull(validateDirectory(BACKEND));
    }

    @Test
    void checkHealthTellsTheChatbotFromOtherServices() throws Exception {
        assertEquals(RUNNING, checkHealth(services + "/chatbot"));
        assertEquals(OTHER_SERVICE, checkHealth(services + "/other"));
        // A path with no handler still answers over HTTP, so it counts as another service; only a
        // port where nothing listens gives NOT_RUNNING.
        assertEquals(OTHER_SERVICE, checkHealth(services + "/missing"));
        assertEquals(NOT_RUNNING, checkHealth(freeUrl()));
    }
}
