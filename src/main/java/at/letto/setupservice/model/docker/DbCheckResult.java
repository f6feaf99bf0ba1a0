/*
 * Reports whether one database image could run, with its exit code, duration, output and hint.
 */
package at.letto.setupservice.model.docker;

public record DbCheckResult(
        String database,
        String image,
        boolean runnable,
        int exitCode,
        long durationMs,
        String stdout,
        String stderr,
        String hint) {
}
