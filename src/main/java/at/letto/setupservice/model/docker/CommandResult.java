/*
 * Holds the exit code and the captured standard output and error text of one command.
 */
package at.letto.setupservice.model.docker;

public record CommandResult(int exitCode, String stdout, String stderr) {
}
