/*
 * Holds one container's resource figures. Memory, network and block I/O are each kept as the
 * original text and as a whole number of megabytes, and CPU comes with a rolling average over 60
 * samples. Each text setter stores the string first. It then updates the matching MB field through
 * parseMB, but only when the text parses. setCpu feeds a fixed 60-slot ring and recomputes cpuAvg
 * on every call.
 */
package at.letto.setupservice.dto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

public class DockerStatsDto {
    @Getter
    @Setter
    private String id = "";
    @Getter
    private String name = "";
    @Getter
    private String memoryUsage = "";
    @Getter
    private int memoryMB = 0;
    @Getter
    private String memoryLimit = "";
    @Getter
    private int memoryLimitMB = 0;
    @Getter
    @Setter
    private double memory = 0;
    @Getter
    private String netInput = "";
    @Getter
    private int netInputMB = 0;
    @Getter
    private String netOutput = "";
    @Getter
    private int netOutputMB = 0;
    @Getter
    private String blockInput = "";
    @Getter
    private int blockInputMB = 0;
    @Getter
    private String blockOutput = "";
    @Getter
    private int blockOutputMB = 0;
    @Getter
    @Setter
    private String pids = "";
    @Getter
    @Setter
    private boolean ok = false;
    @Getter
    private double cpu = 0.0;
    /**
     * Holds the last 60 CPU values. cpuTrendCounter is the next slot to write, and cpuTrendFull
     * turns true once the counter has wrapped.
     */
    @Getter
    private double[] cpuTrend = new double[60];
    @Getter
    private int cpuTrendCounter = 0;
    @Getter
    private boolean cpuTrendFull = false;
    @Getter
    private double cpuAvg = 0.0;

    public DockerStatsDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setCpu(double cpu) {
        this.cpu = cpu;
        cpuTrend[cpuTrendCounter]=cpu;
        cpuTrendCounter = (cpuTrendCounter+1)%60;
        if (cpuTrendCounter==0)
            cpuTrendFull = true;
        double sum = 0;
        // Until the ring is full, only the slots written so far count: after calls with 10, 20 and
        // 30 the average is 60/3 = 20. After that, all 60 slots are averaged. max cannot be 0
        // here, because the counter is 0 only once the ring is full.
        int max = cpuTrendFull ? 60 : cpuTrendCounter;
        for (int i=0; i<max; i++) {
            sum+=cpuTrend[i];
        }
        cpuAvg = sum / max;
    }

        /**
         * Splits a number from its unit and scales it by 1024 steps to megabytes: "512kB" gives
         * 0.5 and "1.5GiB" gives 1536. Byte units and bare numbers give 0, while an unknown unit
         * or text that does not match gives null.
         */
        private Double parseMB(String s) {
        Matcher m;
        if ((m=Pattern.compile("^([0-9\\.]+)([^0-9\\.]*)$").matcher(s.trim())).find()) {
            try {
                double w = Double.parseDouble(m.group(1));
                String e = m.group(2);
                if (e.startsWith("k")) return w/1024.0;
                if (e.startsWith("M")) return w;
                if (e.startsWith("G")) return w*1024.0;
                if (e.startsWith("T")) return w*1024.0*1024.0;
                if (e.startsWith("B")) return 0.0;
                if (e.startsWith("iB")) return 0.0;
                if (e.length() == 0) return 0.0;
                return null;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public void setMemoryUsage(String memoryUsage) {
        this.memoryUsage = memoryUsage;
        Double w = parseMB(memoryUsage);
        if (w!=null)
            this.memoryMB = (int)(w+0.5);
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
        Double w = parseMB(memoryLimit);
        if (w!=null)
            this.memoryLimitMB = (int)(w+0.5);
    }

    public void setNetInput(String netInput) {
        this.netInput = netInput;
        Double w = parseMB(netInput);
        if (w!=null)
            this.netInputMB = (int)(w+0.5);
    }

    public void setNetOutput(String netOutput) {
        this.netOutput = netOutput;
        Double w = parseMB(netOutput);
        if (w!=null)
            this.netOutputMB = (int)(w+0.5);
    }

    public void setBlockInput(String blockInput) {
        this.blockInput = blockInput;
        Double w = parseMB(blockInput);
        if (w!=null)
            this.blockInputMB = (int)(w+0.5);
    }

    public void setBlockOutput(String blockOutput) {
        this.blockOutput = blockOutput;
        Double w = parseMB(blockOutput);
        if (w!=null)
            this.blockOutputMB = (int)(w+0.5);
    }

    @Override
    public String toString() {
        // The summary shows only name, CPU, memory in MB and id.
        String ret = "DockerStatsDto{";
        ret+="name:"+name;
        ret+=",CPU:"+cpu;
        ret+=",mem:"+memoryMB+"MB";
        ret+=",ID:"+id;
        ret+="}";
        return ret;
    }
}
