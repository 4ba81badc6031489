/*
 * Keeps at most one LlmTextGenerator alive and runs each operation on it while holding a fair
 * lock, so callers take turns. access returns an Access record pinned to one selection. Each call
 * on that record goes back through execute, which closes and recreates the generator when the
 * requested selection differs from the current one. A shutdown hook sets stopping, interrupts
 * registered caller threads and closes the generator, either itself or through the caller that
 * holds the lock.
 */
package com.lanreren.llm;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Owns one bounded text generator and serializes all access.
 */
@NullMarked
public final class SharedTextGenerator {

    /** Shared generator for the application. */
    public static final SharedTextGenerator INSTANCE = new SharedTextGenerator();

    /**
     * The lock is fair, so waiting threads get it in arrival order. Waiting uses
     * lockInterruptibly, so shutdown's interrupts end the wait.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Threads are added before they wait for the lock, so shutdown can also interrupt threads that
     * are only waiting.
     */
    private final Set<Thread> callers = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so the shutdown hook's write is seen by caller threads that read it outside the
     * lock.
     */
    private volatile boolean stopping;
    private @Nullable LlmTextGenerator generator;
    private @Nullable LlmSelection selection;

    private SharedTextGenerator() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "llm-shutdown"));
    }


    /**
     * Returns a selection-fixed view of the shared generator.
     *
     * @param pSelection built-in text model to use for the generator instance
     * @return an access facade that pins callers to the selected model
     * @throws IOException if model discovery or selection fails
     * @throws LlmException if the generator cannot be created
     */
    public LlmTextAccess access(LlmSelection pSelection)
            throws IOException, LlmException {
        // Building the facade may already create or switch the generator; capacity is captured
        // once, as maxPromptTokens(0).
        return execute(pSelection, g -> new Access(this, pSelection, g.runtimeInfo(),
                g.maxPromptTokens(0)));
    }


    private <T> T execute(LlmSelection pSelection, Operation<T> pOperation)
            throws IOException, LlmException {
        callers.add(Thread.currentThread());
        var locked = false;
        LlmTextGenerator current = null;
        try {
            // stopping is checked three times: before waiting, after getting the lock, and after
            // creating a generator, which can take a while.
            if (stopping) {
                throw new LlmException("Text generation is shutting down.");
            }

            lock.lockInterruptibly();
            locked = true;
            current = generator;

            if (stopping) {
                throw new LlmException("Text generation is shutting down.");
            }

            // The old generator is closed before the new one is created, so two are never loaded
            // at once. The fields are cleared first, so a failed creation leaves no closed
            // generator behind, and the next call tries again.
            if (current == null || selection != pSelection) {
                if (current != null) {
                    current.close();
                }
                generator = null;
                current = null;
                selection = null;
                current = LlmFactory.INSTANCE.createTextGenerator(pSelection);
                generator = current;
                selection = pSelection;
            }

            if (stopping) {
                throw new LlmException("Text generation is shutting down.");
            }

            return pOperation.run(current);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LlmException("Interrupted while waiting for text generation.", e);
        } finally {
            if (locked) {
                try {
                    // If shutdown ran while this thread held the lock, its tryLock failed, so
                    // closing falls to this thread before it unlocks.
                    if (stopping && current != null) {
                        current.closeForShutdown();
                        generator = null;
                        current = null;
                        selection = null;
                    }
                } finally {
                    lock.unlock();
                }
            }
            callers.remove(Thread.currentThread());
        }
    }


    public void shutdown() {
        stopping = true;
        for (var caller : callers) {
            caller.interrupt();
        }

        // Only close the generator here if no caller currently holds the lock.
        if (lock.tryLock()) {
            try {
                if (generator != null) {
                    generator.closeForShutdown();
                    generator = null;
                    selection = null;
                }
            } finally {
                lock.unlock();
            }
        }
    }


    /**
     * One access operation running while holding the generator lock.
     *
     * @param <T> operation result type
     */
    @FunctionalInterface
    private interface Operation<T> {

        T run(LlmTextGenerator generator) throws LlmException;
    }


    private record Access(SharedTextGenerator owner, LlmSelection selection,
            LlmTextRuntimeInfo runtimeInfo, int capacity) implements LlmTextAccess {

        @Override
        public String complete(Prompt pInstruction, Prompt pRequest, Locale pLocale,
                int pMaxGeneratedTokens, boolean pThinkingEnabled, boolean pUseCache,
                @Nullable String pStateKey) throws LlmException {
            try {
                return owner.execute(selection, g -> g.complete(pInstruction, pRequest,
                        pLocale, pMaxGeneratedTokens, pThinkingEnabled, pUseCache, pStateKey));
            } catch (IOException e) {
                // An IOException from creating the generator becomes an LlmException, because
                // LlmTextAccess declares only that.
                throw new LlmException("Unable to prepare text generation.", e);
            }
        }


        @Override
        public int countTokens(String pText) throws LlmException {
            try {
                return owner.execute(selection, g -> g.countTokens(pText));
            } catch (IOException e) {
                throw new LlmException("Unable to prepare tokenization.", e);
            }
        }


        @Override
        public int countPromptTokens(Prompt pInstruction, Prompt pRequest, Locale pLocale)
                throws LlmException {
            try {
                return owner.execute(selection,
                        g -> g.countPromptTokens(pInstruction, pRequest, pLocale));
            } catch (IOException e) {
                throw new LlmException("Unable to prepare prompt tokenization.", e);
            }
        }


        @Override
        public int maxPromptTokens(int pMaxGeneratedTokens) {
            // Uses the capacity fixed when access was called. Example: 4096 - 1024 = 3072; an
            // argument larger than capacity gives a negative result.
            return capacity - pMaxGeneratedTokens;
        }
    }
}
