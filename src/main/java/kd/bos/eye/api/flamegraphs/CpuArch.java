/*
 * Each constant holds the lower-case name that getCanonicalName answers. The set is closed, so an
 * architecture outside it has no constant here.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * CPU architectures by their canonical names, to which AsyncProfilerConfig maps os.arch aliases.
 */
public enum CpuArch {
    X64("x64"), X86("x86"), ARM64("arm64"), ARM32("arm32"), PPC64LE("ppc64le"), RISCV64("riscv64"), LOONGARCH64("loongarch64");

    private final String canonicalName;

    CpuArch(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }
}
