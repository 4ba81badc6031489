/*
 * Maps an LlmSelection to a catalog text model from ModelRepository and downloads it into the
 * models directory. It then checks the llama binaries under the llama root and starts a
 * LlamaServerSession whose flags depend on the model's reasoning mode and on the backend. The enum
 * constant is also the process-wide embedding generator: on the first embed call it starts a
 * CPU-only embedding server and then reuses it under the instance lock. The llama root and models
 * directory are read from system properties on every call, so tests can redirect them.
 */
package com.lanreren.llm.impl;

import com.lanreren.llm.LlmBackend;
import com.lanreren.llm.LlmEmbeddingGenerator;
import com.lanreren.llm.LlmException;
import com.lanreren.llm.LlmSelection;
import com.lanreren.llm.LlmTextGenerator;
import com.lanreren.llm.LlmTextRuntimeInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Creates the llama-server backed generators from the model catalog.
 */
@NullMarked
public enum LlmFactoryImpl implements LlmEmbeddingGenerator {
    /**
     * Enum singleton; it also serves as the shared embedding generator.
     */
    INSTANCE;

    /**
     * When unset, the root is target/native_x86_64/llama relative to the current directory, made
     * absolute by llamaRoot.
     */
    private static final String LLAMA_ROOT_PROPERTY = "com.lanreren.llm.llamaRoot";
    private static final String MODELS_DIRECTORY_PROPERTY = "com.lanreren.llm.modelsDirectory";

    /**
     * Created on first use and guarded by this instance.
     */
    private @Nullable LlamaEmbeddingGenerator embeddingGenerator;

    /**
     * Delegates with the selection that bestModel derives from memory and device sizes.
     */
    public LlmTextGenerator createTextGenerator() throws IOException, LlmException {
        return createTextGenerator(bestModel());
    }


    public LlmTextGenerator createTextGenerator(LlmSelection pSelection)
            throws IOException, LlmException {
        // A selection with no catalog entry fails before anything is downloaded or started.
        var definition = textModel(pSelection);
        if (definition == null) {
            throw new LlmException("No built-in text model for selection " + pSelection + ".");
        }
        var model = new LlmTextModel(definition).download(true, modelsDirectory());
        var llamaRoot = llamaRoot();
        // The CPU binaries are required even when the Vulkan backend will run the model.
        if (!BackendSupport.isAvailable(Backend.CPU, llamaRoot)) {
            throw new LlmException(LlmCapabilityStatus.MISSING_BACKEND_BINARIES.message());
        }
        var runtimeInfo = selectedTextRuntimeInfo(pSelection);
        // Mirrors the choice in selectedTextRuntimeInfo: VULKAN only for GENERATIVE_HIGH with
        // Vulkan binaries present, otherwise CPU.
        var backend = runtimeInfo.backend() == LlmBackend.VULKAN ? Backend.VULKAN : Backend.CPU;
        // --reasoning takes the model's mode; only the mode "on" adds a budget, e.g. a budget of
        // 512 adds "--reasoning-budget 512".
        var arguments = new ArrayList<>(List.of("--jinja", "--reasoning", model.thinkingReasoningMode()));
        if (model.thinkingReasoningMode().equals("on")) {
            arguments.addAll(List.of("--reasoning-budget", String.valueOf(model.thinkingReasoningBudget())));
        }
        if (backend == Backend.CPU) {
            // On CPU, "--device none" gives llama-server no device to offload to.
            arguments.addAll(List.of("--device", "none"));
        }
        var session = LlamaServerSession.start(backend, llamaRoot, model.requirePath(), model.contextSize(),
                arguments);
        // The AtomicReference lets the close callback reach the generator that is still being
        // built; the lambda runs only after set, so get() is not null by then.
        var generator = new AtomicReference<LlamaTextGenerator>();
        generator.set(new LlamaTextGenerator(model, runtimeInfo, session, () -> {
            // Closing the generator first runs its own closeInternal and then stops the server.
            generator.get().closeInternal();
            session.close();
        }));
        return generator.get();
    }


    public LlmTextRuntimeInfo selectedTextRuntimeInfo() throws IOException {
        return selectedTextRuntimeInfo(bestModel());
    }


    /**
     * A missing definition throws IOException here, not LlmException.
     */
    public LlmTextRuntimeInfo selectedTextRuntimeInfo(LlmSelection pSelection) throws IOException {
        var definition = textModel(pSelection);
        if (definition == null) {
            throw new IOException("No built-in text model for selection " + pSelection + ".");
        }
        // Only the larger model is offloaded to a Vulkan device.
        var backend = pSelection == LlmSelection.GENERATIVE_HIGH
                && BackendSupport.isAvailable(Backend.VULKAN, llamaRoot())
                        ? LlmBackend.VULKAN
                        : LlmBackend.CPU;
        // The profile is "ctx" plus the context size, e.g. 8192 gives "ctx8192".
        return new LlmTextRuntimeInfo(definition.id(), "ctx" + definition.contextSize(),
                definition.displayName(), backend);
    }


    public LlmSelection bestModel() {
        // The cast to the com.sun.management variant gives access to total physical memory.
        var memory = (com.sun.management.OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean();
        // A null device means no Vulkan device: the values passed are zero device memory, not
        // dedicated and no device.
        var device = BackendSupport.vulkanDevice(llamaRoot());
        // requireNonNull demands that the catalog holds both a low and a high text model.
        return LlmSelection.bestModel(
                Objects.requireNonNull(textModel(LlmSelection.GENERATIVE_LOW)).fileSizeBytes(),
                Objects.requireNonNull(textModel(LlmSelection.GENERATIVE_HIGH)).fileSizeBytes(),
                memory.getTotalMemorySize(),
                device == null ? 0 : device.memoryBytes(),
                device != null && device.dedicated(),
                device != null);
    }


    @Override
    public synchronized float @Nullable [] embed(String pString) throws LlmException {
        return embeddings().embed(pString);
    }


    @Override
    public synchronized List<float @Nullable []> embed(List<@NonNull String> pStrings)
            throws LlmException {
        return embeddings().embed(pStrings);
    }


    @Override
    public int embeddingDimension() {
        // Read from the first catalog embedding model without starting any server.
        return ModelRepository.embeddingModels().getFirst().dimension();
    }


    @Override
    public boolean isSufficientForEmbeddings() {
        // Checks only the CPU binaries and bestModel's semantic flag; no embedding server is
        // started.
        return BackendSupport.isAvailable(Backend.CPU, llamaRoot()) && bestModel().isSemanticEnabled();
    }


    /**
     * Starts the embedding server on first use; it runs until the JVM ends.
     */
    private LlamaEmbeddingGenerator embeddings() throws LlmException {
        // A failed start leaves the field null, so the next call tries again.
        if (embeddingGenerator == null) {
            var model = new LlmEmbeddingModel(ModelRepository.embeddingModels().getFirst())
                    .download(false, modelsDirectory());
            var llamaRoot = llamaRoot();
            if (!BackendSupport.isAvailable(Backend.CPU, llamaRoot)) {
                throw new LlmException(LlmCapabilityStatus.MISSING_BACKEND_BINARIES.message());
            }
            // One segment of up to the context size fits in one batch.
            var batchSize = Integer.toString(model.contextSize());
            // Batch and micro-batch sizes both equal the context, e.g. context 512 gives
            // "--batch-size 512 --ubatch-size 512".
            var session = LlamaServerSession.start(Backend.CPU, llamaRoot, model.requirePath(),
                    model.contextSize(), List.of("--embeddings", "--device", "none",
                            "--batch-size", batchSize, "--ubatch-size", batchSize));
            embeddingGenerator = new LlamaEmbeddingGenerator(model, session);
        }
        return embeddingGenerator;
    }


    private static ModelRepository.@Nullable TextModelDefinition textModel(LlmSelection pSelection) {
        return ModelRepository.textModels().stream()
                .filter(model -> model.selection() == pSelection)
                .findFirst()
                .orElse(null);
    }


    /**
     * Absolute, since llama-server runs in its own working directory.
     */
    private static Path llamaRoot() {
        return Path.of(System.getProperty(LLAMA_ROOT_PROPERTY, "target/native_x86_64/llama"))
                .toAbsolutePath();
    }


    private static Path modelsDirectory() {
        var directory = System.getProperty(MODELS_DIRECTORY_PROPERTY);
        // A relative property value is made absolute; without the property, models go to
        // .lanreren/models in the user's home.
        return directory != null
                ? Path.of(directory).toAbsolutePath()
                : Path.of(System.getProperty("user.home"), ".lanreren", "models");
    }
}
