// Stand-in for the maker's tools library: the states of a command thread.
package at.letto.tools.threads;

public enum ThreadStatus {
    CREATED, RUNNING, FINISHED, STOPPED, ERROR
}
