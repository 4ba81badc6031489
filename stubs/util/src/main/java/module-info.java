/** Stand-in for the maker's module com.lanreren.util: only the members that com.lanreren.llm calls. */
module com.lanreren.util {
  requires static org.jspecify;
  exports com.lanreren.util.devops;
  exports com.lanreren.util.helpers;
}
