/*
 * Launches a llama-server executable as a child process bound to the loopback address on a port
 * found free just before. It polls /health until it answers 200, then offers JSON POSTs, a
 * server-sent-event reader and a token counter over one HTTP/1.1 client. A daemon thread drains
 * the merged stdout and stderr and keeps the last 20 lines for error messages. A JVM shutdown hook
 * kills the child if close is never called. close removes that hook, stops the client and ends the
 * process, escalating to a forced kill.
 */
package com.lanreren.llm.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.llm.LlmException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One running llama-server child process and its HTTP API on the loopback interface. */
@NullMarked
final class LlamaServerSession implements AutoCloseable {
  private static final Logger LOGGER =
    Objects.requireNonNull(LoggerFactory.getLogger(LlamaServerSession.class));
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String HOST = "127.0.0.1";
  /**
   * Five minutes for awaitHealthy in all, polled every 100 ms, so there are at most about 3000
   * health checks.
   */
  private static final long STARTUP_TIMEOUT_MS = 300_000;
  /**
   * Used twice in close: 10 s after destroy and another 10 s after destroyForcibly, so close can
   * block for about 20 s.
   */
  private static final long STOP_GRACE_SECONDS = 10;
  /**
   * Size of the ring buffer in lastOutput; older lines are dropped, so an error message carries at
   * most 20 lines.
   */
  private static final int KEPT_OUTPUT_LINES = 20;

  private final Process process;
  private final URI baseUri;
  private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  /**
   * Guarded by synchronizing on itself, since drainOutput adds lines from its own thread while
   * lastOutput reads them from the caller's thread.
   */
  private final ArrayDeque<String> lastOutput = new ArrayDeque<>();
  /**
   * Registered in start and removed in close; it forcibly kills the child if the JVM exits while
   * the session is still open.
   */
  private final Thread shutdownHook;
  /**
   * Created unstarted; start marks it daemon before starting it, so it never keeps the JVM alive.
   */
  private final Thread outputReader = new Thread(this::drainOutput, "llama-server-output");

  private LlamaServerSession(Process pProcess, int pPort) {
    this.process = pProcess;
    this.baseUri = URI.create("http://" + HOST + ":" + pPort);
    this.shutdownHook = new Thread(pProcess::destroyForcibly, "llama-server-stop");
  }

  /** Start llama-server on a free port with the given model and extra flags, and wait until it is healthy. */
  static LlamaServerSession start(
    Backend pBackend,
    Path pLlamaRoot,
    Path pModel,
    int pContextSize,
    List<String> pArguments) throws LlmException {

    var port = freePort();
    // Fixed flags come first and the caller's flags after them, so pArguments can add options such
    // as --embeddings or the reasoning flags.
    var command = new ArrayList<>(List.of(
      BackendSupport.executable(pBackend, pLlamaRoot).toString(),
      "--model", pModel.toString(),
      "--host", HOST,
      "--port", Integer.toString(port),
      "--ctx-size", Integer.toString(pContextSize)));
    command.addAll(pArguments);

    Process process;
    try {
      // Stderr is merged into stdout so that the one reader thread sees all output; BackendSupport
      // picks the working directory for the backend.
      process = new ProcessBuilder(command)
        .directory(BackendSupport.workingDirectory(pBackend, pLlamaRoot).toFile())
        .redirectErrorStream(true)
        .start();
    }
    catch (IOException pException) {
      throw new LlmException("Unable to start llama-server.", pException);
    }

    var session = new LlamaServerSession(process, port);
    // The hook is registered before the long wait for health, so a JVM exit during startup still
    // kills the child.
    Runtime.getRuntime().addShutdownHook(session.shutdownHook);
    session.outputReader.setDaemon(true);
    session.outputReader.start();
    try {
      // Any failure while waiting closes the session, so a child that is alive but never healthy
      // does not outlive this call; the original exception is then rethrown.
      session.awaitHealthy();
    }
    catch (LlmException | RuntimeException pException) {
      session.close();
      throw pException;
    }
    LOGGER.debug("llama-server ready at {} with {}.", session.baseUri, command);
    return session;
  }

  /** Post a JSON body and return the parsed JSON answer. */
  JsonNode postJson(String pPath, Map<String, ?> pBody, int pTimeoutMs) throws LlmException {
    // Non-2xx statuses, timeouts and transport failures already throw in post; only the JSON parse
    // error is handled here.
    var body = post(pPath, pBody, pTimeoutMs);
    try {
      return MAPPER.readTree(body);
    }
    catch (IOException pException) {
      throw new LlmException("Unreadable llama-server answer to " + pPath + ".", pException);
    }
  }

  /** Post a JSON body and return the JSON of each server-sent event up to {@code data: [DONE]}. */
  List<JsonNode> postJsonEvents(String pPath, Map<String, ?> pBody, int pTimeoutMs) throws LlmException {
    var ret = new ArrayList<JsonNode>();

    // The whole body is read before parsing, so events come back only after the stream ends; lines
    // without the "data: " prefix, such as blank separators, are skipped.
    for (var line : post(pPath, pBody, pTimeoutMs).lines().toList()) {
      if (!line.startsWith("data: ")) {
        continue;
      }
      // For example, "data: {"content":"a"}" yields that object, while "data: [DONE]" stops
      // reading and any later lines are ignored.
      var data = line.substring("data: ".length()).strip();
      if (data.equals("[DONE]")) {
        break;
      }
      try {
        ret.add(MAPPER.readTree(data));
      }
      catch (IOException pException) {
        throw new LlmException("Unreadable llama-server event from " + pPath + ".", pException);
      }
    }
    return ret;
  }

  /** The number of tokens that llama-server's tokenizer gives for the text. */
  int tokenCount(String pText, int pTimeoutMs) throws LlmException {
    // path returns a missing node rather than null, so the isArray check covers both an absent
    // tokens field and a field of the wrong type.
    var tokens = postJson("/tokenize", Map.of("content", pText), pTimeoutMs).path("tokens");

    if (!tokens.isArray()) {
      throw new LlmException("Unexpected llama-server tokenize response.");
    }
    // Only the length counts, e.g. a tokens array of 4 ids gives 4.
    return tokens.size();
  }

  /** End the process, forcibly after a grace time. */
  @Override
  public void close() {
    // The HTTP client is shut down first, so no further requests go to the server that is being
    // stopped.
    client.shutdownNow();
    try {
      // Removing the hook keeps closed sessions out of the JVM's list of hooks.
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
    catch (IllegalStateException pException) {
      // The JVM is already shutting down and runs the hook itself.
    }
    try {
      // destroy asks for normal termination; after 10 s without an exit destroyForcibly follows,
      // and if that also fails within 10 s, LlmCloseException names the pid.
      process.destroy();
      if (!process.waitFor(STOP_GRACE_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        if (!process.waitFor(STOP_GRACE_SECONDS, TimeUnit.SECONDS)) {
          throw new LlmCloseException("llama-server process " + process.pid() + " did not end.");
        }
      }
    }
    catch (InterruptedException pException) {
      // Keeps the interrupt flag set and still forces the kill before reporting.
      Thread.currentThread().interrupt();
      process.destroyForcibly();
      throw new LlmCloseException("Interrupted while stopping llama-server.", pException);
    }
  }

  private String post(String pPath, Map<String, ?> pBody, int pTimeoutMs) throws LlmException {
    try {
      // The map is serialized to JSON by Jackson; on an error status the message comes from
      // errorMessage, e.g. 400 with {"error":{"message":"x"}} gives "... status 400: x".
      var request = HttpRequest.newBuilder(baseUri.resolve(pPath))
        .timeout(Duration.ofMillis(pTimeoutMs))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(pBody)))
        .build();
      var response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

      // Integer division keeps the status class, e.g. 204 / 100 is 2 and passes, while 301 / 100
      // is 3 and fails.
      if (response.statusCode() / 100 != 2) {
        throw new LlmException("llama-server answered " + pPath + " with status " + response.statusCode() + ": " +
                               errorMessage(response.body()));
      }
      return response.body();
    }
    catch (HttpTimeoutException pException) {
      throw new LlmException("llama-server did not answer " + pPath + " within " + pTimeoutMs + " ms.", pException);
    }
    catch (IOException pException) {
      throw new LlmException("llama-server request " + pPath + " failed.", pException);
    }
    catch (InterruptedException pException) {
      Thread.currentThread().interrupt();
      throw new LlmException("Interrupted during llama-server request " + pPath + ".", pException);
    }
  }

  /** The error message of llama-server's error body, else the body itself. */
  private static String errorMessage(String pBody) {
    try {
      // A body that is not JSON, or JSON without a textual error.message, falls back to the raw
      // body.
      var message = MAPPER.readTree(pBody).path("error").path("message");
      return message.isTextual() ? message.asText() : pBody;
    }
    catch (IOException pException) {
      return pBody;
    }
  }

  private void awaitHealthy() throws LlmException {
    var deadline = System.currentTimeMillis() + STARTUP_TIMEOUT_MS;
    var health = HttpRequest.newBuilder(baseUri.resolve("/health")).timeout(Duration.ofSeconds(5)).GET().build();

    while (System.currentTimeMillis() < deadline) {
      try {
        // The sleep comes first, so even a fast server is asked no sooner than 100 ms after the
        // check begins; a child that has exited is reported with its exit code and last output
        // instead of waiting out the deadline.
        Thread.sleep(100);
        if (!process.isAlive()) {
          throw new LlmException("llama-server exited with code " + process.exitValue() + ": " + lastOutput());
        }
        // Any status other than 200 just loops again until the deadline.
        if (client.send(health, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
          return;
        }
      }
      catch (IOException pException) {
        // Not listening yet.
      }
      catch (InterruptedException pException) {
        Thread.currentThread().interrupt();
        throw new LlmException("Interrupted while waiting for llama-server.", pException);
      }
    }
    throw new LlmException("llama-server was not ready within " + STARTUP_TIMEOUT_MS + " ms: " + lastOutput());
  }

  /** Read the process output until it ends, keeping its last lines. */
  private void drainOutput() {
    // Ends when the process closes its output; a read error when the stream closes underneath is
    // logged at debug level, not thrown.
    try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      for (var line = reader.readLine(); line != null; line = reader.readLine()) {
        LOGGER.debug("llama-server: {}", line);
        synchronized (lastOutput) {
          // Keeps at most KEPT_OUTPUT_LINES lines, so the 21st line evicts the first.
          if (lastOutput.size() == KEPT_OUTPUT_LINES) {
            lastOutput.removeFirst();
          }
          lastOutput.addLast(line);
        }
      }
    }
    catch (IOException | UncheckedIOException pException) {
      LOGGER.debug("llama-server output ended.", pException);
    }
  }

  private String lastOutput() {
    // The output reader may still be reading the final lines.
    try {
      // Waits at most one second; after an interrupt it keeps the flag set and goes on with the
      // lines read so far.
      outputReader.join(1000);
    }
    catch (InterruptedException pException) {
      Thread.currentThread().interrupt();
    }
    synchronized (lastOutput) {
      return String.join(System.lineSeparator(), lastOutput);
    }
  }

  private static int freePort() throws LlmException {
    // Port 0 lets the OS choose a free port; the socket closes right away, freeing the port for
    // llama-server.
    try (var socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
    catch (IOException pException) {
      throw new LlmException("No free local port for llama-server.", pException);
    }
  }
}
