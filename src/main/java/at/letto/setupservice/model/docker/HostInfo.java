/*
 * Immutable host record holding Docker details, CPU text and instruction-set flags.
 */
package at.letto.setupservice.model.docker;

public record HostInfo(String dockerVersion, String dockerInfo, String cpuInfo, boolean avx, boolean avx2, boolean x86_64_v2_likely) {
}
