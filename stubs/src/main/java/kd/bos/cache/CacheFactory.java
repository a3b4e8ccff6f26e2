// Stand-in for the host platform's cache factory: the temp file cache keeps files on this machine's disk.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.region(region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
