/*
 * Records CPU load samples, each with its capture time, in a ring of at most MAX_CPU_WERTE slots.
 * From that ring it derives a per-second trend, chart strings, the latest value and a one-minute
 * average. addCPUload writes the next slot. The readers start at the newest slot held in index and
 * walk the ring with wraparound. The vectors grow lazily until the ring is full, and after that
 * old slots are overwritten.
 */
package at.letto.setupservice.dto;

import java.util.Vector;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CpuTrendDto {
    // Maximalanzahl von CPU Werten
    public static final int MAX_CPU_WERTE = 10000;

    /**
     * -1 means nothing has been recorded yet; after the first add it always points at the newest
     * sample.
     */
    private int index = -1;
    private Vector<Long> times = new Vector<>();
    private Vector<Double> cpuLoads = new Vector<>();

    public void addCPUload(double cpuLoad) {
        long time = System.currentTimeMillis();
        // The index advances cyclically. Both vectors are padded with zeros only up to the slot
        // about to be written, so they reach full size after MAX_CPU_WERTE adds and are reused
        // from then on.
        index=(index+1)%MAX_CPU_WERTE;
        while (times.size()<index+1)
            times.add(0L);
        while (cpuLoads.size()<index+1)
            cpuLoads.add(0.0);
        times.set(index,time);
        cpuLoads.set(index,cpuLoad);
    }

    public double[] trendCpuLoad(int sekunden) {
        if (sekunden>=MAX_CPU_WERTE)
            sekunden = MAX_CPU_WERTE-1;
        double[] trend = new double[sekunden+1];
        if (times.size()==0)
            return trend;
        int index = this.index;
        long lasttime = times.get(index);
        int s = times.size();
        trend[sekunden] = cpuLoads.get(index);
        for (int i=(index+1)%s, trendIndex; i!=index; i=(i+1)%s) {
            // Each sample is placed by its age, rounded to whole seconds. A sample 2.4 s older
            // than the newest lands at sekunden-2, and samples outside the window are dropped. A
            // later sample in the walk overwrites an earlier one that falls on the same second.
            trendIndex = sekunden - (int) (((lasttime - times.get(i))+500L)/1000L);
            if (trendIndex >= 0 && trendIndex < trend.length)
                trend[trendIndex] = cpuLoads.get(i);
        }
        // Seconds that got no sample still hold 0 and take the previous value. Leading zeros
        // remain, because trend[0] has nothing before it.
        for (int i=1; i<trend.length; i++) {
            if (trend[i]==0) {
                trend[i] = trend[i-1];
            }
        }
        return trend;
    }

    public String[] cpuLoadJSstring(int sekunden) {
        int time=sekunden, x = -time;
        boolean first = true;
        StringBuilder sb0 = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        sb0.append("[");
        sb1.append("[");
        for (double d : trendCpuLoad(sekunden)) {
            // die Anfangsnullen überspringen
            if (first && d==0.0) {
                x++;
            } else {
                // x starts at -sekunden, so the newest point sits at 0. The load is scaled by 100
                // and truncated to two decimals, e.g. 0.12345 becomes 12.34.
                sb1.append((first?"":",") + (((int)(d*10000.0))/100.0));
                sb0.append((first?"":",") + (x++));
                first = false;
            }
        }
        sb0.append("]");
        sb1.append("]");
        return new String[]{sb0.toString(),sb1.toString()};
    }

    public double getLastCpuLoad() {
        if (index==-1 || times.size()==0)
            return 0;
        return cpuLoads.get(index);
    }

    public double getAvCpuLoadLastMinute() {
        if (index==-1 || times.size()==0)
            return 0;
        double sum = cpuLoads.get(index);
        int anz = 1;
        long lasttime = times.get(index);
        int startindex = index==0 ? times.size()-1 : index-1;
        for (int i=startindex; i!=index; i=(i==0 ? times.size()-1 : i-1)) {
            // The loop walks backwards from the newest sample. It stops at the first sample that
            // is more than 60 s older than the newest, so only that last minute is averaged.
            if (times.get(i)+60_000L<lasttime)
                return sum/anz;
            sum+=cpuLoads.get(i);
            anz++;
        }
        return sum/anz;
    }

}
