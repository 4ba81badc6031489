/** Stand-in for the maker's module com.lanreren.shared: empty, since nothing of it is called. */
module com.lanreren.shared {
}
