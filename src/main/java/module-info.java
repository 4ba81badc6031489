/**
 * Declares the LLM module, exports only com.lanreren.llm, and passes org.jspecify on transitively.
 */
module com.lanreren.llm {
    requires java.net.http;
    requires jdk.management;
    requires org.slf4j;
    requires transitive org.jspecify;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.core;
    requires com.lanreren.shared;
    requires com.lanreren.util;
    exports com.lanreren.llm;
}
