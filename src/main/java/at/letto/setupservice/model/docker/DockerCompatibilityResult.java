/*
 * Collects Docker client and server versions and API levels, a recommended API version, a warning
 * and raw command outputs, with one overall ok flag.
 */
package at.letto.setupservice.model.docker;

public record DockerCompatibilityResult(
        boolean ok,
        String clientVersion,
        String clientApiVersion,
        String serverVersion,
        String serverApiVersion,
        String serverMinApiVersion,
        String recommendedDockerApiVersion,
        String warning,
        String dockerVersionRaw,
        String dockerInfoRaw,
        String psResult,
        String imagesResult) {
}
