package com.lanreren.llm;

import org.jspecify.annotations.NullMarked;

/**
 * Creates and manages one immutable runtime selection.
 */
@NullMarked
public interface LlmTextGenerator extends LlmTextAccess, AutoCloseable {

    /**
     * Redeclared without a throws clause, so try-with-resources needs no catch.
     */
    @Override
    void close();

    /**
     * Discards unfinished requests and current state immediately.
     *
     * <p>All threads potentially using this object must already be stopped.</p>
     */
    void closeForShutdown();
}
