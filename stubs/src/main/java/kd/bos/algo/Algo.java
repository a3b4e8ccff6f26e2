// Stand-in for the host platform's data set engine: the start of data sets built in memory.
package kd.bos.algo;

public final class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
